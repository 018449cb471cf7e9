/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * Attributes to return; an empty array means identities only.
 */
public class Select implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final AttributeName[] m_attributes;

	public Select(AttributeName[] attributes)
	{
		m_attributes = attributes;
	}

	public AttributeName[] getAttributes()
	{
		return m_attributes;
	}
}
