/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeMetaData;

/**
 * Metadata of one attribute.
 */
public class AttributeMetaData implements IAttributeMetaData, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final boolean m_fromTemplate;

	public AttributeMetaData(boolean fromTemplate)
	{
		m_fromTemplate = fromTemplate;
	}

	public boolean isFromTemplate()
	{
		return m_fromTemplate;
	}
}
