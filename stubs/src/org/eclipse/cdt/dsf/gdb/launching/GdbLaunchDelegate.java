package org.eclipse.cdt.dsf.gdb.launching;

import java.io.File;

import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

import com.crt.debugcommon.utils.CRTDebugUtils;
import com.crt.utils.general.Reporter;

/**
 * Stand-in for CDT's GDB launch delegate: starts a session of a program file of a workspace
 * project on the stand-in target, whose memory is the file NAME.values beside the program.
 */
public class GdbLaunchDelegate extends LaunchConfigurationDelegate {
	public static final String TYPE_ID = "org.eclipse.cdt.dsf.gdb.launch.localCLaunch"; //$NON-NLS-1$

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) {
		return new GdbLaunch(configuration, mode, null);
	}

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) {
		// Always returns false, so no workspace build runs before a launch. CDT's delegate can
		// build the project first, depending on the configuration.
		return false;
	}

	/**
	 * No GDB process is started, and mode and monitor are unused. The memory and run-control
	 * services go straight into the session, whereas CDT's delegate starts GDB and its services
	 * through a launch sequence.
	 */
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) {
		GdbLaunch gdbLaunch = (GdbLaunch) launch;
		IPath program = new Path(CRTDebugUtils.getProgramName(launch));
		MIExpressions memory = new MIExpressions(new File(program.removeFileExtension().addFileExtension("values").toOSString())); //$NON-NLS-1$
		GdbTarget target = new GdbTarget(gdbLaunch, program.lastSegment(), memory);
		gdbLaunch.getSession().registerService(IExpressions.class, memory);
		gdbLaunch.getSession().registerService(IRunControl.class, target);
		launch.addDebugTarget(target);
		target.started();
	}

	/**
	 * "Debug As" on a program file: all-stop, or non-stop when the extension's class is followed by
	 * ":nonstop". It reuses the configuration of the same file and mode.
	 */
	public static class Shortcut implements ILaunchShortcut, IExecutableExtension {
		private boolean nonStop;

		public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
			nonStop = "nonstop".equals(data); //$NON-NLS-1$
		}

		public void launch(ISelection selection, String mode) {
			launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IFile.class), mode);
		}

		public void launch(IEditorPart editor, String mode) {
			launch(Adapters.adapt(editor.getEditorInput(), IFile.class), mode);
		}

		private void launch(IFile file, String mode) {
			try {
				DebugUITools.launch(configurationFor(file, nonStop), mode);
			} catch (CoreException e) {
				Reporter.log(e);
			}
		}
	}

	/** Finds or makes the configuration that debugs the file in the given mode. */
	public static ILaunchConfiguration configurationFor(IFile file, boolean nonStop) throws CoreException {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE_ID);
		String program = file.getProjectRelativePath().toString();
		for (ILaunchConfiguration configuration : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(type)) {
			if (program.equals(configuration.getAttribute(LaunchUtils.ATTR_PROGRAM_NAME, "")) //$NON-NLS-1$
					&& file.getProject().getName().equals(configuration.getAttribute(LaunchUtils.ATTR_PROJECT_NAME, "")) //$NON-NLS-1$
					&& LaunchUtils.getIsNonStopMode(configuration) == nonStop) {
				return configuration;
			}
		}
		String name = file.getName() + (nonStop ? " (non-stop)" : " (all-stop)"); //$NON-NLS-1$ //$NON-NLS-2$
		ILaunchConfigurationWorkingCopy copy = type.newInstance(null, DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(name));
		copy.setAttribute(LaunchUtils.ATTR_PROJECT_NAME, file.getProject().getName());
		copy.setAttribute(LaunchUtils.ATTR_PROGRAM_NAME, program);
		copy.setAttribute(LaunchUtils.ATTR_NON_STOP, nonStop);
		return copy.doSave();
	}
}
