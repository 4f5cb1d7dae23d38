package org.eclipse.cdt.dsf.gdb.launching;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;

/**
 * Stand-in for the GDB view-model adapter of a session. It makes one provider per presentation
 * context from the "host.stubs.vmProviders" extensions (presentationContextId, class with the
 * constructor (IVMAdapter, IPresentationContext, DsfSession)); views with none keep the standard
 * debug model's content.
 */
@SuppressWarnings("restriction")
public class GdbViewModelAdapter implements IVMAdapter, IViewerInputProvider {
	private final DsfSession session;
	private final Map<String, IVMProvider> providers = new HashMap<String, IVMProvider>();

	public GdbViewModelAdapter(DsfSession session) {
		this.session = session;
	}

	public synchronized IVMProvider getVMProvider(IPresentationContext context) {
		if (!providers.containsKey(context.getId())) {
			providers.put(context.getId(), createViewModelProvider(context));
		}
		return providers.get(context.getId());
	}

	/**
	 * CDT's GDB adapter builds its providers in code for a fixed set of view ids; here they come
	 * only from extensions, and a class that fails to load is logged and leaves that view with no
	 * provider.
	 */
	private IVMProvider createViewModelProvider(IPresentationContext context) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("host.stubs.vmProviders")) { //$NON-NLS-1$
			if (context.getId().equals(element.getAttribute("presentationContextId"))) { //$NON-NLS-1$
				try {
					Class<?> type = Platform.getBundle(element.getContributor().getName()).loadClass(element.getAttribute("class")); //$NON-NLS-1$
					return (IVMProvider) type.getConstructor(IVMAdapter.class, IPresentationContext.class, DsfSession.class)
							.newInstance(this, context, session);
				} catch (ReflectiveOperationException e) {
					Platform.getLog(GdbViewModelAdapter.class).log(new Status(IStatus.ERROR, "host.stubs", e.toString(), e)); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	public void update(IViewerInputUpdate update) {
		IVMProvider provider = getVMProvider(update.getPresentationContext());
		if (provider != null) {
			provider.update(update);
		} else {
			update.setInputElement(update.getElement());
			update.done();
		}
	}

	public synchronized void dispose() {
		for (IVMProvider provider : providers.values()) {
			if (provider != null) {
				provider.dispose();
			}
		}
		providers.clear();
	}
}
