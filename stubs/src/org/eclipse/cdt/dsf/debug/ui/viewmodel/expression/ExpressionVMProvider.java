package org.eclipse.cdt.dsf.debug.ui.viewmodel.expression;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.variable.VariableVMNode.VariableExpressionVMC;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.IExpressionsListener;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ILabelUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;

/**
 * Stand-in for DSF's expressions view-model provider. Under the debug context's data model
 * context it shows one VariableExpressionVMC per expression of getExpressionManager(), labelled
 * "text = value" with the value read from the session's expressions service.
 */
@SuppressWarnings("restriction")
public class ExpressionVMProvider implements IVMProvider, IExpressionsListener {
	private final DsfSession session;
	private final List<Proxy> proxies = new CopyOnWriteArrayList<Proxy>();
	private IExpressionManager listened;

	/** The view's input: the data model context of the debug context. */
	private static class RootVMC implements IDMVMContext {
		private final ExpressionVMProvider provider;
		private final IDMContext context;

		RootVMC(ExpressionVMProvider provider, IDMContext context) {
			this.provider = provider;
			this.context = context;
			}

		public IDMContext getDMContext() {
			return context;
		}

		public <T> T getAdapter(Class<T> type) {
			return type.isInstance(provider) ? type.cast(provider) : null;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof RootVMC && ((RootVMC) other).provider == provider && ((RootVMC) other).context == context;
		}

		@Override
		public int hashCode() {
			return context.hashCode();
		}
	}

	/** Tells one viewer of changes under its input; it leaves the provider when the viewer drops it. */
	private class Proxy extends AbstractModelProxy {
		private final Object root;

		Proxy(Object root) {
			this.root = root;
		}

		@Override
		public synchronized void dispose() {
			proxies.remove(this);
			super.dispose();
		}
	}

	/**
	 * Only the session is kept. The adapter and presentation context are ignored, whereas DSF's
	 * provider passes them to its base class, which stores them.
	 */
	public ExpressionVMProvider(IVMAdapter adapter, IPresentationContext context, DsfSession session) {
		this.session = session;
	}

	public DsfSession getSession() {
		return session;
	}

	public IExpressionManager getExpressionManager() {
		return DebugPlugin.getDefault().getExpressionManager();
	}

	/** Tells the views that the expressions and their values may have changed. */
	public void refresh() {
		fireContentChanged();
	}

	private void fireContentChanged() {
		for (Proxy proxy : proxies) {
			proxy.fireModelChanged(new ModelDelta(proxy.root, IModelDelta.CONTENT));
		}
	}

	public void update(IViewerInputUpdate update) {
		Object element = update.getElement();
		update.setInputElement(element instanceof IDMVMContext ? new RootVMC(this, ((IDMVMContext) element).getDMContext()) : element);
		update.done();
	}

	public IModelProxy createModelProxy(Object element, IPresentationContext presentationContext) {
		if (!(element instanceof RootVMC)) {
			return null;
		}
		if (listened == null) {
			listened = getExpressionManager();
			listened.addExpressionListener(this);
		}
		Proxy proxy = new Proxy(element);
		proxies.add(proxy);
		return proxy;
	}

	private IExpression[] expressionsOf(Object element) {
		return element instanceof RootVMC ? getExpressionManager().getExpressions() : new IExpression[0];
	}

	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			update.setChildCount(expressionsOf(update.getElement()).length);
			update.done();
		}
	}

	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			IExpression[] expressions = expressionsOf(update.getElement());
			for (int i = update.getOffset(); i < Math.min(expressions.length, update.getOffset() + update.getLength()); i++) {
				update.setChild(new VariableExpressionVMC(this, ((IDMVMContext) update.getElement()).getDMContext(), expressions[i]), i);
			}
			update.done();
		}
	}

	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			update.setHasChilren(expressionsOf(update.getElement()).length > 0);
			update.done();
		}
	}

	public void update(ILabelUpdate[] updates) {
		IExpressions expressions = session.getService(IExpressions.class);
		for (ILabelUpdate update : updates) {
			if (update.getElement() instanceof VariableExpressionVMC && expressions != null) {
				String text = ((VariableExpressionVMC) update.getElement()).getExpression();
				String value = expressions.getExpressionValue(text);
				update.setLabel(text + " = " + (value == null ? "" : value), 0); //$NON-NLS-1$ //$NON-NLS-2$
			}
			update.done();
		}
	}

	public void expressionsAdded(IExpression[] expressions) {
		fireContentChanged();
	}

	public void expressionsRemoved(IExpression[] expressions) {
		fireContentChanged();
	}

	/**
	 * In this stub a changed expression leaves the views untouched. DSF's provider also reports
	 * changed expressions to its views as a change event.
	 */
	public void expressionsChanged(IExpression[] expressions) {
	}

	public void dispose() {
		if (listened != null) {
			listened.removeExpressionListener(this);
		}
	}
}
