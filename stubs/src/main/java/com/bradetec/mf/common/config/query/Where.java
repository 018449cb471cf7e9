/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * Where clause: the expressions are ANDed.
 */
public class Where implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final BooleanExpression[] m_andChain;

	public Where(BooleanExpression[] andChain)
	{
		m_andChain = andChain;
	}

	public BooleanExpression[] getAndChain()
	{
		return m_andChain;
	}
}
