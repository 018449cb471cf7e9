/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Changes made to a loaded element: top-level attributes set (with their complete new values)
 * and deleted. Its identity names the element and holds the version it was loaded with; the
 * directory service refuses it when the stored version differs.
 */
public class DeltaDirElement implements IDeltaDirElement, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final ElementIdentity m_identity;
	private final LinkedHashMap<String, Object> m_changed = new LinkedHashMap<String, Object>();
	private final TreeSet<String> m_deleted = new TreeSet<String>();

	public DeltaDirElement(ElementIdentity identity)
	{
		m_identity = identity;
	}

	public IElementIdentity getIdentity()
	{
		return m_identity;
	}

	/** Records a new value for a top-level attribute. */
	public void setAttribute(String name, Object value)
	{
		m_deleted.remove(name);
		m_changed.put(name, value);
	}

	/** Records the deletion of a top-level attribute. */
	public void deleteAttribute(String name)
	{
		m_changed.remove(name);
		m_deleted.add(name);
	}

	public Map<String, Object> getChangedAttributes()
	{
		return Collections.unmodifiableMap(m_changed);
	}

	public Set<String> getDeletedAttributes()
	{
		return Collections.unmodifiableSet(m_deleted);
	}

	/** Applies the changes to an attribute set (copies of the values are stored). */
	public void applyTo(AttributeSet target)
	{
		for (Map.Entry<String, Object> e : m_changed.entrySet())
		{
			target.put(e.getKey(), AttributeSet.copyValue(e.getValue(), false));
		}
		for (String name : m_deleted)
		{
			target.remove(name);
		}
	}

	@Override
	public String toString()
	{
		return m_identity + " set " + m_changed.keySet() + " deleted " + m_deleted;
	}
}
