/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * All elements whose identity type equals the given type.
 */
public class FromElementType extends From
{
	private static final long serialVersionUID = 1L;

	private final String m_type;

	public FromElementType(String type)
	{
		m_type = type;
	}

	public String getType()
	{
		return m_type;
	}
}
