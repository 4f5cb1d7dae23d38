package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

/** Stand-in for CDT's C project model element: only the workspace project behind it. */
public interface ICProject {
	IProject getProject();
}
