/*
 * Holds the user-facing strings for the views in this package, such as the dump pane's name,
 * description, save dialog title and error texts. Each public static field is filled by name from
 * a properties bundle when the class is first loaded, and callers read the fields directly.
 */
package com.ralvelor.lpcxpresso.debug.ui.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, found through this class's loader; its keys must match
	 * the field names below.
	 */
	private static final String BUNDLE_NAME = "com.ralvelor.lpcxpresso.debug.ui.views.messages"; //$NON-NLS-1$
	
	/**
	 * Key names must equal these field names exactly; a field with no matching key receives a
	 * placeholder message instead of staying null.
	 */
	public static String GlobalsDumpDetailPane_0;
	public static String GlobalsDumpDetailPane_1;
	public static String GlobalsDumpDetailPane_3;
	public static String GlobalsDumpDetailPane_4;
	public static String GlobalsDumpDetailPane_6;
	public static String GlobalsDumpDetailPane_8;
	public static String GlobalsDumpDetailPane_9;
	
	public static String GlobalsPlotDetailPane_0;
	public static String GlobalsPlotDetailPane_1;
	public static String GlobalsPlotDetailPane_10;
	public static String GlobalsPlotDetailPane_11;
	public static String GlobalsPlotDetailPane_12;
	public static String GlobalsPlotDetailPane_13;
	public static String GlobalsPlotDetailPane_14;
	public static String GlobalsPlotDetailPane_15;
	public static String GlobalsPlotDetailPane_16;
	public static String GlobalsPlotDetailPane_17;
	public static String GlobalsPlotDetailPane_18;
	public static String GlobalsPlotDetailPane_19;
	public static String GlobalsPlotDetailPane_20;
	public static String GlobalsPlotDetailPane_28;
	public static String GlobalsPlotDetailPane_3;
	public static String GlobalsPlotDetailPane_30;
	public static String GlobalsPlotDetailPane_31;
	public static String GlobalsPlotDetailPane_32;
	public static String GlobalsPlotDetailPane_34;
	public static String GlobalsPlotDetailPane_35;
	public static String GlobalsPlotDetailPane_36;
	public static String GlobalsPlotDetailPane_38;
	public static String GlobalsPlotDetailPane_39;
	public static String GlobalsPlotDetailPane_4;
	public static String GlobalsPlotDetailPane_7;
	public static String GlobalsPlotDetailPane_8;
	public static String GlobalsPlotDetailPane_9;
	
	public static String GlobalVariablesDumpView_0;
	public static String GlobalVariablesDumpView_1;
	public static String NXPGlobalVariablesView_3;
	
	
	static {
		// This runs when the class is first initialised, so constants such as those in
		// GlobalsDumpDetailPane read already-filled values.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * There are no instances; the class only holds static fields.
	 */
	private Messages() {
	}

	
}
