/*
 * Hooks into workbench startup to run the three UI test classes inside the live workbench, where
 * they drive real views and sessions.
 */
package com.ralvelor.lpcxpresso.debug.ui;

import com.ralvelor.lpcxpresso.debug.ui.views.DetailPanesTest;
import com.ralvelor.lpcxpresso.debug.ui.views.GlobalVariablesViewTest;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests in the started workbench when -Dglobals.tests is set, prints "N passed, N failed"
 * and closes the workbench.
 */
public class TestRunner implements IStartup {

	public void earlyStartup() {
		// Without the property, a normal start is left alone.
		if (System.getProperty("globals.tests") == null) {
			return;
		}
		// runClasses blocks this startup thread until every test has finished; the tests hand
		// their UI work to the display thread themselves.
		Result result = JUnitCore.runClasses(ActivatorTest.class, GlobalVariablesViewTest.class, DetailPanesTest.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader() + ": " + failure.getTrace());
		}
		// The pass count is the run count minus failures: for example, 12 runs with 2 failures
		// print "10 passed, 2 failed".
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
		// asyncExec queues the close on the UI thread, so the workbench shuts down after the
		// results have been printed.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
