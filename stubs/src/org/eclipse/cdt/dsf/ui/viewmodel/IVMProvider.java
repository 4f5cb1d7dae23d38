package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementLabelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

/** Stand-in for DSF's view-model provider: the content of one view for one session. */
@SuppressWarnings("restriction")
public interface IVMProvider extends IElementContentProvider, IElementLabelProvider, IModelProxyFactory, IViewerInputProvider {
	void dispose();
}
