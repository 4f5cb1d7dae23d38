package org.eclipse.cdt.dsf.debug.ui.viewmodel.variable;

import java.util.Objects;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.model.IExpression;

/** Stand-in for DSF's variable view-model node: its element for one watched expression. */
public class VariableVMNode {

	/** The element a view shows for an expression; it adapts to that expression and to its provider. */
	public static class VariableExpressionVMC implements IDMVMContext {
		private final IVMProvider provider;
		private final IDMContext context;
		private final IExpression expression;

		public VariableExpressionVMC(IVMProvider provider, IDMContext context, IExpression expression) {
			this.provider = provider;
			this.context = context;
			this.expression = expression;
		}

		public String getExpression() {
			return expression.getExpressionText();
		}

		public IDMContext getDMContext() {
			return context;
		}

		public <T> T getAdapter(Class<T> type) {
			if (type.isInstance(expression)) {
				return type.cast(expression);
			}
			return type.isInstance(provider) ? type.cast(provider) : null;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof VariableExpressionVMC && ((VariableExpressionVMC) other).getExpression().equals(getExpression())
					&& Objects.equals(((VariableExpressionVMC) other).context, context);
		}

		@Override
		public int hashCode() {
			return getExpression().hashCode();
		}
	}
}
