/*
 * UI tests of the Dump and Plot detail panes against live sessions. Each test starts a session
 * through the SessionTestCase helpers, picks a pane by setting DetailPaneManager's preferred pane,
 * and selects variables. It then either waits for live updates or feeds LiveVariableItem values
 * straight into the pane's update inside ui(...). Widgets are found by searching the view's shell.
 * The view's current pane and the plot pane's sample data are reached through reflection on
 * private fields.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvelor.lpcxpresso.debug.ui.actions.UpdaterAction;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.debug.internal.ui.views.variables.details.DetailPaneManager;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Test;
import org.swtchart.Chart;

@SuppressWarnings("restriction")
public class DetailPanesTest extends SessionTestCase {

	/** Starts a running non-stop session showing counter and temperature, both selected. */
	private ILaunch showTwoVariablesLive() throws Exception {
		// true asks for a non-stop session, which the live update needs.
		ILaunch launch = startSession(true);
		addGlobals("counter", "temperature");
		waitFor("two globals", () -> labels().size() == 2);
		thread(launch).resume();
		// The enabled spinner is taken as the sign that the live update has started.
		waitFor("the live update", () -> spinner().isEnabled());
		select("counter", "temperature");
		return launch;
	}

	private Table dumpTable() {
		return ui(() -> {
			for (Table table : findAll(view.getViewSite().getShell(), Table.class)) {
				// The Dump pane's table is recognised by its first column header, the column whose
				// cells hold millisecond time stamps.
				if (table.getColumnCount() > 0 && Messages.GlobalsDumpDetailPane_1.equals(table.getColumn(0).getText())) {
					return table;
				}
			}
			// Null while no Dump pane is shown, which callers poll for.
			return null;
		});
	}

	private List<String> columns(Table table) {
		return ui(() -> {
			List<String> names = new ArrayList<String>();
			for (TableColumn column : table.getColumns()) {
				names.add(column.getText());
			}
			return names;
		});
	}

	/** Presses the tool item of the detail pane with the given tool tip. */
	private void press(String toolTip, boolean selection) {
		ui(() -> {
			for (ToolBar bar : findAll(view.getViewSite().getShell(), ToolBar.class)) {
				for (ToolItem item : bar.getItems()) {
					if (toolTip.equals(item.getToolTipText())) {
						// The selection is set before notifying so that a check-box action, such
						// as pause, reads the wanted state.
						item.setSelection(selection);
						item.notifyListeners(SWT.Selection, null);
						return null;
					}
				}
			}
			// No matching item anywhere in the shell is an error.
			throw new AssertionError("no tool item " + toolTip);
		});
	}

	private List<Chart> charts() {
		return ui(() -> findAll(view.getViewSite().getShell(), Chart.class));
	}

	/** The detail pane that the view shows. */
	private AbstractDetailPane currentPane() {
		return ui(() -> {
			// Reads the Variables view's private detail-pane proxy field and then that proxy's
			// current pane; the cast fails if the pane shown is not one of this plug-in's panes.
			Field proxy = VariablesView.class.getDeclaredField("fDetailPane");
			proxy.setAccessible(true);
			Field pane = proxy.getType().getDeclaredField("fCurrentPane");
			pane.setAccessible(true);
			return (AbstractDetailPane) pane.get(proxy.get(view));
		});
	}

	private GlobalsPlotDetailPane showPlotPane() throws Exception {
		// The selection is changed twice so that it differs from the current one and the pane is
		// chosen again under the Plot preference.
		DetailPaneManager.getDefault().setPreferredDetailPane(Set.of(GlobalsDumpDetailPane.ID, GlobalsPlotDetailPane.ID), GlobalsPlotDetailPane.ID);
		select("counter");
		select("counter", "temperature");
		return (GlobalsPlotDetailPane) currentPane();
	}

	@Test
	public void dumpTableGrowsPerUpdateDropsDeselectedColumnAndPauses() throws Exception {
		// DetailPaneManager is a shared default, so each test sets its preference rather than
		// relying on what earlier tests left.
		DetailPaneManager.getDefault().setPreferredDetailPane(Set.of(GlobalsDumpDetailPane.ID, GlobalsPlotDetailPane.ID), GlobalsDumpDetailPane.ID);
		values("counter=5\ntemperature=30\n");
		showTwoVariablesLive();
		waitFor("the dump table", () -> dumpTable() != null);
		Table table = dumpTable();
		assertEquals(List.of(Messages.GlobalsDumpDetailPane_1, "counter", "temperature"), columns(table));
		// Selecting may give a few rows at once; after that, each update gives one row.
		waitFor("one row per update", () -> {
			int rows = table.getItemCount();
			if (rows < 3) {
				return false;
			}
			// Two gaps of at least 100 ms between the last three rows show that they came from
			// separate updates: times 1000, 1300 and 1600 pass, while 1000, 1001 and 1300 keep the
			// wait going.
			long first = Long.parseLong(table.getItem(rows - 3).getText(0));
			long second = Long.parseLong(table.getItem(rows - 2).getText(0));
			return second - first >= 100 && Long.parseLong(table.getItem(rows - 1).getText(0)) - second >= 100;
		});
		// Column 1 is counter and column 2 is temperature, matching the header order asserted
		// above.
		assertEquals("5", ui(() -> table.getItem(table.getItemCount() - 1).getText(1)));
		assertEquals("30", ui(() -> table.getItem(table.getItemCount() - 1).getText(2)));
		select("counter");
		// The same table object is polled, so the deselected column must be removed from the
		// existing table.
		waitFor("the temperature column to go", () -> columns(table).equals(List.of(Messages.GlobalsDumpDetailPane_1, "counter")));
		press(Messages.GlobalVariablesDumpView_0, true);
		// The first sleep lets updates already under way land; the row count must then stay fixed
		// for the next 2.5 s while paused.
		Thread.sleep(1500);
		int rows = ui(() -> table.getItemCount());
		Thread.sleep(2500);
		assertEquals(rows, (int) ui(() -> table.getItemCount()));
		// With the buffer full, the last row still shows the newest update.
		press(Messages.GlobalVariablesDumpView_0, false);
		GlobalsDumpDetailPane pane = (GlobalsDumpDetailPane) currentPane();
		ui(() -> {
			// Feeds 10000 updates directly, with time stamps 0 to 9999, after pause has been
			// released.
			for (int i = 0; i < 10000; i++) {
				pane.update(new LiveVariableItem(i, Map.of("counter", "1")));
			}
			return null;
		});
		waitFor("a full table", () -> table.getItemCount() == 10000);
		// Row 9999 is the table's last row once it is full; the update with time stamp 10000 must
		// change that row's time text.
		String last = ui(() -> table.getItem(9999).getText(0));
		ui(() -> {
			pane.update(new LiveVariableItem(10000, Map.of("counter", "1")));
			return null;
		});
		waitFor("the newest row", () -> !last.equals(table.getItem(9999).getText(0)));
	}

	@Test
	public void dumpTableOfNextSessionHoldsOnlyItsColumnsAndRows() throws Exception {
		DetailPaneManager.getDefault().setPreferredDetailPane(Set.of(GlobalsDumpDetailPane.ID, GlobalsPlotDetailPane.ID), GlobalsDumpDetailPane.ID);
		ILaunch first = showTwoVariablesLive();
		waitFor("rows", () -> dumpTable() != null && dumpTable().getItemCount() >= 2);
		// The first session's updater thread is taken from the private updaterThread field before
		// terminating, so its end can be waited for; null counts as already stopped.
		Field updater = AbstractGlobalVariablesView.class.getDeclaredField("updaterThread");
		updater.setAccessible(true);
		Thread firstUpdater = (Thread) updater.get(view);
		first.terminate();
		waitFor("the view to empty", () -> labels().isEmpty());
		// The ended session's updater sees the end up to one delay later, and then switches live
		// update off for whatever expressions the view holds by then.
		waitFor("the first session's updater to stop", () -> firstUpdater == null || !firstUpdater.isAlive());
		// Every row of the next session must carry a time at or after this instant.
		long ended = System.currentTimeMillis();
		showTwoVariablesLive();
		// The next session starts with live update off, so it is turned on as a person does.
		IAction toggle = toolBarAction(UpdaterAction.class);
		waitFor("rows of the new session", () -> {
			if (!view.isRunning()) {
				// Setting the check and then running the action mimics a click on the tool-bar
				// toggle; this repeats on each poll until the view reports running.
				toggle.setChecked(true);
				toggle.run();
			}
			return dumpTable() != null && dumpTable().getItemCount() >= 2;
		});
		Table table = dumpTable();
		assertEquals(List.of(Messages.GlobalsDumpDetailPane_1, "counter", "temperature"), columns(table));
		// Row 0 is the oldest row, so a time at or after 'ended' shows that no row of the first
		// session was carried over.
		assertTrue("a row of the ended session", Long.parseLong(ui(() -> table.getItem(0).getText(0))) >= ended);
	}

	@Test
	public void plotPaneChartsEachVariableSharesOneChartAndDropsNonNumeric() throws Exception {
		showTwoVariablesLive();
		GlobalsPlotDetailPane pane = showPlotPane();
		assertTrue(pane != null);
		waitFor("a chart per variable", () -> charts().size() == 2);
		// In per-variable mode each chart holds one series; two samples show that the plot is
		// advancing.
		waitFor("samples", () -> charts().get(0).getSeriesSet().getSeries().length == 1
				&& charts().get(0).getSeriesSet().getSeries()[0].getYSeries().length >= 2);
		// The sub-items of each cascade whose text starts with "Series " are collected and
		// compared with the three expected entries.
		assertEquals(List.of(Messages.GlobalsPlotDetailPane_11, Messages.GlobalsPlotDetailPane_7, pane.LABEL_AUTO), ui(() -> {
			List<String> texts = new ArrayList<String>();
			for (MenuItem item : charts().get(0).getPlotArea().getMenu().getItems()) {
				if (item.getText().startsWith("Series ")) {
					for (MenuItem seriesItem : item.getMenu().getItems()) {
						texts.add(seriesItem.getText());
					}
				}
			}
			return texts;
		}));
		// Pressing with false turns multiple graphs off, giving one shared chart; pressing with
		// true later brings back a chart per variable.
		press("Multiple/Single graphs", false);
		waitFor("one shared chart with both series", () -> charts().size() == 1 && charts().get(0).getSeriesSet().getSeries().length == 2);
		// On the shared chart a non-numeric value hides only that series; the others go on.
		values("counter=abc\ntemperature=30\n");
		waitFor("only the temperature series", () -> charts().get(0).getSeriesSet().getSeries().length == 1);
		int samples = ui(() -> charts().get(0).getSeriesSet().getSeries()[0].getYSeries().length);
		waitFor("more temperature samples", () -> charts().get(0).getSeriesSet().getSeries()[0].getYSeries().length > samples);
		values("counter=5\ntemperature=30\n");
		// Waiting for the label "counter = 5" makes sure the numeric value has reached the view
		// before the mode is switched back.
		waitFor("a numeric counter", () -> labels().contains("counter = 5"));
		press("Multiple/Single graphs", true);
		waitFor("a chart per variable again", () -> charts().size() == 2);
		values("counter=abc\ntemperature=30\n");
		// In per-variable mode, a non-numeric value removes that variable's whole chart, leaving
		// one.
		waitFor("the counter chart to go", () -> charts().size() == 1);
		// A pane with nothing selected yet switches between its modes.
		ui(() -> {
			// The throwaway pane lives in a spare shell; its mode action is run straight from the
			// tool item's contribution data, and the shell is disposed afterwards.
			Shell shell = new Shell();
			GlobalsPlotDetailPane fresh = new GlobalsPlotDetailPane();
			fresh.init(view.getSite());
			fresh.createControl(shell);
			for (ToolItem item : find(shell, ToolBar.class).getItems()) {
				if ("Multiple/Single graphs".equals(item.getToolTipText())) {
					((ActionContributionItem) item.getData()).getAction().run();
				}
			}
			shell.dispose();
			return null;
		});
	}

	/** The statistics table's rows as "variable min max avg". */
	private List<String> statistics() {
		return ui(() -> {
			List<String> rows = new ArrayList<String>();
			for (Table table : findAll(view.getViewSite().getShell(), Table.class)) {
				// The statistics table is recognised by its four columns, with "min" second.
				if (table.getColumnCount() == 4 && table.getColumn(1).getText().equals("min")) {
					for (TableItem item : table.getItems()) {
						rows.add(item.getText(0) + " " + item.getText(1) + " " + item.getText(2) + " " + item.getText(3));
					}
				}
			}
			// Sorting makes the comparison independent of the table's row order.
			rows.sort(null);
			return rows;
		});
	}

	@Test
	public void statisticsAreShownAndCleared() throws Exception {
		values("counter=4\ntemperature=-6\n");
		showTwoVariablesLive();
		GlobalsPlotDetailPane pane = showPlotPane();
		press("Shows data statistics", true);
		// With the constant values 4 and -6, min, max and average all equal the value.
		waitFor("the statistics", () -> statistics().equals(List.of("counter 4.0 4.0 4.0", "temperature -6.0 -6.0 -6.0")));
		// The clear and the three direct updates are done in one ui call, so the figures read
		// afterwards reflect them together.
		List<List<String>> shown = ui(() -> {
			press("Clear all data statistics", false);
			List<String> cleared = statistics();
			for (String value : new String[] { "2", "4", "9" }) {
				pane.update(new LiveVariableItem(System.currentTimeMillis(), Map.of("counter", value, "temperature", "-" + value)));
			}
			return List.of(cleared, statistics());
		});
		// A cleared row shows zeros rather than disappearing.
		assertEquals(List.of("counter 0.0 0.0 0.0", "temperature 0.0 0.0 0.0"), shown.get(0));
		// counter gets 2, 4 and 9: min 2, max 9, average 15/3 = 5; temperature gets -2, -4 and -9,
		// giving -9, -2 and -5.
		assertEquals(List.of("counter 2.0 9.0 5.0", "temperature -9.0 -2.0 -5.0"), shown.get(1));
	}

	@Test
	public void sampleWindowKeepsNewestSamplesAndDataDumpsAsTable() throws Exception {
		showTwoVariablesLive();
		// Pause is pressed first in the Dump pane and then again in the Plot pane, before the
		// direct updates.
		press(Messages.GlobalVariablesDumpView_0, true);
		GlobalsPlotDetailPane pane = showPlotPane();
		press(Messages.GlobalVariablesDumpView_0, true);
		String dump = ui(() -> {
			// Feeds counter alone the values 0 to 149.
			for (int i = 0; i < 150; i++) {
				Map<String, String> values = new LinkedHashMap<String, String>();
				values.put("counter", Integer.toString(i));
				pane.update(new LiveVariableItem(System.currentTimeMillis(), values));
			}
			Chart chart = charts().get(0);
			for (MenuItem cascade : chart.getPlotArea().getMenu().getItems()) {
				Menu menu = cascade.getMenu();
				for (MenuItem item : menu == null ? new MenuItem[0] : menu.getItems()) {
					if (item.getText().equals(Messages.GlobalsPlotDetailPane_14)) {
						item.setSelection(true);
						item.notifyListeners(SWT.Selection, null);
					}
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(bytes);
			// The pane's private data map holds each variable's samples; only counter's list is
			// dumped, with a tab separator.
			Field data = GlobalsPlotDetailPane.class.getDeclaredField("data");
			data.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<String, List<Double>> series = (Map<String, List<Double>>) data.get(pane);
			Map<String, List<Double>> counter = Map.of("counter", series.get("counter"));
			pane.dumpTable(out, counter, "\t");
			out.flush();
			return bytes.toString();
		});
		// The dump is split on the platform line separator, which the pane is expected to write.
		String[] lines = dump.split(System.lineSeparator());
		// The header holds the time title and then each variable, each followed by the separator,
		// so the line ends in a tab.
		assertEquals(Messages.GlobalsDumpDetailPane_1 + "\tcounter\t", lines[0]);
		// One header line plus 100 sample lines, so the window keeps 100 samples.
		assertEquals(101, lines.length);
		// The last line ends with 149.0, the newest of the 150 values fed.
		assertTrue(lines[100], lines[100].endsWith("\t149.0\t"));
	}

	@Test
	public void fileNamesTakeSuffixAndExtension() {
		GlobalsPlotDetailPane pane = ui(GlobalsPlotDetailPane::new);
		// A suffix is joined with an underscore before the extension; a new extension replaces the
		// old one; without an extension the suffix is simply appended; a dot in a directory name
		// is not taken as the extension.
		assertEquals("/tmp/trace_cnt.png", pane.createFileName("/tmp/trace.png", "cnt", null));
		assertEquals("/tmp/trace.tsv", pane.createFileName("/tmp/trace.png", null, "tsv"));
		assertEquals("/tmp/trace_cnt", pane.createFileName("/tmp/trace", "cnt", null));
		assertEquals("/tmp/a.b/trace.tsv", pane.createFileName("/tmp/a.b/trace", null, "tsv"));
	}
}
