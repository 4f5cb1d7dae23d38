package com.crt.debugcommon.emulator;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

import com.crt.config.database.TargetConfig;

/** Stand-in for the vendor's launch utilities. Its analytics call sends nothing. */
public class NXPLaunchConfigUtils {

	public static void doAnalytics(String action, String detail, TargetConfig config, ILaunchConfiguration configuration, ILaunch launch,
			String[] data) {
		// Plain stand-in: no analytics service is reached.
	}
}
