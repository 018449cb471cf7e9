/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * True when the attribute exists, has exactly the class of the operand and equals it.
 */
public class EqualExpression extends BooleanExpression
{
	private static final long serialVersionUID = 1L;

	private final AttributeName m_attribute;
	private final Object m_value;

	public EqualExpression(AttributeName attribute, Object value)
	{
		m_attribute = attribute;
		m_value = value;
	}

	public AttributeName getFirstOperand()
	{
		return m_attribute;
	}

	public Object getSecondOperand()
	{
		return m_value;
	}
}
