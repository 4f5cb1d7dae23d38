package com.crt.utils.gui;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Stand-in for the vendor's view saver: writes a table viewer's rows as text. Rows of a virtual
 * table that were never shown are filled by reading them, so every row is written.
 */
public class StructuredViewSaver {
	private final TableViewer viewer;

	public StructuredViewSaver(TableViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Writes the table to the file, the column headers first when header is set. Cells are separated
	 * by tabs when separator is 1, by commas otherwise. Returns false when the file can't be written.
	 */
	public boolean dump(String fileName, boolean header, int separator) {
		String sep = separator == 1 ? "\t" : ","; //$NON-NLS-1$ //$NON-NLS-2$
		Table table = viewer.getTable();
		try (PrintWriter out = new PrintWriter(new FileWriter(fileName))) {
			if (header) {
				StringBuilder line = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					line.append(c == 0 ? "" : sep).append(table.getColumn(c).getText()); //$NON-NLS-1$
				}
				out.println(line);
			}
			for (int r = 0; r < table.getItemCount(); r++) {
				TableItem item = table.getItem(r);
				StringBuilder line = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					line.append(c == 0 ? "" : sep).append(item.getText(c)); //$NON-NLS-1$
				}
				out.println(line);
			}
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}
}
