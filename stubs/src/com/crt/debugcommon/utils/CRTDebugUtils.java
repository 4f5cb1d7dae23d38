package com.crt.debugcommon.utils;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;

/** Stand-in for the vendor's debug utilities: the file system path of a launch's program. */
public class CRTDebugUtils {

	public static String getProgramName(ILaunch launch) {
		try {
			String program = launch.getLaunchConfiguration().getAttribute(LaunchUtils.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
			return CDebugUtils.getCProject(launch.getLaunchConfiguration()).getProject().getFile(program).getLocation().toOSString();
		} catch (CoreException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
