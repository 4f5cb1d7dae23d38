/*
 * Holds the localized strings for the action classes. The static block fills each public String
 * field from the key of the same name in the messages bundle.
 */
package com.ralvelor.lpcxpresso.debug.ui.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, which sits beside this class.
	 */
	private static final String BUNDLE_NAME = "com.ralvelor.lpcxpresso.debug.ui.actions.messages"; //$NON-NLS-1$

	public static String AddGlobalsAction_1;
	public static String AddGlobalsAction_2;
	public static String AddGlobalsAction_3;
	public static String FilterGlobalsAction_1;
	public static String FilterGlobalsAction_2;
	public static String FilterGlobalsAction_3;
	public static String RemoveVariables_0;
	public static String UpdaterAction_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
