package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/** Stand-in for DSF's view-model adapter of a session: one provider per presentation context. */
@SuppressWarnings("restriction")
public interface IVMAdapter {
	IVMProvider getVMProvider(IPresentationContext context);
}
