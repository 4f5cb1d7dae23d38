/*
 * Shared fixture for tests of the globals view. Once per class it compiles a small C file into
 * demo.o inside a workspace project named demo. Before each test it clears the ADDED project
 * property, resets the target values and shows the view. Every widget access goes through ui(),
 * which runs a Callable with syncExec and rethrows any exception as an AssertionError. waitFor
 * polls such checks until the view catches up. After each test every launch is terminated and
 * removed before the view is hidden, so no session carries into the next test.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the tests the way a person works: a workspace project with a compiled program, a session
 * of the stand-in debugger started from its launch configuration, and the view driven through its
 * tool bar and dialog. Tests run off the UI thread and reach the widgets through syncExec.
 */
public abstract class SessionTestCase {
	/**
	 * Key of the project property that openView resets to null before each test; its qualifier
	 * joins the view ID and the context ID.
	 */
	protected static final QualifiedName ADDED = new QualifiedName(GlobalVariablesView.ID + AbstractGlobalVariablesView.CONTEXT_ID,
			"globals.persisted.added");

	protected static IProject project;
	protected static IFile program;
	protected GlobalVariablesView view;

	@BeforeClass
	public static void compileProgram() throws Exception {
		// An existing demo project is reused, so only the source and object files are rewritten on
		// each run.
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("demo");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		File folder = project.getLocation().toFile();
		Files.writeString(new File(folder, "demo.c").toPath(),
				"int counter = 1;\nint led_state;\nfloat temperature = 21.5f;\nint main(void) { return counter; }\n");
		// gcc must be on the PATH. With -c it only compiles, so main needs no linking, and the
		// class fails in setup if the exit code is not zero.
		assertTrue(new ProcessBuilder("gcc", "-c", "demo.c", "-o", "demo.o").directory(folder).start().waitFor() == 0);
		// The files were written with java.nio, outside the workspace API, so without this refresh
		// the workspace would not know demo.o.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		program = project.getFile("demo.o");
	}

	/** Writes the stand-in target's memory. */
	protected static void values(String text) throws Exception {
		// The launch delegate finds this file by swapping the program's extension, so demo.o reads
		// demo.values. Each line has the form name=value.
		Files.writeString(new File(project.getLocation().toFile(), "demo.values").toPath(), text);
	}

	@Before
	public void openView() throws Exception {
		// Setting the property to null removes it, so the view starts a test with no persisted
		// entries.
		project.setPersistentProperty(ADDED, null);
		values("counter=1\nled_state=0\ntemperature=21.5\n");
		view = ui(() -> (GlobalVariablesView) page().showView(GlobalVariablesView.ID));
	}

	@After
	public void endSessions() throws Exception {
		// Each launch is terminated before it is removed. getLaunches returns an array, so
		// removing launches inside the loop does not disturb it.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			launch.terminate();
			DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
		}
		// Waiting for the debug context to clear keeps the next test's view from picking up a
		// session that is ending.
		waitFor("no debug context", () -> DebugUITools.getDebugContext() == null);
		ui(() -> {
			page().hideView(view);
			return null;
		});
	}

	protected static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * syncExec blocks until the UI thread has run the callable. The result and any failure cross
	 * threads through AtomicReferences. A failure becomes an AssertionError with the exception as
	 * its cause, so the test fails with that cause.
	 */
	protected static <T> T ui(Callable<T> callable) {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		return result.get();
	}

	/** Waits up to ten seconds for the condition, checked on the UI thread. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The loop allows 200 tries 50 ms apart, about ten seconds. Each check runs on the UI
		// thread. On timeout the message also lists the view's labels.
		for (int i = 0; i < 200; i++) {
			if (Boolean.TRUE.equals(ui(condition))) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + "; the view shows " + labels());
	}

	/** Debugs the program as a person does from "Debug As", and waits until the view has its launch. */
	protected ILaunch startSession(boolean nonStop) throws Exception {
		ILaunch launch = GdbLaunchDelegate.configurationFor(program, nonStop).launch("debug", null);
		// The view must hold this same launch instance, compared by identity; an equal launch does
		// not count.
		waitFor("the view to take the session", () -> view.getCurrentLauncher() == launch);
		return launch;
	}

	protected static IThread thread(ILaunch launch) throws Exception {
		// Uses the target's first thread. A target with no threads throws an
		// ArrayIndexOutOfBoundsException.
		return launch.getDebugTarget().getThreads()[0];
	}

	/** The labels of the view's variables. */
	protected List<String> labels() {
		return ui(() -> {
			List<String> labels = new ArrayList<String>();
			// Only top-level items are read, so children of expanded variables are left out.
			for (TreeItem item : view.getVariablesViewer().getTree().getItems()) {
				labels.add(item.getText());
			}
			return labels;
		});
	}

	protected IAction toolBarAction(Class<?> type) {
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			// The match uses isInstance, so a subclass of type also matches; the first such item
			// on the tool bar wins.
			if (item instanceof ActionContributionItem && type.isInstance(((ActionContributionItem) item).getAction())) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on the tool bar");
	}

	protected Spinner spinner() {
		return ui(() -> {
			// The search covers the whole widget tree of the view's shell and picks the spinner by
			// its tooltip. It returns null when no spinner has that tooltip.
			for (Spinner spinner : findAll(view.getViewSite().getShell(), Spinner.class)) {
				if (Messages.NXPGlobalVariablesView_3.equals(spinner.getToolTipText())) {
					return spinner;
				}
			}
			return null;
		});
	}

	/** Presses Add globals, checks the named symbols in its dialog and presses OK. */
	protected List<String> addGlobals(String... names) throws Exception {
		IAction add = toolBarAction(com.ralvelor.lpcxpresso.debug.ui.actions.AddGlobalsAction.class);
		// The action opens a modal dialog. Run with syncExec, the test thread would block until
		// the dialog closed, so the run is queued with asyncExec instead.
		Display.getDefault().asyncExec(add::run);
		AtomicReference<Shell> dialog = new AtomicReference<Shell>();
		waitFor("the globals dialog", () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				// A shell counts only while it is visible. If several shells match, the last one
				// found is kept.
				if (shell.isVisible() && "Add globals".equals(shell.getText())) {
					dialog.set(shell);
				}
			}
			return dialog.get() != null;
		});
		return ui(() -> {
			List<String> listed = new ArrayList<String>();
			for (TableItem item : find(dialog.get(), Table.class).getItems()) {
				listed.add(item.getText());
				// Each row is checked only when its name is among names, so rows that were
				// preselected but not named get unchecked.
				item.setChecked(List.of(names).contains(item.getText()));
			}
			Button ok = dialog.get().getDefaultButton();
			// A Selection event is sent straight to the default button, which stands in for
			// pressing OK. The names listed before that are returned.
			ok.notifyListeners(SWT.Selection, null);
			return listed;
		});
	}

	/** Selects the view's variables with the given names. */
	protected void select(String... names) throws Exception {
		waitFor("the selection", () -> {
			List<TreePath> paths = new ArrayList<TreePath>();
			for (TreeItem item : view.getVariablesViewer().getTree().getItems()) {
				// Labels read "name = value", so "counter = 1" yields "counter".
				if (List.of(names).contains(item.getText().split(" = ")[0])) {
					paths.add(new TreePath(new Object[] { item.getData() }));
				}
			}
			view.getVariablesViewer().setSelection(new TreeSelection(paths.toArray(new TreePath[0])));
			// This is retried because items may not exist yet. The names must be distinct and all
			// present, or the sizes never match and waitFor times out.
			return view.getCurrentSelection().size() == names.length;
		});
	}

	protected static <T> T find(Control control, Class<T> type) {
		List<T> found = findAll(control, type);
		// Returns the first match in depth-first pre-order from the given control, or null.
		return found.isEmpty() ? null : found.get(0);
	}

	protected static <T> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control) && !control.isDisposed()) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(findAll(child, type));
			}
		}
		return found;
	}
}
