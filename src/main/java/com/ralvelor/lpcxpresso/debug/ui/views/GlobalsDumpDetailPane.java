package com.ralvelor.lpcxpresso.debug.ui.views;

import com.crt.debugcommon.utils.CRTDebugUtils;
import com.crt.utils.general.Reporter;
import com.crt.utils.gui.StructuredViewSaver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows one row per recorded update in a virtual table, with a timestamp column plus one column
 * per selected expression.
 */
public class GlobalsDumpDetailPane extends AbstractDetailPane {

	private static final String NOTHING_TO_SAVE = Messages.GlobalsDumpDetailPane_0;

	private static final String TIMESTAMP = Messages.GlobalsDumpDetailPane_1;

	// TODO - this should really be a cyclic buffer?
	/*
	 * Stores the values in the table. The side effect is that the items are
	 * stored in the order in which they were added. If multiple variables are
	 * added to the table at different times we may end up with
	 * {'bar','bar','bar','bar','foo',null,null}.
	 */
	private List<LiveVariableItem> input = new ArrayList<LiveVariableItem>();

	private ArrayList<String> columnHeaders;

	private Map<String, TableViewerColumn> tableColumns = new HashMap<String, TableViewerColumn>();

	/*
	 * Maximum number of rows in the table.
	 */
	private static final int MAX_ROWS = 10000;

	public static final String ID = "com.ralvelor.mcuxpresso.ide.globalvariables.details.dump"; //$NON-NLS-1$

	public static final String NAME = Messages.GlobalsDumpDetailPane_3;

	public static final String DESCRIPTION = Messages.GlobalsDumpDetailPane_4;

	private Composite composite;

	private TableColumnLayout layout;

	private TableViewer viewer;

	@Override
	public Control createControl(final Composite parent) {

		composite = super.createSection(parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		layout = new TableColumnLayout();
		composite.setLayout(layout);

		// SWT.VIRTUAL with a lazy content provider means rows are only built when they become
		// visible, which keeps a 10000-row table cheap.
		viewer = new TableViewer(composite, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setUseHashlookup(true);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		/*
		 * When a row is selected again, it is deselected half a second later.
		 */
		table.addListener(SWT.Selection, new Listener() {

			private TableItem lastSelectedTI = null; // Keeps note of the last selected item

			public void handleEvent(final Event e) {
				final TableItem currentlySelectedTI = (TableItem) e.item;
				final int indexOfCurrentSel = table.indexOf(currentlySelectedTI);

				// Selecting the same row twice schedules a deselect. The row index is captured at
				// selection time, so the timer clears that index even if rows shift in the
				// meantime.
				if (currentlySelectedTI == lastSelectedTI) { // Ensures that the processing is carried when there is a
																// re-selection in the table
					e.display.timerExec(500, new Runnable() {

						public void run() {
							table.deselect(indexOfCurrentSel); // Deselect the highlighted row after 0.5 seconds
						}
					});

				} else {
					lastSelectedTI = currentlySelectedTI;
				}

			}
		});

		viewer.setContentProvider(new ILazyContentProvider() {
			public void updateElement(final int index) {
				// After disposeData clears the input, the table may still ask for rows, so an
				// empty list yields no replacement.
				if (input.size() > 0) {
					viewer.replace(input.get(index), index);
				}
			}
		});
		viewer.setInput(input);

		return viewer.getTable();

	}

	private void addColumn(final String name) {

		// The header list is rebuilt from the viewer's column properties on every add, so its
		// order follows column creation order.
		columnHeaders = new ArrayList<String>();

		final String[] columnProperties = (String[]) viewer.getColumnProperties();

		if (columnProperties != null) {
			columnHeaders.addAll(Arrays.asList(columnProperties));
		}

		columnHeaders.add(name);

		TableViewerColumn tvc = new TableViewerColumn(viewer, SWT.NONE);
		tvc.setLabelProvider(new CellLabelProvider() {
			@Override
			public void update(final ViewerCell cell) {

				// The index is looked up on every cell update because the header list is replaced
				// whenever a column is added. Index 0 is the timestamp column because display adds
				// it before any expression column.
				final int columnIndex = columnHeaders.indexOf(name);
				String text = null;
				final LiveVariableItem item = (LiveVariableItem) cell.getElement();
				if (columnIndex == 0) {
					text = Long.toString(item.getTimestamp());
				}

				else {
					// text stays null if the variable can not be found
					final Set<String> keys = item.getValues().keySet();
					final Iterator<String> it = keys.iterator();
					String key;
					while (it.hasNext()) {
						key = it.next();
						// If no value key matches this column's header, text stays null and the
						// cell is left empty.
						if (key != null && key.equals(columnHeaders.get(columnIndex))) {
							text = item.getValues().get(key);
							break;
						}
					}

				}

				// A reused item must not keep the text of the row it showed before.
				cell.setText(text != null ? text : ""); //$NON-NLS-1$

			}
		});
		final TableColumn tc = tvc.getColumn();
		tc.setText(name);
		tc.setResizable(true);
		// Every column gets the same weight of 50, a minimum width of 50 pixels and is resizable,
		// so the columns share the width evenly.
		layout.setColumnData(tc, new ColumnWeightData(50, 50, true));
		tableColumns.put(name, tvc);

		viewer.setColumnProperties(columnHeaders.toArray(new String[columnHeaders.size()]));

		// This forces the TableColumnLayout to recompute widths so the new column gets its share.
		composite.layout(true, true);

	}

	@Override
	public void dispose() {
		super.dispose();

		if (composite != null) {
			composite.dispose();
		}
		disposeData();

	}

	private void disposeData() {
		input.clear();
		tableColumns.clear();

		if (columnHeaders != null) {
			columnHeaders.clear();
		}
		// The table's rows and columns go as well, unless the composite is gone already.
		if (viewer != null && !viewer.getTable().isDisposed()) {
			viewer.getTable().setItemCount(0);
			for (TableColumn column : viewer.getTable().getColumns()) {
				column.dispose();
			}
			viewer.setColumnProperties(new String[0]);
		}
	}

	@Override
	public void display(final IStructuredSelection selection) {
		// Once the launch has terminated, the rows and columns are cleared, so that the next
		// session starts from an empty table.
		if (isLaunchTerminated()) {
			disposeData();
			return;
		}
		if (selection.isEmpty()) {
			return;
		}
		// Redraw stays off while columns are added and removed. Every path after this must reach
		// setRedraw(true) below.
		composite.setRedraw(false);
		/*
		 * Always add a timestamp column, there is none for the global variables view.
		 */
		if (!selection.isEmpty() && !tableColumns.containsKey(TIMESTAMP)) {

			addColumn(TIMESTAMP);
		}

		Iterator itData = selection.iterator();
		Object item;

		while (itData.hasNext()) {
			item = itData.next();
			if (item instanceof VariableVMNode.VariableExpressionVMC) {
				final VariableVMNode.VariableExpressionVMC exp = (VariableVMNode.VariableExpressionVMC) item;
				if (!tableColumns.containsKey(exp.getExpression())) {

					addColumn(exp.getExpression());

				}
			}

		}

		// One row per display, holding the values of all the selected variables.
		update(selection);

		// remove unselected columns
		final Set<String> keys = tableColumns.keySet();
		final Iterator<String> it = keys.iterator();
		TableViewerColumn column;
		// Keys are collected first and removed after the loop, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		Set<String> toRemove = new HashSet<String>();
		while (it.hasNext()) {
			String key = it.next();
			column = tableColumns.get(key);

			if (column == null) {
				continue;
			}
			if (!column.getColumn().isDisposed() && !hasColumn(selection, key)) {
				// The timestamp column is never removed, even though no selected expression
				// matches it.
				if (!TIMESTAMP.equals(key)) {

					column.getColumn().dispose();
					toRemove.add(key);
				}

			}
		}
		for (String key : toRemove) {
			tableColumns.remove(key);
		}
		composite.setRedraw(true);
	}

	/*
	 * Returns true if the selection contains an object with the corresponding expression.
	 */
	private boolean hasColumn(IStructuredSelection selection, String key) {
		Iterator itData = selection.iterator();
		Object item;

		while (itData.hasNext()) {
			item = itData.next();
			if (item instanceof VariableVMNode.VariableExpressionVMC) {
				final VariableVMNode.VariableExpressionVMC exp = (VariableVMNode.VariableExpressionVMC) item;
				if (key.equals(exp.getExpression())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean setFocus() {
		return viewer.getTable().setFocus();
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

	@Override
	public void update(final LiveVariableItem values) {
		/*
		 * If we have reached the maximum number of logs, remove the oldest element.
		 */
		if (input.size() == MAX_ROWS) {
			input.remove(0);
		}

		// nothing is stored or shown if there is no table or there are no columns
		if (viewer == null || viewer.getTable().isDisposed() || tableColumns.isEmpty()) {
			return;
		}

		input.add(values);

		if (!pause) {
			// Rows are still recorded while paused, and only the visible item count stops growing.
			// The table is touched only on the UI thread through asyncExec.
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					viewer.getTable().setItemCount(input.size());
					Table table = viewer.getTable();
					// Once the buffer is full, every row has shifted up by one while the count
					// stays the same, so the rows already shown are asked for again.
					if (input.size() == MAX_ROWS) {
						table.clearAll();
					}
					// Auto-scrolling to the newest row happens only when nothing is selected, so
					// selecting a row stops the scrolling.
					if (table.getSelectionCount() == 0) {
						viewer.getTable().showItem(viewer.getTable().getItem(viewer.getTable().getItemCount() - 1));
					}
				}
			});
		}
	}

	private static String getDateString() {
		Calendar now = Calendar.getInstance();
		// The suffix starts with a dash, so an executable named app.axf gives a default file name
		// of "app-" followed by the date and time.
		SimpleDateFormat df = new SimpleDateFormat("-yyyyMMdd-HHmmss"); //$NON-NLS-1$
		return df.format(now.getTime());
	}

	/**
	 * Returns false after posting a status message when there is no debug context or launch, and
	 * the save is then abandoned.
	 */
	private boolean setExeAsName(FileDialog dialog) {
		if (DebugUITools.getDebugContext() == null) {
			Reporter.statusMessage(NOTHING_TO_SAVE, false);
			return false;
		}

		ILaunch launch = DebugUITools.getDebugContext().getAdapter(ILaunch.class);

		if (launch == null) {
			Reporter.statusMessage(NOTHING_TO_SAVE, false);
			return false;
		}

		String programName = CRTDebugUtils.getProgramName(launch);
		IPath path = new Path(programName);
		dialog.setFilterPath(path.removeLastSegments(1).toOSString());
		dialog.setFileName(path.removeFileExtension().lastSegment() + getDateString());
		return true;
	}

	@Override
	public void doSave() {
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
		dialog.setText(Messages.GlobalsDumpDetailPane_6);

		// This only filters the dialog listing. The code does not append a .tsv extension to the
		// chosen name.
		dialog.setFilterExtensions(new String[] { "*.tsv" }); //$NON-NLS-1$

		if (!setExeAsName(dialog)) {
			return;
		}

		String filename = dialog.open();
		if (filename == null) {
			return;
		}

		StructuredViewSaver dump = new StructuredViewSaver(viewer);
		if (!dump.dump(filename, true, 1)) {
			Reporter.reportError(Messages.GlobalsDumpDetailPane_8,
					Messages.GlobalsDumpDetailPane_9);
		}

	}

}
