package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** Stand-in for DSF's run control service: the run state of an execution context. */
public interface IRunControl {

	interface IExecutionDMContext extends IDMContext {
	}

	boolean isSuspended(IExecutionDMContext context);

	boolean isStepping(IExecutionDMContext context);
}
