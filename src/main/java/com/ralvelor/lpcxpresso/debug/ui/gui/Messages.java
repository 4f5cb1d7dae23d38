/*
 * Holds localized strings for the gui package, filled by field name from its messages bundle when
 * the class loads.
 */
package com.ralvelor.lpcxpresso.debug.ui.gui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ralvelor.lpcxpresso.debug.ui.gui.messages"; //$NON-NLS-1$

	public static String NXPGlobalsColumnPresentation_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
