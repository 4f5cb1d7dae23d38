package com.ralvelor.lpcxpresso.debug.ui.providers;

import com.ralvelor.lpcxpresso.debug.ui.views.AbstractGlobalVariablesView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.expression.ExpressionVMProvider;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMAdapter;
import org.eclipse.debug.core.IExpressionManager;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.core.ExpressionManager;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

/**
 * View-model provider of the Global Variables view for one debug session, made by the session's
 * view-model adapter from this plug-in's extension. It has its own expression manager, whose watch
 * expressions are NXPWatchExpressions, and refreshes their values for the live update.
 */
@SuppressWarnings("restriction")
public class NXPGlobalVariablesVMProvider extends ExpressionVMProvider {

	private final IExpressionManager expressionManager = new ExpressionManager() {
		{
			// The platform's manager loads the Expressions view's saved expressions; this view keeps
			// its own list on the project instead.
			removeExpressions(getExpressions());
		}

		@Override
		public IWatchExpression newWatchExpression(String expressionText) {
			return new NXPWatchExpression(expressionText);
		}
	};

	private volatile AbstractGlobalVariablesView part;

	private volatile boolean updating;

	public NXPGlobalVariablesVMProvider(IVMAdapter adapter, IPresentationContext context, DsfSession session) {
		super(adapter, context, session);
	}

	public void setPart(AbstractGlobalVariablesView part) {
		this.part = part;
	}

	@Override
	public IExpressionManager getExpressionManager() {
		return expressionManager;
	}

	/**
	 * True from the start of a refresh until the viewer has been told of the new values.
	 */
	public boolean isUpdating() {
		return updating;
	}

	/**
	 * Re-reads the values of the expressions enabled for update: the session's cache is flushed, and
	 * the viewer is told after the flush, on the session's executor, so it reads the target again.
	 */
	@Override
	public void refresh() {
		final List<NXPWatchExpression> stale = new ArrayList<NXPWatchExpression>();
		for (IExpression expression : expressionManager.getExpressions()) {
			if (expression instanceof NXPWatchExpression && ((NXPWatchExpression) expression).isEnabled()
					&& ((NXPWatchExpression) expression).isEnableUpdate()) {
				stale.add((NXPWatchExpression) expression);
			}
		}
		AbstractGlobalVariablesView view = part;
		ILaunch launch = view == null ? null : view.getCurrentLauncher();
		if (stale.isEmpty() || launch == null) {
			return;
		}
		updating = true;
		for (NXPWatchExpression expression : stale) {
			expression.setUpdatePending(true);
		}
		view.clearCache(launch);
		try {
			getSession().getExecutor().execute(new Runnable() {
				public void run() {
					NXPGlobalVariablesVMProvider.super.refresh();
					for (NXPWatchExpression expression : stale) {
						expression.setUpdatePending(false);
					}
					updating = false;
				}
			});
		} catch (RejectedExecutionException e) {
			// The session has ended
			updating = false;
		}
	}
}
