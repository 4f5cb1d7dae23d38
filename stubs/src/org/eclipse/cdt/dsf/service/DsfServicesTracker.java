package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/** Stand-in for DSF's services tracker: finds the services of one session. */
public class DsfServicesTracker {
	private DsfSession session;

	public DsfServicesTracker(BundleContext context, String sessionId) {
		session = DsfSession.getSession(sessionId);
	}

	/** Returns null once the session has ended or when it has no such service. */
	public <V> V getService(Class<V> type) {
		return session == null ? null : session.getService(type);
	}

	public void dispose() {
		session = null;
	}
}
