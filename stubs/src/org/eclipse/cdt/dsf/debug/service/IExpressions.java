package org.eclipse.cdt.dsf.debug.service;

/** Stand-in for DSF's expressions service: the value of an expression in the target, as text. */
public interface IExpressions {

	/** Returns the value, or null when the target has none for the expression. */
	String getExpressionValue(String expression);
}
