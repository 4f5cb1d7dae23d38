package com.crt.debugcommon.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionDialog;

import com.crt.utils.general.SymbolWrapper;

/**
 * Stand-in for the vendor's globals dialog: a check list of the symbols, with those already watched
 * by the expression manager checked. Its result is the checked symbols.
 */
public class GlobalViewWidgetFactory {

	public static SelectionDialog createDialog(List<SymbolWrapper> globals, IExpressionManager manager) {
		List<SymbolWrapper> watched = new ArrayList<SymbolWrapper>();
		for (SymbolWrapper symbol : globals) {
			for (IExpression expression : manager == null ? new IExpression[0] : manager.getExpressions()) {
				if (expression.getExpressionText().equals(symbol.getName())) {
					watched.add(symbol);
				}
			}
		}
		SelectionDialog dialog = ListSelectionDialog.of(globals).contentProvider(ArrayContentProvider.getInstance())
				.labelProvider(new LabelProvider()).message("Global variables of the program:") //$NON-NLS-1$
				.preselect(watched.toArray()).create(Display.getDefault().getActiveShell());
		dialog.setTitle("Add globals"); //$NON-NLS-1$
		return dialog;
	}
}
