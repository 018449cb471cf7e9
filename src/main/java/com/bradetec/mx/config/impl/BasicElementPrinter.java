package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;

/**
 * A readable dump of a directory element: its identity and attributes.
 */
public class BasicElementPrinter
{
	private IBasicElement m_element;

	public BasicElementPrinter( IBasicElement element )
	{
		m_element = element;
	}

	public String toString()
	{
		throw new UnsupportedOperationException("toString");
	}
}
