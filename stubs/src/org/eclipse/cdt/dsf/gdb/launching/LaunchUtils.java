package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/** Stand-in for CDT's GDB launch utilities, with the launch attributes it reads. */
public class LaunchUtils {
	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$
	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$
	public static final String ATTR_NON_STOP = "org.eclipse.cdt.dsf.gdb.NON_STOP"; //$NON-NLS-1$

	public static boolean getIsNonStopMode(ILaunchConfiguration configuration) {
		try {
			return configuration.getAttribute(ATTR_NON_STOP, false);
		} catch (CoreException e) {
			return false;
		}
	}
}
