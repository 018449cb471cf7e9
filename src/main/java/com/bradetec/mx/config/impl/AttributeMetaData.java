package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IAttributeMetaData;

/**
 * Says whether a value comes from the prototype or from the element itself.
 */
public class AttributeMetaData implements IAttributeMetaData
{
	public static final IAttributeMetaData s_isFromPrototype = new AttributeMetaData(true);

	public static final IAttributeMetaData s_isFromConfigBean = new AttributeMetaData(false);

	private final boolean m_isFromPrototype;

	private AttributeMetaData( boolean isFromPrototype )
	{
		m_isFromPrototype = isFromPrototype;
	}

	public boolean isFromPrototype()
	{
		return m_isFromPrototype;
	}

	public boolean isFromConfigBean()
	{
		return !m_isFromPrototype;
	}
}
