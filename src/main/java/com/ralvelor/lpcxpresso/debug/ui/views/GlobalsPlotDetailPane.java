/*
 * Plots the live values of the global variable expressions selected in the view as SWTChart
 * charts, either one chart per expression or all series on one shared chart stored under
 * KEY_SINGLE_CHART. display keeps the charts in step with the selection: through addChart it
 * creates charts, series settings and data lists, and it marks unselected series disabled.
 * update(LiveVariableItem) parses each incoming value, appends it to the expression's list in data
 * and to the shared time list, trims both to timeWindow and pushes the arrays into the chart
 * series. data, time, charts and chartSettings are shared by these paths and by the chart menus,
 * which lock on data when they edit values. Toolbar actions switch the chart mode, show a
 * min/max/average table beside the charts and reset statistics, and doSave writes every chart as
 * an image plus a tab-separated dump of data and time.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import com.crt.debugcommon.utils.CRTDebugUtils;
import com.crt.utils.general.Reporter;
import com.ralvelor.lpcxpresso.debug.ui.Activator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode.VariableExpressionVMC;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;
import org.swtchart.Chart;
import org.swtchart.IAxis;
import org.swtchart.IAxisSet;
import org.swtchart.IAxisTick;
import org.swtchart.IBarSeries;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.ISeriesSet;
import org.swtchart.LineStyle;
import org.swtchart.ext.InteractiveChart;

public class GlobalsPlotDetailPane extends AbstractDetailPane {
	/**
	 * Map key of the one shared chart in single mode; display skips it when removing charts,
	 * update looks charts up by it instead of by expression, and the unit menu also clears a
	 * series of this name.
	 */
	private static final String KEY_SINGLE_CHART = "key.single.chart";
	private static final String NOTHING_TO_SAVE = Messages.GlobalsPlotDetailPane_1;
	/**
	 * Static, so shared by every pane instance; init fills it with dialog filter patterns mapped
	 * to SWT image formats, and doSave uses its keys as the save dialog filters and its values to
	 * pick the format.
	 */
	private static final Map<String, Integer> imageTypes = new HashMap<String, Integer>();

	/** Columns name */
	public static final String[] STATISTICS = new String[] { "Variable",
			"min", "max", "avg" };
	/**
	 * Extension passed to createFileName for the data dump written next to the saved images.
	 */
	public static final String FORMAT_TSV = "tsv"; //$NON-NLS-1$
	/**
	 * Appended by writeLine after each TSV row.
	 */
	public static final String lineSep = System.getProperty("line.separator");

	/** Time stamp column header */
	private static final String TIMESTAMP = Messages.GlobalsDumpDetailPane_1;

	/**
	 * 
	 * Storage class for graph settings
	 */
	private class SeriesSettings {
		/** Series type: line or bar */
		public ISeries.SeriesType graphType = ISeries.SeriesType.LINE;
		/** Line color */
		public RGB lineColor = null;
		/** Line style: line, dashes, dots */
		public LineStyle lineStyle = LineStyle.SOLID;
		/** Data series name */
		public String name;
		/** Maximum detected */
		private double max = 0.0;
		/** Minimum detected */
		private double min = 0.0;
		/** Average */
		private double avg = 0.0;
		/** Number of samples recorded */
		private int samples = 0;
		/** Chart auto scale */
		protected boolean autoScaling = true;
		/** Indicates that series were removed from view */
		public boolean disabled = false;

		/**
		 * Two settings are equal when their names match; updateStatistics relies on this through
		 * List.contains to list each series once.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SeriesSettings) {
				return name.equals(((SeriesSettings) obj).name);
			}
			return super.equals(obj);
		}

		/**
		 * Reset statistics
		 */
		public void clearStats() {
			// With samples back at zero, the next statistics call takes its value as both min and
			// max.
			max = 0.0;
			min = 0.0;
			avg = 0.0;
			samples = 0;
		}

		/**
		 * Record some data sample
		 * 
		 * @param value
		 */
		public void statistics(double value) {
			// The first sample after construction or clearStats sets both extremes.
			if (value > max || samples == 0) {
				max = value;
			}
			// Both checks pass on the first sample, so a first value of -3 sets max and min to -3;
			// following values 5 and 1 then give max 5, min -3 and an average of 1, built step by
			// step as -3, then -3 + 8/2 = 1, then 1 + 0/3 = 1.
			if (value < min || samples == 0) {
				min = value;
			}
			// Running mean of the samples
			avg += (value - avg) / ++samples;
		}
	}

	/**
	 * Per-chart state read and written by that chart's menu, hover and paint listeners; in single
	 * mode one instance serves all series on the shared chart.
	 */
	private class ChartSettings {
		/**
		 * Main chart: all values are drawn on one chart or if not on its own
		 */
		private Chart chart;
		/** Key for data search */
		private String key;
		/** Point mode enabled, otherwise time axis */
		private boolean samplesEnabled = false;
		/** Point X and Y coordinates for highlighting */
		private int highlightX, highlightY;
		/** Indicates that we should highlight some point */
		private boolean highlight;
		/** Tooltip to be drawn */
		private String tooltip;
		/** Cleared when the values cannot be plotted */
		public boolean plot = true;
	}

	/** Starting point time stamp */
	private Map<ILaunch, Long> baseTimestamps = new HashMap<ILaunch, Long>();
	/** Glbals plot view ID */
	public final static String ID = "com.ralvelor.mcuxpresso.ide.globalvariables.details.plot"; //$NON-NLS-1$
	/** View name */
	public final static String NAME = Messages.GlobalsPlotDetailPane_3;
	/** View description */
	public final static String DESCRIPTION = Messages.GlobalsPlotDetailPane_4;
	/** Font data */
	public static FontData FONT_SANS_10 = new FontData("Sans", 10, SWT.NORMAL);
	public static FontData FONT_SANS_10_BOLD = new FontData("Sans", 10,
			SWT.BOLD);

	// Menu options
	/** Labels for menu */
	public String LABEL_TYPE = Messages.GlobalsPlotDetailPane_7;
	/**
	 * Order of the radio items in the series plot type menu; each item carries its type as data.
	 */
	public ISeries.SeriesType[] COMBO_TYPE = new ISeries.SeriesType[] {
			ISeries.SeriesType.LINE, ISeries.SeriesType.BAR };

	public String LABEL_AUTO = "Auto Y scaling";
	public String LABEL_SINGLE = Messages.GlobalsPlotDetailPane_8;
	public String LABEL_REBASE = Messages.GlobalsPlotDetailPane_9;
	public String LABEL_SYMBOL = Messages.GlobalsPlotDetailPane_10;

	public String LABEL_LINE_TYPE = Messages.GlobalsPlotDetailPane_11;
	public String LABEL_LINE_COLOR = Messages.GlobalsPlotDetailPane_12;
	/**
	 * Order of the radio items in the series line style menu; each item carries its style as data.
	 */
	public LineStyle[] COMBO_LINE_TYPE = new LineStyle[] { LineStyle.DASH,
			LineStyle.DASHDOT, LineStyle.DOT, LineStyle.SOLID };

	public String LABEL_WINDOW = Messages.GlobalsPlotDetailPane_13;
	/**
	 * Paired by index with COMBO_WINDOW_DATA, since buildGraphMenu reads both arrays with the same
	 * index; both must keep the same length and order.
	 */
	public String[] COMBO_WINDOW = new String[] {
			Messages.GlobalsPlotDetailPane_14, Messages.GlobalsPlotDetailPane_15,
			Messages.GlobalsPlotDetailPane_16 };
	/**
	 * Window sizes count samples, not time: they cap the length of time and of each data list, and
	 * WINDOW_WIDE also caps the padding done by alignData.
	 */
	public int WINDOW_SMALL = 100;
	public int WINDOW_MEDIUM = 1000;
	public int WINDOW_WIDE = 10000;
	/**
	 * Copied from the three fields when the instance is built, so later changes to those fields do
	 * not reach the menu.
	 */
	public int[] COMBO_WINDOW_DATA = new int[] { WINDOW_SMALL, WINDOW_MEDIUM,
			WINDOW_WIDE };

	public String LABEL_UNIT = Messages.GlobalsPlotDetailPane_17;
	/**
	 * Index 0 stands for the sample-number X axis (samplesEnabled true) and index 1 for the time
	 * axis; buildChart and the unit menu both depend on this order.
	 */
	public String[] COMBO_UNIT = new String[] {
			Messages.GlobalsPlotDetailPane_18, Messages.GlobalsPlotDetailPane_19 };

	public String TABLE_HEADER_VARIABLE = Messages.GlobalsPlotDetailPane_20;
	public String TABLE_HEADER_UNIT = Messages.GlobalsPlotDetailPane_0;

	/** Map of data series data and its name */
	private Map<String, List<Double>> data = new HashMap<String, List<Double>>();
	/** List of time stamps, valid data row | column in Chart */
	private List<Date> time = Collections
			.synchronizedList(new ArrayList<Date>());
	/** Chart values are displayed on */
	private Map<String, ChartSettings> charts = new HashMap<String, ChartSettings>();
	/** Map of series names and their respective settings */
	private Map<String, SeriesSettings> chartSettings = new HashMap<String, SeriesSettings>();
	/** Composite for all the charts */
	private Composite chartsComposite;
	/** Composite that holds the charts composite */
	private Composite control;
	/** Previous data selection */
	private IStructuredSelection previousSelection;
	/** Font objects */
	private static Font labelFont = new Font(Display.getDefault(),
			new FontData[] { FONT_SANS_10 });
	private static Font titleFont = new Font(Display.getDefault(),
			new FontData[] { FONT_SANS_10_BOLD });
	/** Flag: single or multiple chart graphs */
	private boolean single = false;
	/** Rotating color counter */
	private int colorCounter = 0;
	/** Display statistics viewer if enabled */
	private boolean statistics = false;
	/**
	 * Null while statistics are hidden; refresh creates a new viewer each time statistics are
	 * shown, and updateStatistics and the clear action check for null first.
	 */
	private TableViewer viewer;
	private Composite statisticsComposite;
	/** Composites split */
	private SashForm sash;
	/** Maximum data/time size */
	private int timeWindow = this.WINDOW_MEDIUM;
	/** Default colors */
	private final static int[] DEFAULT_COLORS = new int[] { SWT.COLOR_RED,
			SWT.COLOR_DARK_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_DARK_YELLOW,
			SWT.COLOR_DARK_CYAN, SWT.COLOR_DARK_GRAY, SWT.COLOR_BLUE,
			SWT.COLOR_DARK_RED, SWT.COLOR_GREEN, SWT.COLOR_DARK_MAGENTA,
			SWT.COLOR_YELLOW, SWT.COLOR_CYAN, SWT.COLOR_GRAY,
			SWT.COLOR_DARK_BLUE };

	/**
	 * put replaces existing keys, so calling init again leaves the static map with the same five
	 * entries.
	 */
	@Override
	public void init(IWorkbenchPartSite partSite) {
		super.init(partSite);
		imageTypes.put("*.bmp", SWT.IMAGE_BMP);
		imageTypes.put("*.gif", SWT.IMAGE_GIF);
		imageTypes.put("*.png", SWT.IMAGE_PNG);
		imageTypes.put("*.tiff", SWT.IMAGE_TIFF);
		imageTypes.put("*.jpg", SWT.IMAGE_JPEG);
	}

	/**
	 * The sash holds the chart section as its first child; refresh adds the statistics table as a
	 * second child when it is turned on.
	 */
	@Override
	public Control createControl(Composite parent) {
		sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayout(new GridLayout(1, false));
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		sash.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		control = super.createSection(sash);
		control.setLayout(new GridLayout(1, false));
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Parent of every Chart built by buildChart; display and update relayout it when charts
		// come or go.
		chartsComposite = new Composite(control, SWT.BORDER);
		chartsComposite.setLayout(new GridLayout(1, true));
		chartsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The sash, not the chart section, is the outermost control returned to the caller.
		return sash;
	}

	@Override
	protected void addActions(ToolBarManager toolBarManager) {
		super.addActions(toolBarManager);
		toolBarManager.add(new Separator());

		Action action = new Action(LABEL_SINGLE, Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				// A checked box means multiple graphs, matching setChecked(!single) below. All
				// charts are disposed, and the previous selection, if any, is redisplayed to rebuild
				// them in the new mode.
				single = !isChecked();

				Set<String> keys = charts.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					ChartSettings settings = charts.get(key);
					Chart chart = settings.chart;
					if (chart != null && !chart.isDisposed()) {
						chart.dispose();
					}
				}
				charts.clear();

				if (previousSelection != null) {
					GlobalsPlotDetailPane.this.display(previousSelection);
				}
			}
		};
		// Checked means multiple charts, so the box starts checked because single starts false.
		action.setChecked(!single);
		action.setImageDescriptor(Activator.getDefault().getImageDescriptor(
				Activator.IMG_MULTIPLE_GRAPHS));
		action.setToolTipText("Multiple/Single graphs");
		toolBarManager.add(action);

		// Toggling only stores the flag; refresh then builds or disposes the table.
		action = new Action("Show statistics", Action.AS_CHECK_BOX) {

			@Override
			public void run() {
				statistics = isChecked();
				refresh();
			}
		};
		action.setChecked(statistics);
		action.setImageDescriptor(Activator.getDefault().getImageDescriptor(
				Activator.IMG_STATISTICS));
		action.setToolTipText("Shows data statistics");
		toolBarManager.add(action);

		// Resets the min, max and average of every series without touching the plotted data or
		// time stamps.
		action = new Action("Clear statistics", Action.AS_PUSH_BUTTON) {

			@Override
			public void run() {
				Set<String> keys = chartSettings.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					SeriesSettings settings = chartSettings.get(key);
					if (settings != null) {
						settings.clearStats();
					}
				}

				if (viewer != null) {
					// Relabels the rows already shown so the reset values appear without waiting
					// for the next update.
					viewer.refresh(true);
				}
			}
		};
		action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ETOOL_CLEAR));
		action.setToolTipText("Clear all data statistics");
		toolBarManager.add(action);
	}

	/**
	 * Redraw is off while children are added or removed so the sash is not painted half built; the
	 * viewer input is filled later by updateStatistics on the next update.
	 */
	protected void refresh() {
		sash.setRedraw(false);

		if (statistics) {
			statisticsComposite = new Composite(sash, SWT.NONE);
			statisticsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
					true, true));
			TableColumnLayout layout = new TableColumnLayout();
			statisticsComposite.setLayout(layout);

			viewer = new TableViewer(statisticsComposite, SWT.H_SCROLL
					| SWT.V_SCROLL | SWT.BORDER);

			final Table table = this.viewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);

			viewer.setContentProvider(new ArrayContentProvider());

			this.viewer.setColumnProperties(STATISTICS);

			for (int i = 0; i < STATISTICS.length; i++) {
				addColumn(STATISTICS[i], layout, i);
			}

			// Two weights for the two sash children, giving the charts two thirds of the width and
			// the table one third.
			sash.setWeights(new int[] { 2, 1 });
		} else {
			if (statisticsComposite != null) {
				statisticsComposite.dispose();
			}
			// A null viewer tells updateStatistics and the clear action that no table exists.
			viewer = null;
		}

		sash.layout(true);
		sash.setRedraw(true);
	}

	/**
	 * index picks the SeriesSettings field a cell shows, in the order of STATISTICS: 0 name, 1
	 * min, 2 max, 3 avg; other indexes leave the cell text unchanged.
	 */
	private void addColumn(String name, TableColumnLayout layout,
			final int index) {
		TableViewerColumn tvc = new TableViewerColumn(this.viewer, SWT.NONE);
		tvc.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(ViewerCell cell) {
				String text = null;
				// Elements are SeriesSettings because updateStatistics sets a list of them as the
				// viewer input.
				SeriesSettings item = (SeriesSettings) cell.getElement();
				switch (index) {
				case 0:
					text = item.name;
					break;
				case 1:
					text = String.valueOf(item.min);
					break;
				case 2:
					text = String.valueOf(item.max);
					break;
				case 3:
					text = String.valueOf(item.avg);
					break;
				default:
					break;
				}
				if (text != null) {
					cell.setText(text);
				}
			}
		});
		TableColumn tc = tvc.getColumn();
		tc.setText(name);
		tc.setResizable(true);
		// Equal weight 10 for every column with a 10 pixel minimum, so the four columns share the
		// width evenly and stay resizable.
		layout.setColumnData(tc, new ColumnWeightData(10, 10, true));
	}

	/**
	 * Adds the unit, sample window and rebase options to the chart menu
	 */
	private Menu buildGraphMenu(final Chart chart, final ChartSettings settings) {
		// Graph menu
		Menu menu = chart.getPlotArea().getMenu();
		// Separator
		MenuItem item = new MenuItem(menu, SWT.SEPARATOR);

		// Units options
		item = new MenuItem(menu, SWT.CASCADE);
		// Two radio items: the first carries true (sample numbers on X), the second false (time on
		// X), and the one matching settings.samplesEnabled starts selected.
		item.setText(LABEL_UNIT);

		Menu subMenu = new Menu(control.getShell(), SWT.DROP_DOWN);

		for (int i = 0; i < COMBO_UNIT.length; i++) {
			final MenuItem subItem = new MenuItem(subMenu, SWT.RADIO);
			subItem.setText(COMBO_UNIT[i]);
			if (i == 0) {
				subItem.setSelection(settings.samplesEnabled);
				subItem.setData(true);
			} else {
				subItem.setSelection(!settings.samplesEnabled);
				subItem.setData(false);
			}

			subItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The Boolean stored as item data tells which axis mode this item stands for.
					boolean samplesEnabled = (Boolean) subItem.getData();

					Chart chart = settings.chart;

					chart.getAxisSet().getXAxis(0).getTitle()
							.setText(subItem.getText());
					IAxisTick xTick = chart.getAxisSet().getXAxis(0).getTick();
					settings.samplesEnabled = samplesEnabled;
					// In sample mode the tick format is removed and the X values of this chart's
					// own series and of the shared-chart series are emptied, so time stamps set
					// earlier by update no longer apply to them.
					if (samplesEnabled) {
						xTick.setFormat(null);

						// Clear chart
						ISeriesSet seriesSet = chart.getSeriesSet();
						ISeries series = seriesSet.getSeries(settings.key);
						if (series != null) {
							series.setXSeries(new double[0]);
						}
						series = seriesSet.getSeries(KEY_SINGLE_CHART);
						if (series != null) {
							series.setXSeries(new double[0]);
						}
					} else {
						// Time mode gets a plain format at once; update replaces it with its own
						// minutes:seconds format on the next plotted value.
						DateFormat format = new SimpleDateFormat("mm:ss.S");
						xTick.setFormat(format);
					}

					IAxisSet axisSet = chart.getAxisSet();
					// Ranges are recomputed after the X data or format changed so the axes fit the
					// new values.
					axisSet.adjustRange();

					chart.redraw();
				}
			});
		}

		item.setMenu(subMenu);

		// Sample window
		item = new MenuItem(menu, SWT.CASCADE);
		item.setText(LABEL_WINDOW);

		subMenu = new Menu(control.getShell(), SWT.DROP_DOWN);

		// Final copy so the menu listener can read the items.
		final Menu windowMenu = subMenu;

		// The window size is shared by every chart, so each time the menu opens the radio marks
		// are set again from timeWindow, which another chart's menu may have changed.
		subMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuShown(MenuEvent e) {
				for (MenuItem item : windowMenu.getItems()) {
					if ((GlobalsPlotDetailPane.this.timeWindow == ((Integer) item
							.getData()).intValue())) {
						item.setSelection(true);
					} else {
						item.setSelection(false);
					}
				}
			}

			@Override
			public void menuHidden(MenuEvent e) {
			}
		});

		for (int i = 0; i < COMBO_WINDOW.length; i++) {
			final MenuItem subItem = new MenuItem(subMenu, SWT.RADIO);
			// Marks the current window when the menu is first built.
			if (COMBO_WINDOW_DATA[i] == this.timeWindow) {
				subItem.setSelection(true);
			}
			subItem.setText(COMBO_WINDOW[i]);
			subItem.setData(COMBO_WINDOW_DATA[i]);
			subItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT sends selection events to both the item turned off and the item turned
					// on; only the newly selected item applies its size.
					if (subItem.getSelection()) {
						GlobalsPlotDetailPane.this.timeWindow = (Integer) subItem.getData();

						// Trims under the data lock so update cannot append meanwhile; each list
						// keeps only its newest timeWindow values, so 1000 values with a new
						// window of 100 keep indexes 900 to 999.
						synchronized (data) {
							Set<String> keys = data.keySet();
							Iterator<String> it = keys.iterator();
							while (it.hasNext()) {
								String key = it.next();
								List<Double> values = data.get(key);

								if (values.size() > timeWindow) {
									List<Double> sublistV = new ArrayList<Double>();
									for (int i = values.size() - timeWindow; i < values
											.size(); i++) {
										sublistV.add(values.get(i));
									}
									values.clear();
									values.addAll(sublistV);
								}

								// time is trimmed in the same way inside the loop; after the first
								// key it already fits the window, so later keys leave it alone.
								if (time.size() > timeWindow) {
									List<Date> sublistT = new ArrayList<Date>();
									for (int i = time.size() - timeWindow; i < time
											.size(); i++) {
										sublistT.add(time.get(i));
									}
									time.clear();
									time.addAll(sublistT);
								}
							}
						}
					}
				}
			});
		}

		item.setMenu(subMenu);

		// Rebase empties every series and the time list and restarts the current launch's base
		// time at now, so new time stamps count again from zero.
		item = new MenuItem(menu, SWT.PUSH);
		item.setText(LABEL_REBASE);
		item.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				synchronized (data) {
					Set<String> keys = data.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						String key = it.next();
						data.get(key).clear();
					}
					time.clear();
					baseTimestamps.put(GlobalsPlotDetailPane.this
							.getCurrentLaunch(), Calendar.getInstance()
							.getTimeInMillis());
				}
			}

		});

		// Separator
		item = new MenuItem(menu, SWT.SEPARATOR);

		return menu;
	}

	/**
	 * Fills the series menu with line style, plot type and auto scaling options
	 */
	private void addSeriesMenu(Menu menu, MenuItem item,
			final SeriesSettings settings) {
		// Each submenu only stores the choice in the series settings; update reads them the next
		// time it plots this series.
		Menu subMenu;

		// Line style
		item = new MenuItem(menu, SWT.CASCADE);
		item.setText(LABEL_LINE_TYPE);

		subMenu = new Menu(control.getShell(), SWT.DROP_DOWN);

		for (int i = 0; i < COMBO_LINE_TYPE.length; i++) {
			final MenuItem subItem = new MenuItem(subMenu, SWT.RADIO);
			// Preselects the style currently held in the settings.
			if (COMBO_LINE_TYPE[i] == settings.lineStyle) {
				subItem.setSelection(true);
			}
			subItem.setText(COMBO_LINE_TYPE[i].label);
			subItem.setData(COMBO_LINE_TYPE[i]);

			subItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (subItem.getSelection()) {
						// update applies the style only when it creates the series.
						LineStyle lineStyle = (LineStyle) subItem.getData();
						settings.lineStyle = lineStyle;
					}
				}
			});
		}

		item.setMenu(subMenu);

		// Plot type
		item = new MenuItem(menu, SWT.CASCADE);
		item.setText(LABEL_TYPE);

		subMenu = new Menu(control.getShell(), SWT.DROP_DOWN);

		for (int i = 0; i < COMBO_TYPE.length; i++) {
			final MenuItem subItem = new MenuItem(subMenu, SWT.RADIO);
			// Preselects the current plot type.
			if (COMBO_TYPE[i] == settings.graphType) {
				subItem.setSelection(true);
			}
			subItem.setText(COMBO_TYPE[i].label);
			subItem.setData(COMBO_TYPE[i]);
			subItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (subItem.getSelection()) {
						ISeries.SeriesType lineType = (ISeries.SeriesType) subItem.getData();
						// update compares the series type with graphType and rebuilds the series
						// on the next value when they differ.
						settings.graphType = lineType;
					}
				}
			});
		}

		item.setMenu(subMenu);

		// When cleared, update stops calling adjustRange on the whole axis set but still adjusts
		// the X axis, so the Y range stays as last set.
		item = new MenuItem(menu, SWT.CHECK);
		item.setText(LABEL_AUTO);
		item.setSelection(settings.autoScaling);
		item.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem item = (MenuItem) e.widget;
				settings.autoScaling = item.getSelection();
			}
		});
	}

	/**
	 * The section is disposed before its parent sash; disposeData then drops the charts and
	 * recorded values.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (control != null) {
			control.dispose();
		}
		if (sash != null) {
			sash.dispose();
		}
		disposeData();
	}

	/**
	 * chartSettings is kept, so a series seen again keeps its color and menu choices, while
	 * colorCounter restarts so new series begin again at the first default color.
	 */
	private void disposeData() {
		Set<String> keys = charts.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			ChartSettings settings = charts.get(key);
			Chart chart = settings.chart;
			if (chart != null && !chart.isDisposed()) {
				chart.dispose();
			}
		}
		charts.clear();
		data.clear();
		time.clear();
		// Removing the base time makes the next addChart for this launch start a new time origin.
		baseTimestamps.remove(this.getCurrentLaunch());
		// The viewer may outlive its table once the sash is disposed, hence the disposed check.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(null);
		}
		colorCounter = 0;
	}

	/**
	 * Adds charts for new expressions, pads their data to the shared time length, then disposes
	 * charts and disables series no longer selected, relaying out only when charts changed.
	 */
	@Override
	public void display(IStructuredSelection selection) {
		boolean doLayout = false;
		// Once the launch has ended all charts and values are dropped and the selection is not
		// stored.
		if (isLaunchTerminated()) {
			disposeData();
			return;
		}
		if (selection.isEmpty()) {
			return;
		}

		IProject project = this.getProject();

		// Kept so the single/multiple toggle can replay the last selection after disposing all
		// charts.
		previousSelection = selection;
		Iterator<?> itData = selection.iterator();
		// Redraw stays off until every chart was added or removed, and is turned on again at the
		// end.
		chartsComposite.setRedraw(false);
		// Add new plot if needed
		while (itData.hasNext()) {
			Object item = itData.next();
			if (item instanceof VariableExpressionVMC) {
				VariableExpressionVMC exp = (VariableExpressionVMC) item;
				synchronized (data) {
					// A chart is added in multiple mode when the expression has none yet, and in
					// single mode when the shared chart is missing or the expression has no data
					// list, so an expression already on the shared chart is not added twice.
					if ((!single && !charts.containsKey(exp.getExpression()) || (single
							&& (!charts.containsKey(KEY_SINGLE_CHART) || !data
									.containsKey(exp.getExpression()))))) {
						addChart(exp.getExpression(), project != null ? project
								.getName() : "");
						doLayout = true;
					}
				}

				// Reselected series are drawn again by update instead of being deleted.
				if (chartSettings.containsKey(exp.getExpression())) {
					SeriesSettings settings = chartSettings.get(exp
							.getExpression());
					settings.disabled = false;
				}
				synchronized (data) {
					// A series that missed samples is padded to the time length; with 50 time
					// stamps and 45 values, 5 copies of its last value are appended.
					if (data.containsKey(exp.getExpression())) {
						this.alignData(data.get(exp.getExpression()));
					}
				}
			}
		}

		update(selection);

		// Remove old series if needed
		Set<String> keys = charts.keySet();
		// Keys are gathered in toRemove and removed after the loop so the key set of charts is not
		// changed while it is iterated.
		Iterator<String> it = keys.iterator();
		Set<String> toRemove = new HashSet<String>();
		while (it.hasNext()) {
			String key = it.next();
			if (key.equals(KEY_SINGLE_CHART)) {
				continue;
			}
			ChartSettings settings = charts.get(key);
			Chart chart = settings.chart;
			if (chart != null && !chart.isDisposed()) {
				if (!hasChart(selection, settings.key)) {
					chart.dispose();
					toRemove.add(key);
				}
			}
		}
		for (String key : toRemove) {
			charts.remove(key);
			doLayout = true;
		}

		// Every key in data has settings because addChart always calls addAxis with addData;
		// marking a series disabled makes update delete its series from the chart and keeps it out
		// of the statistics table, while its data stays.
		synchronized (data) {
			keys = data.keySet();
			it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (!hasChart(selection, key)) {
					chartSettings.get(key).disabled = true;
				}
			}
		}

		// Layout only runs when a chart was added or removed.
		if (doLayout) {
			chartsComposite.layout(true);
		}
		chartsComposite.setRedraw(true);
	}

	/**
	 * Checks whether the selection contains an expression matching key
	 */
	private boolean hasChart(IStructuredSelection selection, String key) {
		// Matches by exact expression text; items that are not VariableExpressionVMC are ignored.
		Iterator<?> itData = selection.iterator();
		while (itData.hasNext()) {
			Object item = itData.next();
			if (item instanceof VariableExpressionVMC) {
				VariableExpressionVMC exp = (VariableExpressionVMC) item;
				if (key.equals(exp.getExpression())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Any failure to reach the launch configuration or its project gives null, and display then
	 * uses an empty project name in chart titles.
	 */
	private IProject getProject() {
		AbstractGlobalVariablesView view = (AbstractGlobalVariablesView) partSite
				.getPart();
		try {
			return CDebugUtils.getCProject(
					view.getCurrentLauncher().getLaunchConfiguration())
					.getProject();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Three paths: single mode with no shared chart builds it and stores it alone in charts,
	 * single mode with the shared chart reuses it, and multiple mode builds a new chart for the
	 * expression.
	 */
	private void addChart(String expression, String project) {
		ChartSettings settings = new ChartSettings();
		Chart chart = null;
		ILaunch launch = this.getCurrentLaunch();
		// The time origin of a launch is set by the first chart added for it, or again when it
		// holds zero.
		if (!baseTimestamps.containsKey(launch)
				|| baseTimestamps.get(launch) == 0) {
			baseTimestamps.put(launch, Calendar.getInstance()
					.getTimeInMillis());
		}
		if (single && !charts.containsKey(KEY_SINGLE_CHART)) {
			// Build new chart
			chart = this.buildChart(settings);
			// charts is emptied so the shared chart is its only entry.
			charts.clear();
			charts.put(KEY_SINGLE_CHART, settings);
			settings.key = KEY_SINGLE_CHART;
			settings.chart = chart;
			String title = NLS.bind(Messages.GlobalsPlotDetailPane_30, project);
			chart.getTitle().setText(title);
			// Build new menu
			this.fixMenu(chart, settings);
		} else if (single && charts.containsKey(KEY_SINGLE_CHART)) {
			// Just use it
			settings = charts.get(KEY_SINGLE_CHART);
			// Only the chart is reused here; the settings object is the shared one taken from
			// charts.
			chart = settings.chart;
			this.fixMenu(chart, settings);
		} else {
			// Build new chart
			chart = this.buildChart(settings);
		}

		// In single mode data, settings and the series submenu are created only for expressions
		// not seen before.
		synchronized (data) {
			if (single) {
				if (!data.containsKey(expression)) {
					addData(expression);
					addAxis(expression, settings, chart);
					// Build new menu
					this.fixMenu(chart, settings);
				}
			} else {
				// Add axis, chart settings etc
				String title = NLS.bind(Messages.GlobalsPlotDetailPane_31,
						expression, project);
				// Multiple mode titles each chart with its expression and project.
				chart.getTitle().setText(title);
				addAxis(expression, settings, chart);
				// key and chart are set before charts.put so the hover and menu listeners built
				// with these settings find them.
				settings.key = expression;
				settings.chart = chart;
				if (!data.containsKey(expression)) {
					addData(expression);
				}
				// Build new menu, also on a chart built again for a known expression
				this.fixMenu(chart, expression);
				// Replaces any earlier entry for this expression.
				charts.put(expression, settings);
			}
		}
	}

	/**
	 * 
	 * @param expression
	 */
	private void addData(String expression) {
		// Each series gets its own synchronized list, keyed by expression in data.
		List<Double> list = Collections
				.synchronizedList(new ArrayList<Double>());
		data.put(expression, list);
	}

	/**
	 * Pads the list with its last value up to the number of time stamps
	 * 
	 * @param list
	 */
	private void alignData(List<Double> list) {
		// The list is padded with its last value, or 0 when empty, by the gap to the time length;
		// with 20 time stamps and one value of 1.5, nineteen copies of 1.5 are added.
		Double last = list.size() != 0 ? list.get(list.size() - 1) : 0;
		int max = Math.abs(time.size() - list.size());
		// Gaps of WINDOW_WIDE or more add nothing.
		if (max < WINDOW_WIDE) {
			for (int i = 0; i < max; i++) {
				list.add(last);
			}
		}
	}

	/**
	 * Adds the menu of the series key to the chart menu if not there yet
	 */
	private void fixMenu(final Chart chart, final String key) {
		// The series submenu is added at most once per chart, found by its label text.
		Menu menu = chart.getPlotArea().getMenu();

		final SeriesSettings localSettings = chartSettings.get(key);

		// The label built from the key is also what marks the submenu as present.
		String text = NLS.bind(Messages.GlobalsPlotDetailPane_28, key);
		boolean doAdd = true;
		for (MenuItem menuItem : menu.getItems()) {
			if (menuItem.getText().equals(text)) {
				doAdd = false;
				break;
			}
		}

		// The cascade item and its drop-down are built only when no item with this label exists.
		if (doAdd) {
			MenuItem item = new MenuItem(menu, SWT.CASCADE);
			Menu seriesMenu = new Menu(control.getShell(), SWT.DROP_DOWN);

			item.setText(text);

			addSeriesMenu(seriesMenu, item, localSettings);

			item.setMenu(seriesMenu);
		}
	}

	/**
	 * Adds the menus of all known series to the chart menu
	 */
	private void fixMenu(final Chart chart, final ChartSettings settings) {
		// Series number increases over time
		Set<String> keys = chartSettings.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			fixMenu(chart, key);
		}
	}

	/**
	 * 
	 * @param expression
	 * @param settings
	 * @param chart
	 */
	private void addAxis(String expression, final ChartSettings settings,
			final Chart chart) {
		// One axis changes only
		IAxisSet axisSet = chart.getAxisSet();
		// Change Y axis label
		int axis = 0;
		// In single mode the series share one Y axis, so its title stays unchanged and the legend
		// names the series instead.
		if (!single) {
			axisSet.getYAxis(axis).getTitle().setText(expression);
		}
		axisSet.getYAxis(axis).getTitle().setFont(labelFont);
		axisSet.getYAxis(axis).getTitle()
				.setForeground(new Color(Display.getDefault(), new RGB(0, 0, 0)));
		// Create series settings
		SeriesSettings seriesSettings = getSeriesSettings(settings, expression);
		// The name is stored again on reused settings; it is what equals and the statistics table
		// use.
		seriesSettings.name = expression;
		// Stores new settings, or puts the same reused object back.
		chartSettings.put(expression, seriesSettings);
	}

	private SeriesSettings getSeriesSettings(ChartSettings settings,
			String expression) {
		// Reused settings keep their color, style and statistics and are enabled again.
		if (chartSettings.containsKey(expression)) {
			SeriesSettings seriesSettings = chartSettings.get(expression);
			seriesSettings.disabled = false;
			return seriesSettings;
		}
		SeriesSettings seriesSettings = new SeriesSettings();
		// New series take the next default color in rotation; with 14 colors, a colorCounter of 15
		// picks index 1, dark green.
		seriesSettings.lineColor = Display.getDefault()
				.getSystemColor(
						GlobalsPlotDetailPane.DEFAULT_COLORS[colorCounter++
								% GlobalsPlotDetailPane.DEFAULT_COLORS.length])
				.getRGB();
		return seriesSettings;
	}

	/**
	 * Creates a new chart in the charts composite
	 */
	private Chart buildChart(final ChartSettings settings) {
		// InteractiveChart supplies the plot area menu that buildGraphMenu extends.
		final Chart chart = new InteractiveChart(chartsComposite, SWT.NONE);
		chart.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The hover and paint listeners write into and read from these settings.
		this.addChartHoverListeners(settings, chart);

		IAxisSet axisSet = chart.getAxisSet();
		chart.getTitle().setFont(titleFont);
		axisSet.getXAxis(0).getTitle().setFont(labelFont);
		chart.getTitle().setForeground(
				new Color(Display.getDefault(), new RGB(0, 0, 0)));
		axisSet.getXAxis(0).getTitle()
				.setForeground(new Color(Display.getDefault(), new RGB(0, 0, 0)));
		chart.getLegend().setPosition(SWT.BOTTOM);
		// The legend is shown only in single mode, where several series share the chart.
		chart.getLegend().setVisible(single);
		// New settings start with samplesEnabled false, so the X title starts as the time unit.
		chart.getAxisSet()
				.getXAxis(0)
				.getTitle()
				.setText(
						settings.samplesEnabled ? COMBO_UNIT[0]
								: COMBO_UNIT[1]);

		// buildGraphMenu extends and returns the plot area menu, which also becomes the chart's
		// own menu.
		chart.setMenu(this.buildGraphMenu(chart, settings));

		return chart;
	}

	private void addChartHoverListeners(final ChartSettings settings,
			final Chart chart) {
		final Composite plotArea = chart.getPlotArea();
		// On hover, the nearest point of any series is found by straight distance in data
		// coordinates and stored with its Y value as text; any exception while searching leaves
		// the last highlight as it was.
		plotArea.addListener(SWT.MouseHover, new Listener() {

			@Override
			public void handleEvent(Event event) {
				try {
					IAxis xAxis = chart.getAxisSet().getXAxis(0);
					IAxis yAxis = chart.getAxisSet().getYAxis(0);
					double x = xAxis.getDataCoordinate(event.x);
					double y = yAxis.getDataCoordinate(event.y);
					ISeries[] series = chart.getSeriesSet().getSeries();
					double closestX = 0;
					double closestY = 0;
					double minDist = Double.MAX_VALUE;
					for (ISeries serie : series) {
						double[] xS = serie.getXSeries();
						double[] yS = serie.getYSeries();
						for (int i = 0; i < xS.length; i++) {
							double newDist = Math.sqrt(Math.pow(x - xS[i], 2)
									+ Math.pow(y - yS[i], 2));
							if (newDist < minDist) {
								minDist = newDist;
								closestX = xS[i];
								closestY = yS[i];
							}
						}
					}
					// Only the Y value is shown as the tooltip.
					settings.tooltip = String.valueOf(closestY);
					settings.highlightX = (int) xAxis
							.getPixelCoordinate(closestX);
					settings.highlightY = (int) yAxis
							.getPixelCoordinate(closestY);
					settings.highlight = true;
					plotArea.redraw();
				} catch (Exception e) {
				}
			}
		});

		// Any mouse move clears the highlight until the mouse rests again.
		plotArea.addListener(SWT.MouseMove, new Listener() {

			@Override
			public void handleEvent(Event event) {
				settings.highlight = false;
				settings.tooltip = null;
				plotArea.redraw();
			}
		});
		// Paints a half-transparent 10 pixel circle centered on the highlighted point and the
		// value text beside it.
		plotArea.addListener(SWT.Paint, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (settings.highlight) {
					GC gc = event.gc;
					gc.setBackground(Display.getDefault().getSystemColor(
							SWT.COLOR_RED));
					gc.setAlpha(128);
					gc.fillOval(settings.highlightX - 5, settings.highlightY
							- 5, 10, 10);
					if (settings.tooltip != null) {
						Point textSize = gc.textExtent(settings.tooltip);
						int offsetX = 10;
						// Near the right edge the text moves left of the point; with a plot width
						// of 400, text width 40 and highlightX 370, offsetX becomes -50 and the
						// text starts at x 320.
						if (settings.highlightX > (plotArea.getBounds().width - textSize.x)) {
							offsetX = -textSize.x - 10;
						}

						int offsetY = -10;
						// Near the bottom the text is raised by its own height instead of by 10
						// pixels.
						if (settings.highlightY > (plotArea.getBounds().height - textSize.y)) {
							offsetY = -textSize.y;
						}

						gc.setAlpha(255);
						gc.setBackground(Display.getDefault().getSystemColor(
								SWT.COLOR_WHITE));
						gc.setForeground(Display.getDefault().getSystemColor(
								SWT.COLOR_BLACK));
						gc.drawText(settings.tooltip, settings.highlightX
								+ offsetX, settings.highlightY + offsetY);
					}
				}
			}
		});
	}

	@Override
	public boolean setFocus() {
		return chartsComposite.setFocus();
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	/**
	 * Each incoming value is routed to its chart by key, or to the shared chart in single mode;
	 * keys with no chart, null values or a chart marked not plottable are skipped.
	 */
	@Override
	protected void update(final LiveVariableItem values) {
		long ts = values.getTimestamp();

		Iterator<String> it = values.getValues().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = values.getValues().get(key);
			double doubleValue = 0.0;

			ChartSettings settings = !single ? charts.get(key) : charts
					.get(KEY_SINGLE_CHART);
			if (settings != null && value != null) {
				Chart chart = settings.chart;

				if (!settings.plot) {
					continue;
				}

				// Updates are suspended while series are replaced and resumed at the end of the
				// locked block.
				chart.suspendUpdate(true);
				synchronized (data) {
					List<Double> dataValues = data.get(key);
					Set<String> keys = data.keySet();
					// Series of disabled keys are deleted from this chart; when the key has no
					// data list, every series named after a data key is deleted.
					for (String plotKey : keys) {
						if (dataValues != null
								&& chartSettings.containsKey(plotKey)
								&& !chartSettings.get(plotKey).disabled) {
							continue;
						}
						ISeriesSet seriesSet = chart.getSeriesSet();
						ISeries series = seriesSet.getSeries(plotKey);
						if (series != null) {
							seriesSet.deleteSeries(series.getId());
						}
					}

					try {
						doubleValue = Double.parseDouble(value);
						dataValues.add(doubleValue);

						// time is shared by all series, so a stamp is added only by the first
						// series whose list outgrows it; with series A and B at 3 values and 3
						// stamps, A's fourth value adds a stamp and B's fourth value reuses it.
						if (dataValues.size() > time.size()) {
							// Stamps are milliseconds since the launch's base time, held in a
							// Date.
							time.add(new Date(ts
									- baseTimestamps.get(getCurrentLaunch())));
						}

						// Past the window, this series loses its oldest value and the shared time
						// list its oldest stamp.
						if (time.size() > this.timeWindow) {
							dataValues.remove(0);
							time.remove(0);
						}

					} catch (NumberFormatException e1) {
						// Non plottable data: remove plot or just hide it
						if (!single) {
							// In multiple mode the chart is disposed and its space given back to
							// the other charts.
							chart.dispose();
							chartsComposite.layout(true);
							// Once cleared, the flag makes every later value for this chart skip
							// at the check above.
							settings.plot = false;
						} else {
							// The shared chart only hides this series and keeps plotting the others.
							if (chart.getSeriesSet().getSeries(key) != null) {
								chart.getSeriesSet().deleteSeries(key);
							}
							// Needed here because the continue below skips the
							// suspendUpdate(false) at the end of the block.
							chart.suspendUpdate(false);
						}

						continue;
					}
					// While paused, values are still recorded in data and time, but statistics and
					// the chart are left unchanged.
					if (!pause) {
						ISeriesSet seriesSet = chart.getSeriesSet();

						SeriesSettings seriesSettings = chartSettings.get(key);
						seriesSettings.statistics(doubleValue);
						ISeries series = seriesSet.getSeries(key);
						// A missing series, or one whose type differs from the menu choice, is
						// created again; color and line style are set only at this point.
						if (series == null
								|| (series != null && series.getType() != seriesSettings.graphType)) {
							if (series != null) // Type changed
							{
								seriesSet.deleteSeries(series.getId());
							}

							series = seriesSet.createSeries(
									seriesSettings.graphType, key);
							if (series instanceof ILineSeries) {
								ILineSeries lineSeries = (ILineSeries) series;
								// line color
								lineSeries
										.setLineColor(new Color(Display
												.getDefault(),
												seriesSettings.lineColor));
								lineSeries.setLineStyle(seriesSettings.lineStyle);
								// Always none
								lineSeries.setSymbolSize(0);
								lineSeries
										.setSymbolType(ILineSeries.PlotSymbolType.NONE);
							} else if (series instanceof IBarSeries) {
								IBarSeries barSeries = (IBarSeries) series;
								barSeries.setBarColor(new Color(Display
										.getDefault(),
										seriesSettings.lineColor));
							}
						}

						// The whole recorded list is copied into a primitive array, replacing the
						// series' Y values on each update.
						double[] arrayV = new double[dataValues.size()];
						for (int i = 0; i < arrayV.length; i++) {
							arrayV[i] = dataValues.get(i);
						}
						series.setYSeries(arrayV);
						IAxisSet axisSet = chart.getAxisSet();
						// On the time axis the ticks show minutes and seconds since the base time,
						// and the full time list becomes the X values.
						if (!settings.samplesEnabled) {
							IAxisTick xTick = axisSet.getXAxis(0).getTick();
							DateFormat format = new DateFormat() {

								private static final long serialVersionUID = 3672642337969803063L;

								@Override
								public StringBuffer format(Date date,
										StringBuffer toAppendTo,
										FieldPosition fieldPosition) {
									// For 125250 ms this gives 2 minutes, 5 seconds and 250 ms,
									// formatted as 2:05:250; a whole second such as 125000 ms
									// gives 2:05.
									long millis = date.getTime();
									StringBuffer buffer = new StringBuffer();
									long minutes = TimeUnit.MILLISECONDS
											.toMinutes(millis);
									long seconds = TimeUnit.MILLISECONDS
											.toSeconds(millis) - minutes * 60;
									buffer.append(minutes);
									buffer.append(":");
									buffer.append(String.format("%02d", seconds));
									int ms = (int) (millis - (seconds + minutes * 60) * 1000);
									if (ms != 0) {
										buffer.append(":");
										buffer.append(ms);
									}

									return buffer;
								}

								@Override
								public Date parse(String source, ParsePosition pos) {
									// nothing to parse
									return null;
								}

							};
							xTick.setFormat(format);

							Date[] arrayT = new Date[time.size()];
							for (int i = 0; i < arrayT.length; i++) {
								arrayT[i] = time.get(i);
							}
							series.setXDateSeries(arrayT);
						} else {
							// Sample mode shows plain tick numbers.
							IAxisTick xTick = axisSet.getXAxis(0).getTick();
							xTick.setFormat(null);
						}
						if (seriesSettings.autoScaling) {
							axisSet.adjustRange();
						}
						// The X range always follows the data, even with auto scaling off.
						axisSet.getXAxis(0).adjustRange();
						chart.redraw();
						chart.updateLayout();
					}
					chart.suspendUpdate(false);
				}
			}
		}

		// The table is rebuilt after every update, whether or not a value was plotted.
		this.updateStatistics();
	}

	/**
	 * Every enabled series appears once as long as charts holds any entry; with no charts the
	 * table gets an empty list.
	 */
	private void updateStatistics() {

		if (viewer != null && !viewer.getTable().isDisposed()) {
			List<SeriesSettings> enabledSeries = new ArrayList<SeriesSettings>();
			Set<String> keys = charts.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				ChartSettings chart = charts.get(key);

				if (chart != null) {
					for (SeriesSettings settings : chartSettings.values()) {
						if (!settings.disabled && !enabledSeries.contains(settings)) {
							enabledSeries.add(settings);
						}
					}
				}
			}
			viewer.setInput(enabledSeries);
		}
	}

	/**
	 * Gives a suffix of a dash, eight date digits, a dash and six time digits, appended to
	 * proposed file names.
	 */
	private static String getDateString() {
		Calendar now = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("-yyyyMMdd-HHmmss");
		return df.format(now.getTime());
	}

	/**
	 * Returns false and shows a status message when there is no debug context or launch, which
	 * makes doSave stop before opening the dialog.
	 */
	private boolean setExeAsName(FileDialog dialog) {
		if (DebugUITools.getDebugContext() == null) {
			Reporter.statusMessage(NOTHING_TO_SAVE, false);
			return false;
		}

		ILaunch launch = DebugUITools.getDebugContext().getAdapter(
				ILaunch.class);

		if (launch == null) {
			Reporter.statusMessage(NOTHING_TO_SAVE, false);
			return false;
		}

		String programName = CRTDebugUtils.getProgramName(launch);
		IPath path = new Path(programName);
		// For a program at build/app.axf the dialog opens in build and proposes app followed by
		// the date suffix.
		dialog.setFilterPath(path.removeLastSegments(1).toOSString());
		dialog.setFileName(path.removeFileExtension().lastSegment()
				+ getDateString());
		return true;
	}

	@Override
	public void doSave() {
		FileDialog dialog = new FileDialog(Display.getDefault()
				.getActiveShell(), SWT.SAVE);
		dialog.setText(Messages.GlobalsPlotDetailPane_34);
		// Filter order follows the HashMap's key order.
		final String[] extensions = imageTypes.keySet().toArray(
				new String[imageTypes.size()]);
		dialog.setFilterExtensions(extensions);
		if (!setExeAsName(dialog)) {
			return;
		}

		// A null name means the dialog was cancelled.
		final String filename = dialog.open();

		if (filename == null) {
			return;
		}
		// The save runs as a UIJob, on the UI thread, where the chart widgets are read.
		UIJob job = new UIJob(Messages.GlobalsPlotDetailPane_35) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// pause is held during the save so update does not change the charts being
				// written, and its old value is restored afterwards.
				boolean oldPauseState = pause;
				pause = true;
				Set<String> keys = charts.keySet();
				Iterator<String> it = keys.iterator();
				// One unit of work per chart plus one for the data dump.
				monitor.beginTask(Messages.GlobalsPlotDetailPane_36,
						keys.size() + 1);
				int fileFormat = getFileFormat();
				while (it.hasNext()) {
					String key = it.next();
					ChartSettings settings = charts.get(key);
					if (settings != null && !settings.chart.isDisposed()) {
						Chart chart = settings.chart;
						try {
							// With a single chart the chosen name is used as is; with more, each
							// key is added, so trace.png with key counter becomes
							// trace_counter.png.
							if (keys.size() == 1) {
								// Single file to save
								chart.save(filename, fileFormat);
							} else {
								chart.save(
										createFileName(filename, key, null),
										fileFormat);
							}

						} catch (Exception e) {
							Reporter.reportError(
									Messages.GlobalsPlotDetailPane_38,
									Messages.GlobalsPlotDetailPane_39
											+ e.getMessage());
						}
						// Work is counted only for charts actually saved.
						monitor.worked(1);
					}
					if (monitor.isCanceled()) {
						break; // Abort
					}
				}
				monitor.setTaskName("Saving data trace...");
				// The dump takes the chosen name with its extension replaced, so trace.png gives
				// trace.tsv; errors are logged rather than shown.
				try {
					// Create file name for data tsv
					final File file = new File(createFileName(filename, null,
							FORMAT_TSV));
					// begin dump
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
					dumpTable(out, data, "\t"); //$NON-NLS-1$
					out.close();
				} catch (Exception e) {
					Reporter.log(e);
				}

				monitor.worked(1);
				monitor.done();
				pause = oldPauseState;

				return Status.OK_STATUS;
			}

			// Returns the format of the first pattern whose extension, without the leading star,
			// ends the chosen name, so app.png gives SWT.IMAGE_PNG.
			private int getFileFormat() {
				Set<String> keys = imageTypes.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					// substring(2) strips the leading "*." of the filter pattern. When nothing
					// matches, the result is the *.bmp entry's format.
					if (filename.endsWith(key.substring(2))) {
						return imageTypes.get(key);
					}
				}
				return SWT.IMAGE_BMP;
			}
		};
		job.schedule();
	}

	/**
	 * Builds a file name from filename with an optional suffix and extension
	 */
	protected String createFileName(String filename, String suffix,
			String extension) {
		// A name without a dot after its last separator has no extension and is taken whole.
		int dot = filename.lastIndexOf(".");
		// A dot before the last separator belongs to a folder name, so for dir/run.v2/log the
		// whole name is kept and no extension is found.
		if (dot <= filename.lastIndexOf(File.separator)) {
			dot = filename.length();
		}
		if (extension == null) {
			// Without an explicit extension, the original one, if any, is kept.
			extension = filename.substring(Math.min(dot + 1, filename.length()));
		}
		// For trace.png with suffix x and no extension this gives trace_x.png; for trace with
		// extension tsv it gives trace.tsv.
		String name = filename.substring(0, dot);
		if (suffix != null) {
			name += "_" + suffix;
		}
		// An empty extension adds no dot, so trace with suffix x and no extension gives trace_x.
		if (!extension.isEmpty()) {
			name += "." + extension;
		}
		return name;
	}

	/**
	 * Dump HashMap as TSV or CSV
	 * 
	 * @param out
	 *            Output stream for the data
	 * @param data
	 *            Table to be dumped
	 * @param sep
	 *            Column separator
	 */
	protected void dumpTable(BufferedOutputStream out,
			final Map<String, List<Double>> data, String sep) throws IOException {
		// The header is the time stamp column followed by one column per key, each cell ending
		// with the separator.
		StringBuilder formatLine = new StringBuilder();
		formatLine.append(TIMESTAMP);
		formatLine.append(sep);

		for (String column : data.keySet()) {
			formatLine.append(column);
			formatLine.append(sep);
		}

		writeLine(out, formatLine);
		formatLine = new StringBuilder();

		// Rows follow the time list; a series shorter than time leaves an empty cell, and columns
		// keep the key order of the header.
		for (int i = 0; i < time.size(); i++) {

			// The first cell is the time stamp in milliseconds since the launch's base time.
			formatLine.append(time.get(i).getTime());
			formatLine.append(sep);

			Set<String> keys = data.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();
				List<Double> values = data.get(key);
				try {
					if (values.size() > i) {
						formatLine.append(values.get(i));
					}
					formatLine.append(sep);
				} catch (Exception e) {
					Reporter.log(e);
				}
			}

			writeLine(out, formatLine);
			formatLine = new StringBuilder();
		}
	}

	/**
	 * 
	 * @param out
	 * @param line
	 * @throws IOException
	 */
	private void writeLine(BufferedOutputStream out, StringBuilder line)
			throws IOException {
		// getBytes with no argument encodes the row in the platform default charset.
		line.append(lineSep);
		out.write(line.toString().getBytes());
	}
}
