/*
 * Maps a selection to the ids of this plug-in's two detail panes, and maps each id to a pane, a
 * name and a description. A selection qualifies only when its first element is a variable
 * expression, so the first element alone decides for the whole selection.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode;
import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Offers the Dump and Plot detail panes for selections of the Global Variables view's variables,
 * the Dump pane first.
 */
public class GlobalsDetailPaneFactory implements IDetailPaneFactory {

	public Set<String> getDetailPaneTypes(IStructuredSelection selection) {
		Set<String> types = new LinkedHashSet<String>();
		// A selection led by a variable expression gets both panes, even if later elements are of
		// other kinds; any other selection gets an empty set.
		if (selection.getFirstElement() instanceof VariableVMNode.VariableExpressionVMC) {
			types.add(GlobalsDumpDetailPane.ID);
			types.add(GlobalsPlotDetailPane.ID);
		}
		return types;
	}

	public String getDefaultDetailPane(IStructuredSelection selection) {
		// Null when the selection gets no panes; otherwise the Dump pane.
		return getDetailPaneTypes(selection).isEmpty() ? null : GlobalsDumpDetailPane.ID;
	}

	public IDetailPane createDetailPane(String paneID) {
		if (GlobalsDumpDetailPane.ID.equals(paneID)) {
			return new GlobalsDumpDetailPane();
		}
		// Unknown ids give null.
		return GlobalsPlotDetailPane.ID.equals(paneID) ? new GlobalsPlotDetailPane() : null;
	}

	public String getDetailPaneName(String paneID) {
		// Any id other than the Dump pane's, unknown ones included, gets the Plot pane's name; the
		// description below follows the same rule.
		return GlobalsDumpDetailPane.ID.equals(paneID) ? GlobalsDumpDetailPane.NAME : GlobalsPlotDetailPane.NAME;
	}

	public String getDetailPaneDescription(String paneID) {
		return GlobalsDumpDetailPane.ID.equals(paneID) ? GlobalsDumpDetailPane.DESCRIPTION : GlobalsPlotDetailPane.DESCRIPTION;
	}
}
