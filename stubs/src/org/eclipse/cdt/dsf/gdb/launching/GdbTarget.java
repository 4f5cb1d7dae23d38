/*
 * Simulates a debug target whose single thread starts suspended and switches between suspended and
 * running on resume and suspend. Each run-state change flushes the memory service's cache before
 * firing its event, so later reads get fresh values. Terminating ends the session and drops the
 * target from its launch.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/**
 * Stand-in for the GDB server, the probe and the microcontroller: a target of the platform's
 * standard debug model with one thread, which shows one frame while suspended. The thread and the
 * frame are the session's data model elements, and the target is the session's run control.
 */
@SuppressWarnings("restriction")
public class GdbTarget extends DebugElement implements IDebugTarget, IRunControl {
	private static final String MODEL = "org.eclipse.cdt.dsf.gdb"; //$NON-NLS-1$

	private final GdbLaunch launch;
	private final String name;
	private final MIExpressions memory;
	private final GdbViewModelAdapter adapter;
	private final TargetThread thread = new TargetThread();
	private boolean suspended = true;
	private boolean terminated;

	public GdbTarget(GdbLaunch launch, String name, MIExpressions memory) {
		super(null);
		this.launch = launch;
		this.name = name;
		this.memory = memory;
		adapter = new GdbViewModelAdapter(launch.getSession());
	}

	/** Announces the target stopped at main, as a debugger does after loading the program. */
	public void started() {
		fireCreationEvent();
		thread.fireCreationEvent();
		thread.fireSuspendEvent(DebugEvent.BREAKPOINT);
	}

	/** The session's elements: adapt to the launch (as debug elements do) and to the view-model adapter. */
	private abstract class Element extends DebugElement implements IDMVMContext {
		Element() {
			super(GdbTarget.this);
		}

		public String getModelIdentifier() {
			return MODEL;
		}

		@Override
		public <T> T getAdapter(Class<T> type) {
			// Returning the adapter here lets a Debug view selection of the thread or frame reach
			// the session's view-model provider.
			if (type == IVMAdapter.class || type == IViewerInputProvider.class) {
				return type.cast(adapter);
			}
			return super.getAdapter(type);
		}

		public boolean canResume() {
			return GdbTarget.this.canResume();
		}

		public boolean canSuspend() {
			return GdbTarget.this.canSuspend();
		}

		public boolean isSuspended() {
			return GdbTarget.this.isSuspended();
		}

		public void resume() {
			GdbTarget.this.resume();
		}

		public void suspend() {
			GdbTarget.this.suspend();
		}

		public boolean canStepInto() {
			return false;
		}

		public boolean canStepOver() {
			return false;
		}

		public boolean canStepReturn() {
			return false;
		}

		public boolean isStepping() {
			return false;
		}

		public void stepInto() {
		}

		public void stepOver() {
		}

		public void stepReturn() {
		}

		public boolean canTerminate() {
			return GdbTarget.this.canTerminate();
		}

		public boolean isTerminated() {
			return terminated;
		}

		public void terminate() {
			GdbTarget.this.terminate();
		}
	}

	private class TargetThread extends Element implements IThread, IRunControl.IExecutionDMContext {
		private final Frame frame = new Frame();

		public IDMContext getDMContext() {
			return this;
		}

		public String getSessionId() {
			return launch.getSession().getId();
		}

		public IDMContext[] getParents() {
			return new IDMContext[0];
		}

		public IStackFrame[] getStackFrames() {
			// While the thread is running it has no frames, so views lose the main() frame until
			// the next suspend.
			return suspended ? new IStackFrame[] { frame } : new IStackFrame[0];
		}

		public boolean hasStackFrames() {
			return suspended;
		}

		public int getPriority() {
			return 0;
		}

		public IStackFrame getTopStackFrame() {
			return suspended ? frame : null;
		}

		public String getName() {
			return "Thread #1 " + (suspended ? "(Suspended)" : "(Running)"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public IBreakpoint[] getBreakpoints() {
			return new IBreakpoint[0];
		}
	}

	private class Frame extends Element implements IStackFrame {
		public IDMContext getDMContext() {
			return thread;
		}

		public IThread getThread() {
			return thread;
		}

		public IVariable[] getVariables() {
			return new IVariable[0];
		}

		public boolean hasVariables() {
			return false;
		}

		public int getLineNumber() {
			return -1;
		}

		public int getCharStart() {
			return -1;
		}

		public int getCharEnd() {
			return -1;
		}

		public String getName() {
			return "main()"; //$NON-NLS-1$
		}

		public IRegisterGroup[] getRegisterGroups() {
			return new IRegisterGroup[0];
		}

		public boolean hasRegisterGroups() {
			return false;
		}
	}

	public boolean isSuspended(IExecutionDMContext context) {
		return isSuspended();
	}

	public boolean isStepping(IExecutionDMContext context) {
		return false;
	}

	public String getModelIdentifier() {
		return MODEL;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return this;
	}

	@Override
	public GdbLaunch getLaunch() {
		return launch;
	}

	public IProcess getProcess() {
		return null;
	}

	public IThread[] getThreads() {
		return terminated ? new IThread[0] : new IThread[] { thread };
	}

	public boolean hasThreads() {
		return !terminated;
	}

	public String getName() {
		return name;
	}

	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return false;
	}

	public boolean canTerminate() {
		return !terminated;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void terminate() {
		if (terminated) {
			return;
		}
		// This is set first, so listeners of the events below already see the target as ended. The
		// guard above makes repeated calls do nothing.
		terminated = true;
		suspended = false;
		adapter.dispose();
		DsfSession.endSession(launch.getSession());
		thread.fireTerminateEvent();
		fireTerminateEvent();
		// As with a DSF session, the ended session's elements leave the Debug view; the launch stays.
		launch.removeDebugTarget(this);
	}

	public boolean canResume() {
		return suspended && !terminated;
	}

	public boolean canSuspend() {
		return !suspended && !terminated;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void resume() {
		suspended = false;
		memory.flushCache(null);
		thread.fireResumeEvent(DebugEvent.CLIENT_REQUEST);
	}

	public void suspend() {
		suspended = true;
		memory.flushCache(null);
		thread.fireSuspendEvent(DebugEvent.CLIENT_REQUEST);
	}

	public void breakpointAdded(IBreakpoint breakpoint) {
	}

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
	}

	public boolean canDisconnect() {
		return false;
	}

	public void disconnect() {
	}

	public boolean isDisconnected() {
		return false;
	}

	public boolean supportsStorageRetrieval() {
		return false;
	}

	public IMemoryBlock getMemoryBlock(long startAddress, long length) {
		return null;
	}
}
