package com.ralvelor.lpcxpresso.debug.ui.views;

import com.ralvelor.lpcxpresso.debug.ui.Activator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the Global Variables view's detail panes. It gives each pane a section with a tool bar
 * (pause, save and the pane's own actions), knows the view's current launch, and turns a selection
 * into one time-stamped update of the selected variables' values.
 */
public abstract class AbstractDetailPane implements IDetailPane, IDetailPaneSaver {

	protected IWorkbenchPartSite partSite;

	/** While set, the pane keeps recording updates but stops showing them. */
	protected boolean pause = false;

	private Composite section;

	private ToolBarManager toolBarManager;

	public void init(IWorkbenchPartSite partSite) {
		this.partSite = partSite;
	}

	/**
	 * Creates the tool bar and, below it, the composite returned for the pane's content.
	 */
	protected Composite createSection(Composite parent) {
		section = new Composite(parent, SWT.NONE);
		section.setLayout(new GridLayout(1, false));
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		toolBarManager = new ToolBarManager(SWT.FLAT);
		addActions(toolBarManager);
		toolBarManager.createControl(section);
		return new Composite(section, SWT.NONE);
	}

	protected void addActions(ToolBarManager toolBarManager) {
		Action pauseAction = new Action(Messages.GlobalVariablesDumpView_0, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				pause = isChecked();
			}
		};
		pauseAction.setImageDescriptor(Activator.getDefault().getImageDescriptor(Activator.IMG_PAUSE));
		pauseAction.setToolTipText(Messages.GlobalVariablesDumpView_0);
		toolBarManager.add(pauseAction);

		Action saveAction = new Action(Messages.GlobalVariablesDumpView_1, IAction.AS_PUSH_BUTTON) {
			@Override
			public void run() {
				doSave();
			}
		};
		saveAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
		saveAction.setToolTipText(Messages.GlobalVariablesDumpView_1);
		toolBarManager.add(saveAction);
	}

	/**
	 * The view's current launch, or null when it has none.
	 */
	protected ILaunch getCurrentLaunch() {
		if (partSite != null && partSite.getPart() instanceof AbstractGlobalVariablesView) {
			return ((AbstractGlobalVariablesView) partSite.getPart()).getCurrentLauncher();
		}
		return null;
	}

	/**
	 * True when there is no current launch or it has terminated.
	 */
	protected boolean isLaunchTerminated() {
		ILaunch launch = getCurrentLaunch();
		return launch == null || launch.isTerminated();
	}

	/**
	 * Reads the current value of each selected variable from the session and hands them, with the
	 * time stamp, to update(LiveVariableItem).
	 */
	protected void update(IStructuredSelection selection) {
		IExpressions expressions = null;
		ILaunch launch = getCurrentLaunch();
		if (launch instanceof GdbLaunch) {
			DsfServicesTracker tracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), ((GdbLaunch) launch).getSession().getId());
			expressions = tracker.getService(IExpressions.class);
			tracker.dispose();
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Object element : selection.toList()) {
			if (element instanceof VariableVMNode.VariableExpressionVMC) {
				String expression = ((VariableVMNode.VariableExpressionVMC) element).getExpression();
				values.put(expression, expressions == null ? null : expressions.getExpressionValue(expression));
			}
		}
		update(new LiveVariableItem(System.currentTimeMillis(), values));
	}

	protected abstract void update(LiveVariableItem values);

	public void dispose() {
		if (toolBarManager != null) {
			toolBarManager.dispose();
		}
		if (section != null) {
			section.dispose();
		}
	}
}
