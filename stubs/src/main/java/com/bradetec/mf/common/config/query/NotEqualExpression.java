/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * True when the attribute exists, has exactly the class of the operand and differs from it.
 * Extends EqualExpression, so test for it before testing for EqualExpression.
 */
public class NotEqualExpression extends EqualExpression
{
	private static final long serialVersionUID = 1L;

	public NotEqualExpression(AttributeName attribute, Object value)
	{
		super(attribute, value);
	}
}
