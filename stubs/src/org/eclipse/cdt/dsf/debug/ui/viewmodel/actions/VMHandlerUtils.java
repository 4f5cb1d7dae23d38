/*
 * Adapts the window's first active debug context element to IVMAdapter and asks it for the view's
 * presentation-context provider; otherwise null.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.actions;

import org.eclipse.cdt.dsf.ui.viewmodel.IVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/** Stand-in for DSF's handler utilities: the provider behind a view for the active debug context. */
@SuppressWarnings("restriction")
public class VMHandlerUtils {

	public static IVMProvider getVMProviderForPart(IWorkbenchPart part) {
		if (part == null) {
			return null;
		}
		ISelection context = DebugUITools.getDebugContextManager().getContextService(part.getSite().getWorkbenchWindow()).getActiveContext();
		if (!(context instanceof IStructuredSelection) || !(part instanceof IDebugView)) {
			return null;
		}
		IVMAdapter adapter = Adapters.adapt(((IStructuredSelection) context).getFirstElement(), IVMAdapter.class);
		if (adapter != null && ((IDebugView) part).getViewer() instanceof TreeModelViewer) {
			return adapter.getVMProvider(((TreeModelViewer) ((IDebugView) part).getViewer()).getPresentationContext());
		}
		return null;
	}
}
