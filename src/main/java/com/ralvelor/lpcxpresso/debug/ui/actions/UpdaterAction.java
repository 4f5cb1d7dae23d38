package com.ralvelor.lpcxpresso.debug.ui.actions;

import com.ralvelor.lpcxpresso.debug.ui.Activator;
import com.ralvelor.lpcxpresso.debug.ui.views.AbstractGlobalVariablesView;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;

/**
 * This Action stops/starts the update live of variables;
 * It basically disable the update, but doesn't remove the context from the view.
 * 
 *
 */
public class UpdaterAction extends GenericAction {
	
	private AbstractGlobalVariablesView view;
	
	public UpdaterAction() {
		// As a check box, JFace toggles the checked state before run, so isChecked already gives
		// the new state.
		super("globals.update", IAction.AS_CHECK_BOX); 
		IMAGE_ENABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_RUN);
		IMAGE_DISABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_RUN_DIS);
		TOOLTIP_TEXT = Messages.UpdaterAction_1; 
	}
	
	public UpdaterAction(AbstractGlobalVariablesView nxpGlobalVariablesView) {
		this();
		view = nxpGlobalVariablesView;
	}

	/**
	 * true resumes live updates and false pauses them. The view content is kept in both cases.
	 */
	public void run() {
		// start/stop update
		view.enableUpdate(isChecked());		
	}
	
	public void runWithEvent(Event event) {
		// start/stop update
		view.enableUpdate(isChecked());
	}
}
