/*
 * Drives the Global Variables view end to end. Sessions start in all-stop (false) or non-stop
 * (true) mode, globals are added and removed through the view's own actions, and assertions poll
 * the view's labels, tool-bar actions, spinner and the project's saved property until they match
 * or time out.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvelor.lpcxpresso.debug.ui.actions.AddGlobalsAction;
import com.ralvelor.lpcxpresso.debug.ui.actions.RemoveVariables;
import com.ralvelor.lpcxpresso.debug.ui.actions.UpdaterAction;

import java.util.List;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.XMLMemento;
import org.junit.Test;

public class GlobalVariablesViewTest extends SessionTestCase {

	@Test
	public void toolBarHoldsOwnItemsBesideVariablesViewItems() {
		// The three lookups are the check for the view's own actions; more than five items in all
		// shows that the inherited Variables view items are kept too.
		toolBarAction(AddGlobalsAction.class);
		toolBarAction(RemoveVariables.class);
		toolBarAction(UpdaterAction.class);
		assertTrue(spinner() != null);
		assertTrue(view.getViewSite().getActionBars().getToolBarManager().getItems().length > 5);
	}

	@Test
	public void addListsDataSymbolsShowsChosenWithValuesAndSavesThem() throws Exception {
		startSession(false);
		// The Add dialog offers three data symbols, of which two are chosen.
		assertEquals(List.of("counter", "led_state", "temperature"), addGlobals("counter", "temperature"));
		waitFor("the chosen globals", () -> labels().equals(List.of("counter = 1", "temperature = 21.5")));
		// The saved list is each chosen name followed by a semicolon.
		assertEquals("counter;temperature;", project.getPersistentProperty(ADDED));
	}

	@Test
	public void removeDropsSelectedFromViewAndSavedList() throws Exception {
		startSession(false);
		addGlobals("counter", "led_state", "temperature");
		waitFor("three globals", () -> labels().size() == 3);
		select("counter", "temperature");
		ui(() -> {
			toolBarAction(RemoveVariables.class).run();
			return null;
		});
		// Removing the two selected globals leaves only led_state, both on screen and in the saved
		// property.
		waitFor("one global left", () -> labels().equals(List.of("led_state = 0")));
		assertEquals("led_state;", project.getPersistentProperty(ADDED));
	}

	@Test
	public void newSessionOfSameProjectRestoresSavedGlobals() throws Exception {
		ILaunch first = startSession(false);
		addGlobals("temperature", "led_state");
		waitFor("two globals", () -> labels().size() == 2);
		first.terminate();
		waitFor("the view to empty", () -> labels().isEmpty());
		startSession(false);
		// The second session is never given globals, so these labels come from the property saved
		// by the first; they appear in name order, not in the order added.
		waitFor("the saved globals", () -> labels().equals(List.of("led_state = 0", "temperature = 21.5")));
	}

	@Test
	public void liveUpdateFollowsTargetMemoryUntilToggledOff() throws Exception {
		values("counter=1\n");
		ILaunch launch = startSession(true);
		addGlobals("counter");
		thread(launch).resume();
		IAction toggle = toolBarAction(UpdaterAction.class);
		// In a running non-stop session, the live update starts without any click: the toggle is
		// enabled and checked, and the spinner is enabled.
		waitFor("the toggle and spinner to enable", () -> toggle.isEnabled() && toggle.isChecked() && spinner().isEnabled());
		values("counter=42\n");
		waitFor("the new value", () -> labels().equals(List.of("counter = 42")));
		ui(() -> {
			// Setting the check before run matches a tool-bar click, where the action reads its
			// new checked state.
			toggle.setChecked(false);
			toggle.run();
			return null;
		});
		// The first wait lets any update under way finish; after counter changes to 7, 2.5 s with
		// the label unchanged shows that updates have stopped.
		Thread.sleep(1500);
		values("counter=7\n");
		Thread.sleep(2500);
		assertEquals(List.of("counter = 42"), labels());
	}

	@Test
	public void toggleAndSpinnerStayDisabledInAllStopOrWhileSuspended() throws Exception {
		IAction toggle = toolBarAction(UpdaterAction.class);
		ILaunch allStop = startSession(false);
		thread(allStop).resume();
		// Waits until the view has switched to this launch and the thread runs, then gives the
		// view 500 ms before checking that both controls stay off.
		waitFor("the running thread", () -> view.getCurrentLauncher() == allStop && !thread(allStop).isSuspended());
		Thread.sleep(500);
		assertFalse(ui(() -> toggle.isEnabled() || spinner().isEnabled()));
		allStop.terminate();

		ILaunch nonStop = startSession(true);
		thread(nonStop).resume();
		waitFor("the toggle to enable", () -> toggle.isEnabled());
		thread(nonStop).suspend();
		// In non-stop mode, suspending the thread disables both controls again.
		waitFor("the toggle and spinner to disable", () -> !toggle.isEnabled() && !spinner().isEnabled());
	}

	@Test
	public void delayIsRaisedToMinimumAndKeptInMemento() throws Exception {
		ui(() -> {
			Spinner spinner = spinner();
			// Maximum 10000 and step 100; a selection of 100 is raised to 200 once the selection
			// listener runs.
			assertEquals(10000, spinner.getMaximum());
			assertEquals(100, spinner.getIncrement());
			spinner.setSelection(100);
			spinner.notifyListeners(SWT.Selection, null);
			assertEquals(200, spinner.getSelection());
			spinner.setSelection(700);
			spinner.notifyListeners(SWT.Selection, null);
			XMLMemento memento = XMLMemento.createWriteRoot("view");
			view.saveState(memento);
			// A valid delay of 700 survives save and restore, while a stored 50 is raised to 200
			// on restore.
			assertEquals(Integer.valueOf(700), delayAfterRestore(memento));
			memento.putInteger("globals.memento.delay", 50);
			assertEquals(Integer.valueOf(200), delayAfterRestore(memento));
			return null;
		});
	}

	/** The delay that a view restored from the memento saves again. */
	private Integer delayAfterRestore(XMLMemento memento) throws Exception {
		GlobalVariablesView restored = new GlobalVariablesView();
		restored.init(view.getViewSite(), memento);
		XMLMemento saved = XMLMemento.createWriteRoot("view");
		restored.saveState(saved);
		// The throwaway view is taken off the launch manager's listeners so it does not react to
		// later test launches.
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(restored);
		return saved.getInteger("globals.memento.delay");
	}

	@Test
	public void terminateEmptiesViewAndResetsActions() throws Exception {
		ILaunch launch = startSession(true);
		addGlobals("counter");
		thread(launch).resume();
		IAction toggle = toolBarAction(UpdaterAction.class);
		waitFor("the toggle to enable", () -> toggle.isEnabled());
		launch.terminate();
		waitFor("the view to empty", () -> labels().isEmpty());
		// After termination, the live-update toggle and the spinner go disabled, and Add is
		// enabled again.
		waitFor("the actions to reset" , () -> !toggle.isEnabled());
		waitFor("the actions to reset2" , () -> !spinner().isEnabled());
		waitFor("the actions to reset3" , () -> toolBarAction(AddGlobalsAction.class).isEnabled());
	}
}
