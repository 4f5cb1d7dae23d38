package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/** Stand-in for CDT's debug utilities: the project a launch configuration names. */
public class CDebugUtils {

	/** Returns the project named by the configuration, or null when it names none that exists. */
	public static ICProject getCProject(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute(LaunchUtils.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project.exists() ? () -> project : null;
	}
}
