package com.ralvelor.lpcxpresso.debug.ui.actions;

import com.crt.utils.general.Reporter;
import com.crt.utils.general.SymbolWrapper;
import com.ralvelor.lpcxpresso.debug.ui.Activator;
import com.ralvelor.lpcxpresso.debug.ui.views.AbstractGlobalVariablesView;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;

/**
 * Action to remove variables in the view;
 * The variables currently selected in the view are removed.
 * 
 */
public class RemoveVariables extends GenericAction {
	
	private AbstractGlobalVariablesView view;
	
	public RemoveVariables() {
		super("globals.remove", IAction.AS_PUSH_BUTTON);
		IMAGE_ENABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_REMOVE);
		IMAGE_DISABLED = Activator.getDefault().getImageDescriptor(Activator.IMG_GLOBALS_REMOVE_DIS);
		TOOLTIP_TEXT = Messages.RemoveVariables_0; 
	}
	
	public RemoveVariables(AbstractGlobalVariablesView nxpGlobalVariablesView) {
		this();
		view = nxpGlobalVariablesView;
	}

	public void run() {
		doRemove();
	}
	
	public void runWithEvent(Event event) {
		doRemove();
	}
		
	/**
	 * Remove all the selected variables.
	 */
	private void doRemove() {
		// Every selected element must be IAdaptable, or the cast in the loop throws
		// ClassCastException.
		IStructuredSelection selection = view.getCurrentSelection();
		Iterator it = selection.iterator();
        ILaunch launch = view.getCurrentLauncher();
        while (it.hasNext()) {
        	IAdaptable element = (IAdaptable) it.next();
        	IExpression expression = element.getAdapter(IExpression.class);
        	
        	// Remove expression from view
        	view.getExpressionManager().removeExpression(expression);
        	
        	// Remove symbol from saved globals
        	if(launch != null) {
        		SymbolWrapper symbol = view.getSymbol(launch, expression.getExpressionText());
	        	if (symbol != null) {
	        		// Each match rereads, edits and saves the list, so removing three variables
	        		// saves three times.
	        		removeGlobalSymbol(launch, symbol);
	        	}
        	}
        }
        
        // update the view content with the remaining globals
        List<SymbolWrapper> globals = view.getLocalGlobals(launch);
        try {
			// If this fails, the error is logged and the view is still refreshed.
			view.updateContent(globals, true, launch);
		} catch (CoreException e) {
			Reporter.log(e);
		}
        
        // refresh UI
        view.refresh();
	}
	
	/**
	 * Remove the symbol from the list of symbols
	 * @param launch - current launch session
	 * @param symbol to be removed from the list
	 */
	private void removeGlobalSymbol(ILaunch launch, SymbolWrapper symbol) {
		List<SymbolWrapper> globals = view.getLocalGlobals(launch);
		// Removes the first element equal to symbol. Nothing happens if none is present.
		globals.remove(symbol);
		view.saveAdded(globals, launch);
	}
}
