package org.eclipse.cdt.dsf.concurrent;

/** Stand-in for DSF's runnable: a task meant for a session's executor. */
public abstract class DsfRunnable implements Runnable {
}
