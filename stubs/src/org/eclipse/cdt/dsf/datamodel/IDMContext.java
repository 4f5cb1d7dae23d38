package org.eclipse.cdt.dsf.datamodel;

/** Stand-in for DSF's data model context: a node of a session's context tree. */
public interface IDMContext {
	String getSessionId();

	IDMContext[] getParents();
}
