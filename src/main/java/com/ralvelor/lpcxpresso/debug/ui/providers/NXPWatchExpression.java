package com.ralvelor.lpcxpresso.debug.ui.providers;

import org.eclipse.debug.internal.core.WatchExpression;

/**
 * Watch expression of the Global Variables view. Besides being enabled, it can be enabled for live
 * update, and it is pending while an update of its value is under way.
 */
@SuppressWarnings("restriction")
public class NXPWatchExpression extends WatchExpression {
	private boolean enableUpdate = true;

	public NXPWatchExpression(String expressionText) {
		super(expressionText);
	}

	public void setUpdatePending(boolean pending) {
		setPending(pending);
	}

	public void setEnableUpdate(boolean enable) {
		enableUpdate = enable;
	}

	public boolean isEnableUpdate() {
		return enableUpdate;
	}
}
