/*
 * Toolbar push button that lets the user pick global symbols for the view's current launch and
 * adds them to that view. Both run entry points fetch the launch and call selectGlobals. With no
 * launch, it shows a message box and stops. Otherwise it lists the launch's globals in a selection
 * dialog. On OK, it records the chosen symbols in the view, redisplays them and saves them.
 * Toolbar state is updated afterwards whether the dialog was confirmed or cancelled.
 */
package com.ralvelor.lpcxpresso.debug.ui.actions;

import com.crt.debugcommon.ui.GlobalViewWidgetFactory;
import com.crt.utils.general.Reporter;
import com.crt.utils.general.SymbolWrapper;
import com.ralvelor.lpcxpresso.debug.ui.Activator;
import com.ralvelor.lpcxpresso.debug.ui.views.AbstractGlobalVariablesView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.dialogs.SelectionDialog;

public class AddGlobalsAction extends GenericAction {
	
	private AbstractGlobalVariablesView view;
	
	public AddGlobalsAction() {
		super("globals.add", IAction.AS_PUSH_BUTTON); 
		// Reads icons from the Activator's registry, so the plugin must be started before the
		// action is built.
		IMAGE_ENABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_ADD);
		IMAGE_DISABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_ADD_DIS);
		TOOLTIP_TEXT = Messages.AddGlobalsAction_1; 
	}
	
	public AddGlobalsAction(AbstractGlobalVariablesView nxpGlobalVariablesView) {
		// Chains to the no-argument constructor so the id, images and tooltip are set before the
		// view is stored.
		this();
		view = nxpGlobalVariablesView;
	}
	

	public void run() {		
		ILaunch launch = view.getCurrentLauncher();
		selectGlobals(launch);
	}
	
	public void runWithEvent(Event event) {
		ILaunch launch = view.getCurrentLauncher();
		selectGlobals(launch);
	}
	
	private void selectGlobals(ILaunch launch) {
		if(launch == null) {
			Reporter.showMessageBox(Messages.AddGlobalsAction_2, 
					Messages.AddGlobalsAction_3, 
					4);
			return;
		}
		
		try {
			// Show the dialog
			List<SymbolWrapper> globals = SymbolWrapper.getGlobals(launch);
			SelectionDialog dlg = GlobalViewWidgetFactory.createDialog(globals, view.getExpressionManager());
			int res = dlg.open();
			// Only a confirmed dialog changes the view; on cancel it goes straight to updating the
			// actions.
			if (res == Window.OK) {
				// Fetch the results
				Object[] result = dlg.getResult();
				List<SymbolWrapper> symbols = new ArrayList<SymbolWrapper>();
 
				for (Object element : result) {
					// Aborts with an assertion failure if the dialog returns anything other than
					// SymbolWrapper objects.
					Assert.isTrue(element instanceof SymbolWrapper);
					symbols.add((SymbolWrapper) element);
				}

				// Save them as our current globals
				view.setGlobals(symbols, launch, true); // add to the list of
														// globals
				view.updateContent(symbols, true, launch);
				// Saving happens after the view is updated, so a CoreException from updateContent
				// skips the save.
				view.saveAdded(symbols, launch);
			}
			// Refreshes button states for this launch after every dialog, including cancelled
			// ones.
			view.updateActions(null, launch);
		} catch (CoreException e) {
			// Logged, not rethrown, so a failure leaves the view with whatever steps had finished.
			Reporter.log(e);
		}		
	}
	

}
