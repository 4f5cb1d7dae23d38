package com.ralvelor.lpcxpresso.debug.ui.views;

import com.crt.config.database.TargetConfig;
import com.crt.config.database.TargetConfigDatabase;
import com.crt.debugcommon.emulator.NXPLaunchConfigUtils;
import com.crt.utils.general.Reporter;
import com.crt.utils.general.SymbolWrapper;
import com.ralvelor.lpcxpresso.debug.ui.actions.AddGlobalsAction;
import com.ralvelor.lpcxpresso.debug.ui.actions.GenericAction;
import com.ralvelor.lpcxpresso.debug.ui.actions.RemoveVariables;
import com.ralvelor.lpcxpresso.debug.ui.actions.UpdaterAction;
import com.ralvelor.lpcxpresso.debug.ui.providers.NXPGlobalVariablesVMProvider;
import com.ralvelor.lpcxpresso.debug.ui.providers.NXPWatchExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.VMHandlerUtils;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Implementation of global variables view.
 */
@SuppressWarnings("restriction")
public abstract class AbstractGlobalVariablesView extends VariablesView implements ILaunchesListener2, ISelectionChangedListener {
    /**
     * Property key for global variables spinner control contribution.
     */
    private static final String GLOBALS_SPINNER_ID = "globals.spinner"; //$NON-NLS-1$

    /**
     * Memento save value for delay value.
     */
    private static final String MEMENTO_DELAY = "globals.memento.delay"; //$NON-NLS-1$

    /**
     * Qualified name used to store filter symbols list.
     */
    private QualifiedName PROPERTY_GLOBALS_FILTER;

    /**
     * Qualified name used to store added symbols list.
     */
    private QualifiedName PROPERTY_GLOBALS_ADDED;

    /**
     * Presentation context id of this view.
     */
    public static final String CONTEXT_ID = "NXPGlobalVariablesView"; //$NON-NLS-1$

    /**
     * Default spin value.
     */
    private final static int SPINNER_DEFAULT = 1000;

    /**
     * Maximum spin value.
     */
    private static final int SPINNER_MAXIMUM = 10000;

    /**
     * Smallest increment value.
     */
    private final static int SPINNER_INCREMENT = 100;

    /**
     * Minimum value for spinner.
     */
    private final static int SPINNER_MINIMUM = 200;

    /**
     * Default behavior for running state.
     */
    private final static boolean DEFAULT_RUNNING = true;

    /**
     * Running state of global variables view.
     */
    private boolean running = DEFAULT_RUNNING;

    /**
     * Delay between global variable updates in ms.
     */
    private int delay = SPINNER_DEFAULT;

    /**
     * Used to allow enabling / disabling of spinner control.
     */
    private Spinner spinnerWidget;

    /**
     * Used to identify a spinner location in global variables view panel.
     */
    private final ContributionItem spinner = new ContributionItem(GLOBALS_SPINNER_ID) {
        /*
         * (non-Javadoc)
         * @see
         * org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Coolbar, int)
         */
        @SuppressWarnings("unused")
        @Override
        public void fill(CoolBar parent,  int index)
        {

            super.fill(parent, index);
            Spinner spinner = new Spinner(parent,  SWT.NONE);
            spinner.setLayoutData(new GridData());
        }

        /*
         * (non-Javadoc)
         * @see
         * org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.ToolBar,int)
         */
        @Override
        public void fill(ToolBar parent,  int index)
        {
            // The spinner sits in a separator ToolItem 60 pixels wide and starts disabled.
            ToolItem item = new ToolItem(parent,  SWT.SEPARATOR);
            spinnerWidget = new Spinner(parent,  SWT.NONE);
            spinnerWidget.setLayoutData(new GridData());
            spinnerWidget.setToolTipText(Messages.NXPGlobalVariablesView_3);
            spinnerWidget.setMinimum(SPINNER_MINIMUM);
            spinnerWidget.setMaximum(SPINNER_MAXIMUM);
            spinnerWidget.setIncrement(SPINNER_INCREMENT);
            spinnerWidget.setSelection(delay);

            // add spinner listener
            spinnerWidget.addSelectionListener(new SelectionAdapter()
                {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // Values below the minimum are raised to 200 before being used as the update
                    // delay.
                    if (spinnerWidget.getSelection() < SPINNER_MINIMUM) {
                        spinnerWidget.setSelection(SPINNER_MINIMUM);
                    }
                    // The updater uses this value for its next sleep.
                    delay = spinnerWidget.getSelection();
                    super.widgetSelected(e);
                }
            });
            spinnerWidget.setEnabled(false);
            item.setWidth(60);
            item.setControl(spinnerWidget);
        }

    };

    /**
     * The cellEditorActivated helps to understand when the cell editor is activated.
     */
    private boolean cellEditorActivated;

    /**
     * Action to enable/disable update of the global variables.
     */
    private GenericAction enableUpdateAction;

    /**
     * Action used to add global variables from the search pattern.
     */
    private GenericAction addGlobalsAction;

    /**
     * Action used to remove the selected variables.
     */
    protected GenericAction removeVariablesAction;

    /**
     * The globalsMap map contains the added global symbols for each launch.
     */
    private Map<ILaunch, List<SymbolWrapper>> globalsMap = Collections.synchronizedMap(new HashMap<ILaunch, List<SymbolWrapper>>());

    /**
     * The updater object updates the expressions which are added in the global variable view.
     */
    private final Runnable updater = new Runnable()
    {
        // Polling loop for the updater thread. It exits when running becomes false, when a newer
        // updater thread has replaced it, or when the current launch has terminated while the
        // target is not suspended or stepping. An interrupt is logged and the loop continues.
        public void run()
        {
            while (true) {
                if (!running || updaterThread != Thread.currentThread()) {
                    break;
                }

                NXPGlobalVariablesVMProvider provider = getProvider();
                ILaunch launch = getCurrentLauncher();

                try {
                    // While the target is suspended or stepping, the loop idles in 10 ms steps
                    // without refreshing, so periodic refresh happens only while the target runs.
                    // The terminated check below is also skipped in this state.
                    if (cachedStateStepping) {
                        Thread.sleep(10);
                    } else {
                        // The loop also idles while no provider or launch is known, while a cell
                        // editor is open, or while the provider is still busy with the previous
                        // update. This keeps a refresh from running into an edit or an unfinished
                        // update.
                        if (provider == null || launch == null || isEditing() || provider.isUpdating()) {
                            Thread.sleep(10);
                        } else {
                            refresh();
                            // delay is read again on each pass, so a spinner change takes effect
                            // only after the current sleep ends. For example, going from 1000 to
                            // 200 ms can still wait 1000 ms once.
                            Thread.sleep(delay);
                        }

                        if (launch != null) {
                            if (launch.isTerminated()) {
                                enableUpdate(false);
                                clearPending();
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Reporter.log(e);
                }
            }
        }
    };

    /**
     * The current context launch.
     */
    private ILaunch currentLauncher;

    /**
     * The cachedStateStepping is true while the target is suspended or stepping in the active context.
     */
    private boolean cachedStateStepping = false;

    /**
     * The runningOldState variable keeps the running state saved on context activation.
     */
    private boolean runningOldState = true;

    /**
     * The updaterThread object.
     */
    private Thread updaterThread;

    /**
     * The oldViewerSelection saves the selection before the context activation.
     */
    private ISelection oldViewerSelection;

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IViewPart#init(org.eclipse.ui.IViewSite,
     * org.eclipse.ui.IMemento)
     */
    @Override
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);

        if (memento != null) {
            Integer value = memento.getInteger(MEMENTO_DELAY);
            if (value != null) {
                // A stored delay below 200 ms is raised to 200; no upper bound is applied here.
                delay = value < SPINNER_MINIMUM ? SPINNER_MINIMUM : value;
            }
        }

        String secondaryId = getViewSite().getSecondaryId();
        // The secondary id is appended so that several instances of this view keep separate
        // persisted lists. For example, secondary id "2" gives "globals.persisted.added.2"; with
        // no secondary id the plain name is used.
        secondaryId = secondaryId == null ? "" : "." + secondaryId;
        PROPERTY_GLOBALS_FILTER = new QualifiedName(site.getId() + CONTEXT_ID, "globals.persisted.filter" + secondaryId);
        PROPERTY_GLOBALS_ADDED = new QualifiedName(site.getId() + CONTEXT_ID, "globals.persisted.added" + secondaryId);
        // The listener is registered here and removed in dispose, so launch events reach this view
        // only while it exists.
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
    }

    /**
     * Get the model provider for the expressions view.
     *
     * @return The provider (or null).
     */
    protected NXPGlobalVariablesVMProvider getProvider() {
        NXPGlobalVariablesVMProvider provider = (NXPGlobalVariablesVMProvider) VMHandlerUtils.getVMProviderForPart(getWorkbenchPartSite().getPart());

        if (provider != null) {
            // The provider is told about this view on every lookup.
            provider.setPart(this);
        }

        return provider;
    }

    /**
     * Get expression manager for this view
     *
     * @return expression manager or null
     */
    public IExpressionManager getExpressionManager() {
        NXPGlobalVariablesVMProvider provider = getProvider();

        if (provider != null) {
            return provider.getExpressionManager();
        }

        return null;
    }

    /**
     * Create extra actions for the global variables view
     */
    @SuppressWarnings("restriction")
    @Override
    protected void createActions() {
        // Superclass actions are created only for a TreeModelViewer, while this view's own actions
        // are created in every case. The save, dirty and visibility overrides below use the same
        // guard.
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.createActions();
        }

        // toggle enable auto update
        enableUpdateAction = new UpdaterAction(this);
        addGlobalsAction = new AddGlobalsAction(this);
        removeVariablesAction = new RemoveVariables(this);
    }

    /**
     * Loads globals in view to @{link symbols} list.
     *
     * @param symbols
     * @param launch
     * @param property
     * @return loaded symbols
     */
    private List<SymbolWrapper> loadSymbols(List<SymbolWrapper> symbols, ILaunch launch, QualifiedName property) {
        // Only symbols whose name is in the stored list are kept, in the order of symbols rather
        // than the stored order.
        List<SymbolWrapper> loaded = new ArrayList<SymbolWrapper>();
        try {
            String[] filter = loadStoredData(CDebugUtils.getCProject(launch.getLaunchConfiguration()).getProject(), property);
            for (SymbolWrapper symbol : symbols) {
                if (checkStored(symbol.getName(), filter)) {
                    loaded.add(symbol);
                }
            }
        } catch (CoreException e) {
            Reporter.log(e);
        }

        return loaded;
    }

    /**
     * Saves filtered loaded global symbols
     *
     * @param project
     * @param symbols
     * @param property
     */
    @SuppressWarnings("static-method")
    public void saveSymbols(IProject project, String[] symbols, QualifiedName property) {
        // Each name is followed by ';', so {"a","b"} is stored as "a;b;". A name containing ';'
        // would be read back as two names.
        StringBuffer sb = new StringBuffer();
        for (String r : symbols) {
            sb.append(r + ";");
        }
        try {
            project.setPersistentProperty(property, sb.toString());
        } catch (CoreException e) {
            Reporter.log(e);
        }
    }

    /**
     * Loads data stored for specified qualified name
     *
     * @param project
     * @param qname
     * @return stored tokens
     */
    private String[] loadStoredData(IProject project, QualifiedName qname) {
        try {
            String property = project.getPersistentProperty(qname);
            if (property != null) {
                // String.split drops trailing empty strings, so "a;b;" reads back as {"a","b"}.
                return property.split(";");
            }
        } catch (CoreException e) {
            Reporter.log(e);
        }
        // This is also returned when nothing is stored, in which case no symbol matches.
        return new String[0];
    }

    /**
     * Check symbol name to available symbols in "names" array of strings
     *
     * @param symbol
     * @param names
     * @return true if the symbol is stored
     */
    private boolean checkStored(String symbol, String[] names) {
        for (String n : names) {
            // The comparison is exact and case-sensitive.
            if (n.equals(symbol)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables of updates
     *
     * @param b
     */
    public void enableUpdate(boolean b) {
        // Stopping is cooperative: the thread sees running as false at its next loop check, which
        // can be up to delay ms later. Dropping the reference lets a later enable start a new
        // thread.
        if (running && !b) {
            running = false;
            updaterThread = null;
        } else if (!running && b) {
            running = true;
            updaterThread = new Thread(updater);
            updaterThread.start();
        } else if (running && b) {
            running = true;
            if (updaterThread == null) {
                updaterThread = new Thread(updater);
                updaterThread.start();
            }
        }
    }

    /**
     * Activate debugger's execution context
     *
     * @param selection
     * @param launch
     */
    private void activateContext(ISelection selection, ILaunch launch) {
        try {
            if (isTargetAvailable(selection, launch)) {
                // Marks the context as suspended or stepping so the updater idles. running is kept
                // in runningOldState and is restored from it once the target runs again.
                cachedStateStepping = true;
                List<SymbolWrapper> globals = globalsMap.get(launch);
                updateContent(globals, false, launch);

                // try to backup "running" for later
                runningOldState = running;

                // enable update
                enableUpdate(true);
                setPending();
                IProject project = CDebugUtils.getCProject(launch.getLaunchConfiguration()).getProject();
                TargetConfig tc = TargetConfigDatabase.getDefault().findTargetConfig(project.getName());
                NXPLaunchConfigUtils.doAnalytics("action.global.vars", null, tc, launch.getLaunchConfiguration(), launch, new String[0]);
            } else {
                // The target is running again, so the update state saved when it stopped is
                // restored.
                cachedStateStepping = false;
                enableUpdate(runningOldState);
                setPending();
            }
        } catch (CoreException e) {
            Reporter.log(e);
        }
    }

    /**
     * Clear expressions pending flag
     */
    private void clearPending() {
        if (getExpressionManager() == null || getExpressionManager().getExpressions() == null) {
            return;
        }
        // On termination, expressions are taken out of the pending, update and enabled states.
        for (IExpression e : getExpressionManager().getExpressions()) {
            if (e instanceof NXPWatchExpression) {
                ((NXPWatchExpression) e).setUpdatePending(false);
                ((NXPWatchExpression) e).setEnableUpdate(false);
                ((NXPWatchExpression) e).setEnabled(false);
            }
        }
    }

    /**
     * Pending all expressions in expression view
     */
    private void setPending() {
        if (getExpressionManager() == null || getExpressionManager().getExpressions() == null) {
            return;
        }
        for (IExpression e : getExpressionManager().getExpressions()) {
            // Each watch expression is marked as awaiting an update; other expression types are
            // left unchanged.
            if (e instanceof NXPWatchExpression) {
                ((NXPWatchExpression) e).setUpdatePending(true);
            }
        }
    }

    /**
     * Check if expressions context is available
     *
     * @param selection
     * @param launch
     * @return true if the execution context is suspended or stepping
     */
    public boolean isTargetAvailable(ISelection selection, ILaunch launch) {
        // Only the first selected element is examined. The result is true when its execution
        // context is suspended or stepping.
        if ((selection instanceof IStructuredSelection)) {
            Object first = ((IStructuredSelection) selection).getFirstElement();
            if (first instanceof IDMVMContext) {
                IRunControl.IExecutionDMContext execDmc = DMContexts.getAncestorOfType(((IDMVMContext) first).getDMContext(),
                        IRunControl.IExecutionDMContext.class);
                // launch must be a GdbLaunch; any other launch type throws ClassCastException
                // here.
                DsfSession session = ((GdbLaunch) launch).getSession();
                DsfServicesTracker tracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), session.getId());
                IRunControl runControlService = tracker.getService(IRunControl.class);
                if (runControlService != null) {
                    if (runControlService.isSuspended(execDmc) || runControlService.isStepping(execDmc)) {
                        tracker.dispose();
                        return true;
                    }
                }
                // The tracker is disposed on every path through this branch, also when the run
                // control service is missing.
                tracker.dispose();
            }
        }
        return false;
    }

    @Override
    protected void configureToolBar(IToolBarManager tbm) {
        // resetActions uses the actions built in createActions, so that must have run first. This
        // view's items are added ahead of the superclass items.
        resetActions();

        tbm.add(addGlobalsAction);
        tbm.add(removeVariablesAction);
        tbm.add(new Separator());
        tbm.add(enableUpdateAction);
        tbm.add(spinner);

        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.configureToolBar(tbm);
        }
    }

    /**
     * Resets actions state
     */
    private void resetActions() {
        spinner.setVisible(true);
        // The toolbar starts with the toggle disabled and the spinner disabled until updateActions
        // enables them for a running non-stop target.
        enableUpdateAction.setEnabled(false);
        addGlobalsAction.setEnabled(true);
        updateActionsCheckState();

        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                if (!spinnerWidget.isDisposed()) {
                    spinnerWidget.setEnabled(false);
                }
            }
        });
    }

    /**
     * Updates actions checked state
     */
    private void updateActionsCheckState() {
        // The checked state is set to mirror running, and the action's enabled state is kept as it
        // was.
        boolean enabled = enableUpdateAction.isEnabled();
        enableUpdateAction.setEnabled(false);
        enableUpdateAction.setChecked(running);
        enableUpdateAction.setEnabled(enabled);
    }

    @Override
    protected void contextActivated(ISelection selection) {
        ILaunch launch = null;
        if (!this.isAvailable() || !this.isVisible()) {
            // Do not spawn threads if this view is not visible
            return;
        }
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (obj instanceof IAdaptable) {
                IAdaptable adaptable = (IAdaptable) obj;
                launch = adaptable.getAdapter(ILaunch.class);
                currentLauncher = launch;
            }
        }

        // Globals are loaded before activateContext, which reads this launch's list from
        // globalsMap.
        if (launch != null) {
            // load globals data
            load(new ILaunch[] { launch }, false);

            // remember current selection
            oldViewerSelection = getSelectionProvider().getSelection();

            // activate context
            activateContext(selection, launch);
            if (getVariablesViewer() != null) {
                // This reads as (non-empty selection) or (no expression manager). Only a null or
                // empty selection with a manager present falls back to the manager as input. In
                // the first case selection must be an ITreeSelection.
                if (selection != null && !selection.isEmpty() || getExpressionManager() == null) {
                    super.contextActivated(getThreadSelection((ITreeSelection) selection));
                } else {
                    super.contextActivated(new StructuredSelection(getExpressionManager()));
                }
            }

            // The selection saved before the input change is put back, so switching context keeps
            // what was selected in this view.
            if (oldViewerSelection != null) {
                getSelectionProvider().setSelection(oldViewerSelection);
            }

            updateActions(selection, launch);
        }
    }

    /**
     * Obtain actual thread selection to activate context.
     *
     * @param selection tree selection
     * @return thread selection, the given selection for short paths, or null
     */
    private ISelection getThreadSelection(ITreeSelection selection) {
        // The result comes from the first IDMVMContext element that has a tree path. A path of
        // more than 3 segments is cut to its segment at index 2; for example, a 5-segment path
        // yields a selection of its third segment. Shorter paths return the whole selection, and
        // with no such element the result is null.
        for (Iterator<?> it = selection.iterator(); it.hasNext();) {
            Object next = it.next();
            if (next instanceof IDMVMContext) {
                TreePath[] treePaths = selection.getPathsFor(next);
                if (treePaths.length == 0) {
                    continue;
                }
                TreePath treePath = treePaths[0];
                if (treePath.getSegmentCount() > 3) {
                    return new StructuredSelection(treePath.getSegment(2));
                } else {
                    return selection;
                }
            }
        }
        return null;
    }

    /**
     * Get variables viewer.
     *
     * @return variables viewer or null
     */
    @Override
    protected TreeModelViewer getVariablesViewer() {
        if ((getViewer()) != null && (getViewer() instanceof TreeModelViewer)) {
            return super.getVariablesViewer();
        }

        return null;
    }

    /**
     * Updates the actions.
     *
     * @param selection
     * @param launch
     */
    public void updateActions(ISelection selection, ILaunch launch) {
        // The update toggle and the spinner are enabled only in non-stop mode while the target is
        // running. With all-stop mode, a suspended target or a terminated launch they stay disabled.
        final boolean isNonStop = LaunchUtils.getIsNonStopMode(launch.getLaunchConfiguration()) && !launch.isTerminated();
        final boolean isTargetAvailable = isTargetAvailable(selection, launch);
        if ((selection != null) && !selection.isEmpty()) {
            enableUpdateAction.setEnabled(isNonStop && !isTargetAvailable);

            // The spinner is a widget, so its state is changed on the display thread.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    if ((spinnerWidget != null) && (!spinnerWidget.isDisposed())) {
                        spinnerWidget.setEnabled(isNonStop && !isTargetAvailable);
                    }
                }
            });
        }

        updateActionsCheckState();
    }

    /**
     * Refresh the expressions.
     */
    public void refresh() {
        NXPGlobalVariablesVMProvider provider = getProvider();
        if (provider != null) {
            provider.refresh();
        }
    }

    /**
     * Clears expressions cache
     *
     * @param launch
     */
    public void clearCache(ILaunch launch) {
        try {
            // The expressions service is used on the session executor. A
            // RejectedExecutionException from a shut-down session is ignored, and the cache is
            // left as it is.
            final DsfSession session = ((GdbLaunch) launch).getSession();
            session.getExecutor().execute(new DsfRunnable()
            {
                public void run()
                {
                    DsfServicesTracker tracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), session.getId());
                    IExpressions expressionsService = tracker.getService(IExpressions.class);
                    if (expressionsService instanceof ICachingService) {
                        ((ICachingService) expressionsService).flushCache(null);
                    }
                    tracker.dispose();
                }
            });
        } catch (RejectedExecutionException exc) {
            // Ignore
        }
    }

    /**
     * Checks if with name is already added
     *
     * @param name
     * @return true if an expression with this text exists
     */
    private boolean alreadyAdded(String name) {
        for (IExpression exp : getExpressionManager().getExpressions()) {
            if (exp.getExpressionText().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Falls back to the expression manager as input when the update failed or has no element.
     */
    @Override
    protected void viewerInputUpdateComplete(IViewerInputUpdate update) {
        IStatus status = update.getStatus();
        if ((status != null && !status.isOK()) || update.getElement() == null) {
            setViewerInput(getExpressionManager());
        } else {
            setViewerInput(update.getInputElement());
        }
    }

    @Override
    protected String getPresentationContextId() {
        return CONTEXT_ID;
    }

    /**
     * Returns current launcher
     *
     * @return current launcher
     */
    public ILaunch getCurrentLauncher() {
        return currentLauncher;
    }

    /**
     * Updates global variables content
     *
     * @param globals list of symbols
     * @param all true remove all symbols first
     * @param launch associated debug session
     * @throws CoreException core exception
     */
    public void updateContent(List<SymbolWrapper> globals, boolean all, ILaunch launch) throws CoreException {
        IExpressionManager expManager = getExpressionManager();

        if (expManager == null) {
            return;
        }

        // A null list changes nothing, even when all is true.
        if (globals == null) {
            return;
        }

        // The manager is locked so that removal and addition do not interleave with the
        // termination cleanup, which locks the same object.
        synchronized(expManager) {
            if (all) {
                expManager.removeExpressions(expManager.getExpressions());
            }

            for (SymbolWrapper symbol : globals) {
                // Names already present as expression text are skipped, which also drops
                // duplicates within globals.
                if (alreadyAdded(symbol.getName())) {
                    continue;
                }

                IWatchExpression watchExpression = expManager.newWatchExpression(symbol.getName());
                expManager.addExpression(watchExpression);

                // context has to be set
                watchExpression.setExpressionContext(launch.getDebugTarget());
            }
        }
    }

    /*
     * @see org.eclipse.ui.IPersistable#saveState(org.eclipse.ui.IMemento)
     */
    @Override
    public void saveState(IMemento memento) {
        if (memento != null) {
            memento.putInteger(MEMENTO_DELAY, delay);
        }
        super.saveState(memento);
    }

    /**
     * Save filtered loaded global symbols
     *
     * @param globals list of symbols
     * @param launch associated debug session
     */
    public void saveFilter(List<SymbolWrapper> globals, ILaunch launch) {
        // Names are saved in list order.
        String[] data = new String[globals.size()];
        for (int i = 0; i < globals.size(); i++) {
            data[i] = globals.get(i).getName();
        }

        try {
            IProject project = CDebugUtils.getCProject(launch.getLaunchConfiguration()).getProject();
            saveSymbols(project, data, PROPERTY_GLOBALS_FILTER);
        } catch (CoreException e) {
            Reporter.log(e);
        }
    }

    /**
     * Saves added global symbols
     *
     * @param globals added global symbols
     * @param launch associated debug session
     */
    public void saveAdded(List<SymbolWrapper> globals, ILaunch launch) {
        String[] data = new String[globals.size()];
        for (int i = 0; i < globals.size(); i++) {
            data[i] = globals.get(i).getName();
        }

        try {
            IProject project = CDebugUtils.getCProject(launch.getLaunchConfiguration()).getProject();
            saveSymbols(project, data, PROPERTY_GLOBALS_ADDED);
        } catch (CoreException e) {
            Reporter.log(e);
        }
    }

    /**
     * Gets associated global symbols list for specified session
     *
     * @param launch associated debug session
     * @return symbols list
     */
    public List<SymbolWrapper> getLocalGlobals(ILaunch launch) {
        return globalsMap.get(launch);
    }

    /**
     * Sets global symbols list
     *
     * @param globals symbols list
     * @param launch associated launch
     * @param removeOldLauncher true to remove oldLauncher launcher
     */
    public void setGlobals(List<SymbolWrapper> globals, ILaunch launch, boolean removeOldLauncher) {
        if (removeOldLauncher) {
            globalsMap.remove(launch);
        }
        globalsMap.put(launch, globals);
    }

    /**
     * Check if global update operation is running
     *
     * @return true if global update operation is running
     */
    public boolean isUpdating() {
        // This is true whenever the target is not suspended or stepping in the active context.
        return !cachedStateStepping;
    }

    /**
     * Gets running state
     *
     * @return true if is running
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public void dispose() {
        // The updater loop stops at its next check.
        running = false;
        DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
        super.dispose();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.core.ILaunchesListener2#launchesRemoved(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesRemoved(ILaunch[] launches) {
        launchesTerminated(launches);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.core.ILaunchesListener2#launchesAdded(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesAdded(ILaunch[] launches) {
        load(launches, true);
    }

    /**
     * Loads globals or launchers map
     *
     * @param launches launchers to load
     * @param reload
     */
    private void load(ILaunch[] launches, boolean reload) {
        for (ILaunch launch : launches) {
            try {
                // Launches already in the map keep their list, so reload only affects launches
                // seen for the first time. Symbols are filtered by the stored added list, not the
                // filter list.
                if (!globalsMap.containsKey(launch)) {
                    List<SymbolWrapper> globals = loadSymbols(SymbolWrapper.getGlobals(launch), launch, PROPERTY_GLOBALS_ADDED);
                    setGlobals(globals, launch, reload);
                }
            } catch (CoreException e) {
                Reporter.log(e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.core.ILaunchesListener2#launchesChanged(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesChanged(ILaunch[] launches) {
        // Nothing to do
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.core.ILaunchesListener2#launchesTerminated(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesTerminated(ILaunch[] launches) {
        // Only the current launch is reset; entries for other terminated launches stay in
        // globalsMap.
        for (ILaunch launch : launches) {
            if (launch.equals(currentLauncher)) {
                synchronized(globalsMap) {
                    globalsMap.remove(launch);
                }

                // reset everything
                currentLauncher = null;
                cachedStateStepping = false;
                // The updater loop exits at its next check.
                running = false;

                // remove all expressions
                IExpressionManager expManager = getExpressionManager();
                if (expManager != null) {
                    synchronized(expManager) {
                        for (IExpression exp : expManager.getExpressions()) {
                            // Each expression is disposed before all of them are removed from the
                            // manager.
                            exp.dispose();
                        }
                        expManager.removeExpressions(expManager.getExpressions());
                    }
                }

                // This calls the superclass directly, bypassing this view's contextActivated, so
                // an empty context is set without loading globals or activating a launch.
                super.contextActivated(StructuredSelection.EMPTY);

                // reset actions state to default
                resetActions();
            }
        }
    }

    /**
     * Gets symbol
     * @param launch
     * @param expressionText
     * @return matching symbol or null
     */
    public SymbolWrapper getSymbol(ILaunch launch, String expressionText) {
        if (launch != null) {
            for (SymbolWrapper symbol : getLocalGlobals(launch)) {
                // The first symbol whose name exactly equals the text is returned.
                if (symbol.getName().equals(expressionText)) {
                    return symbol;
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#doSave(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.doSave(monitor);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#doSaveAs()
     */
    @Override
    public void doSaveAs() {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.doSaveAs();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#isDirty()
     */
    @Override
    public boolean isDirty() {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            return super.isDirty();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#isSaveAsAllowed()
     */
    @Override
    public boolean isSaveAsAllowed() {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            return super.isSaveAsAllowed();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#isSaveOnCloseNeeded()
     */
    @Override
    public boolean isSaveOnCloseNeeded() {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            return super.isSaveOnCloseNeeded();
        }
        return false;
    }

    /*
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#becomesHidden()
     */
    @Override
    protected void becomesHidden() {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.becomesHidden();
        }
    }

    /*
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#becomesVisible()
     */
    @Override
    protected void becomesVisible() {
        if (getViewer() != null) {
            super.becomesVisible();
        }
    }

    /*
     * @see org.eclipse.debug.internal.ui.views.variables.VariablesView#partDeactivated(org.eclipse.ui.IWorkbenchPart)
     */
    @Override
    public void partDeactivated(IWorkbenchPart part) {
        if ((getViewer() != null) && (getViewer() instanceof TreeModelViewer)) {
            super.partDeactivated(part);
        }
    }

    /**
     * Checks if cell editor is running
     *
     * @return true is cell editor is running
     */
    protected boolean isEditing() {
        // This is called from the updater thread, so the cell editor state is read on the display
        // thread through syncExec and handed back in the cellEditorActivated field. Only the first
        // cell editor is checked.
        CellEditor[] editors = getVariablesViewer().getCellEditors();

        if ((editors != null) && (editors.length > 0)) {
            final CellEditor editor = editors[0];
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    cellEditorActivated = editor.isActivated();
                }
            });

            if (cellEditorActivated) {
                return true;
            }
        }

        return false;
    }
}
