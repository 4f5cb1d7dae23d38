package com.ralvelor.lpcxpresso.debug.ui.views;

import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * The Global Variables view, as registered in plugin.xml. It listens to its own selection, since
 * Remove acts on the selected variables.
 */
public class GlobalVariablesView extends AbstractGlobalVariablesView {
	public static final String ID = "com.ralvelor.lpcxpresso.debug.ui.views.GlobalVariablesView"; //$NON-NLS-1$

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getViewer().addSelectionChangedListener(this);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		removeVariablesAction.setEnabled(!event.getSelection().isEmpty());
	}
}
