/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Attribute value that refers to another element by its name. Equal when the names are equal.
 */
public class Reference implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_elementName;

	public Reference(String elementName)
	{
		m_elementName = elementName;
	}

	/** Name of the referenced element. */
	public String getElementName()
	{
		return m_elementName;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof Reference) && java.util.Objects.equals(m_elementName, ((Reference)o).m_elementName);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(m_elementName);
	}

	@Override
	public String toString()
	{
		return m_elementName;
	}
}
