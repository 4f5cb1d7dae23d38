package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/** Stand-in for CDT's GDB launch: a launch that owns a DSF session, terminated once it ends. */
public class GdbLaunch extends Launch {
	private final DsfSession session = DsfSession.startSession();

	public GdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) {
		super(configuration, mode, locator);
	}

	public DsfSession getSession() {
		return session;
	}

	@Override
	public boolean isTerminated() {
		return !DsfSession.isActive(session.getId()) || super.isTerminated();
	}
}
