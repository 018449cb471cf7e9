/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

import java.util.ArrayList;

/**
 * Path to an attribute inside an element: String components are set names, Integer components
 * are list indexes. toString joins the components with '.' (without the element name).
 */
public class AttributeName implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<Object> m_components = new ArrayList<Object>();
	private String m_elementName;

	public AttributeName()
	{
	}

	public void setNextComponent(String c)
	{
		m_components.add(c);
	}

	public void setNextComponent(int i)
	{
		m_components.add(Integer.valueOf(i));
	}

	public void setElementName(String n)
	{
		m_elementName = n;
	}

	public String getElementName()
	{
		return m_elementName;
	}

	public int getComponentCount()
	{
		return m_components.size();
	}

	/** A String or an Integer. */
	public Object getComponent(int i)
	{
		return m_components.get(i);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Object c : m_components)
		{
			if (sb.length() > 0)
			{
				sb.append('.');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
