/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Directory element: identity, attributes and, for a template instance, the template's name.
 * An element made by ElementFactory is new: doneUpdate returns the element itself. An element
 * handed out by the directory service remembers its attributes as loaded: doneUpdate returns a
 * DeltaDirElement with the top-level attributes changed or deleted since then.
 */
public class DirElement implements IDirElement, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final ElementIdentity m_identity;
	private final AttributeSet m_attributes;
	private final String m_superElementName;
	private final boolean m_template;
	private AttributeSet m_original;

	public DirElement(ElementIdentity identity, AttributeSet attributes, String superElementName, boolean template)
	{
		m_identity = identity;
		m_attributes = attributes;
		m_superElementName = superElementName;
		m_template = template;
	}

	public IElementIdentity getIdentity()
	{
		return m_identity;
	}

	public IAttributeSet getAttributes()
	{
		return m_attributes;
	}

	/** Name of the template of an instance element, or null. */
	public String getSuperElementName()
	{
		return m_superElementName;
	}

	/** True for a template (super) element. */
	public boolean isTemplate()
	{
		return m_template;
	}

	/** True when the element was not handed out by the directory service. */
	public boolean isNew()
	{
		return m_original == null;
	}

	/** Remembers the current attributes as the loaded state, against which doneUpdate builds a delta. */
	public void markLoaded()
	{
		m_original = m_attributes.copy(true);
	}

	public IBasicElement doneUpdate()
	{
		if (m_original == null)
		{
			return this;
		}
		// The delta carries the current name and the version the element was loaded with.
		DeltaDirElement delta = new DeltaDirElement(m_identity.copy());
		for (String name : m_attributes.getNames())
		{
			Object value = m_attributes.getAttribute(name);
			if (!AttributeSet.sameValue(value, m_original.getAttribute(name)))
			{
				delta.setAttribute(name, AttributeSet.copyValue(value, false));
			}
		}
		for (String name : m_original.getNames())
		{
			if (m_attributes.getAttribute(name) == null)
			{
				delta.deleteAttribute(name);
			}
		}
		return delta;
	}

	public IBasicElement createWritableClone()
	{
		DirElement clone = new DirElement(m_identity.copy(), m_attributes.copy(true), m_superElementName, m_template);
		clone.m_original = (m_original == null) ? null : m_original.copy(true);
		return clone;
	}

	@Override
	public String toString()
	{
		return m_identity + " " + m_attributes;
	}
}
