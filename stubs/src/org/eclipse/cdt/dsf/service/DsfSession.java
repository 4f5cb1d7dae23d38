package org.eclipse.cdt.dsf.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for DSF's session: an id, the single thread that the session's services run on, and
 * the services themselves.
 */
public class DsfSession {
	private static final Map<String, DsfSession> SESSIONS = new ConcurrentHashMap<String, DsfSession>();
	private static int count;

	private final String id;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

	private DsfSession(String id) {
		this.id = id;
	}

	public static synchronized DsfSession startSession() {
		DsfSession session = new DsfSession(Integer.toString(count++));
		SESSIONS.put(session.id, session);
		return session;
	}

	/** Once ended, the executor refuses new work with RejectedExecutionException. */
	public static void endSession(DsfSession session) {
		SESSIONS.remove(session.id);
		session.executor.shutdown();
	}

	public static boolean isActive(String id) {
		return SESSIONS.containsKey(id);
	}

	public static DsfSession getSession(String id) {
		return SESSIONS.get(id);
	}

	public String getId() {
		return id;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	/**
	 * Services sit in a map on the session, keyed by type; DSF instead registers them as OSGi
	 * services tagged with the session id.
	 */
	public void registerService(Class<?> type, Object service) {
		services.put(type, service);
	}

	public <V> V getService(Class<V> type) {
		return type.cast(services.get(type));
	}
}
