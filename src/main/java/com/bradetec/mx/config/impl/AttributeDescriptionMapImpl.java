package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ordered, name-keyed child attribute descriptions of one description or type.
 * <p>
 * The order is the order in which the children were set (for a parsed type, the order of the
 * elements in the schema). It survives the directory service: each child's attribute set carries
 * its position in the Integer attribute "index".
 * <p>
 * A description set here is copied first (Util.validateAttributeDescriptionValue), so later
 * changes to the caller's object do not reach the stored one; get the stored child back to change
 * it.
 */
public class AttributeDescriptionMapImpl implements Cloneable
{
	/** Attribute of a child description's set that keeps its position. */
	protected static final String INDEX_ATTRIBUTE = "index";

	protected ConfigServer m_configServer;

	/** The type the descriptions belong to; null while not owned. */
	protected IConfigType m_owner = null;

	/** name to AttributeDescriptionImpl, in order */
	private LinkedHashMap m_descriptions = new LinkedHashMap();

	public AttributeDescriptionMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	/**
	 * The child descriptions stored in an "attributeDescriptions" attribute set: every nested set
	 * is one child, ordered by its "index" attribute (children without one come last, by name).
	 */
	public AttributeDescriptionMapImpl( IAttributeSet descriptions, ConfigServer configServer )
	{
		m_configServer = configServer;
		if (descriptions == null)
		{
			return;
		}
		final Map attributes = descriptions.getAttributes();
		List names = new ArrayList();
		Iterator keys = attributes.keySet().iterator();
		while (keys.hasNext())
		{
			Object key = keys.next();
			if (attributes.get(key) instanceof IAttributeSet)
			{
				names.add(key);
			}
		}
		Collections.sort(names, new Comparator()
		{
			public int compare( Object a, Object b )
			{
				long ia = indexOf((IAttributeSet)attributes.get(a));
				long ib = indexOf((IAttributeSet)attributes.get(b));
				if (ia != ib)
				{
					return ia < ib ? -1 : 1;
				}
				return ((String)a).compareTo((String)b);
			}
		});
		Iterator iter = names.iterator();
		while (iter.hasNext())
		{
			String name = (String)iter.next();
			m_descriptions.put(name, new AttributeDescriptionImpl((IAttributeSet)attributes.get(name), configServer));
		}
	}

	private static long indexOf( IAttributeSet set )
	{
		Object index = set.getAttribute(INDEX_ATTRIBUTE);
		return (index instanceof Number) ? ((Number)index).longValue() : Long.MAX_VALUE;
	}

	public IAttributeDescription getAttributeDescription( String name )
	{
		return name == null ? null : (IAttributeDescription)m_descriptions.get(name);
	}

	/**
	 * Walks the path from these descriptions down. Below a list or an unenumerated map a
	 * component may be a list index or map key instead of the entry description's name: it then
	 * stands for the (only) entry description, so value paths like "servers.3.port" resolve.
	 * @return the description, or null if there is none at the path (or the path is empty)
	 */
	public IAttributeDescription getAttributeDescription( IConfigPath path )
	{
		if (path == null || path.size() == 0)
		{
			return null;
		}
		AttributeDescriptionMapImpl map = this;
		IAttributeDescription parent = null;
		IAttributeDescription found = null;
		for (int i = 0; i < path.size(); i++)
		{
			String component = path.getComponent(i);
			found = map.getAttributeDescription(component);
			if (found == null && parent != null && isCollection(parent) && map.size() > 0)
			{
				found = (IAttributeDescription)map.m_descriptions.values().iterator().next();
			}
			if (found == null)
			{
				return null;
			}
			parent = found;
			map = ((AttributeDescriptionImpl)found).getAttributeDescriptions();
		}
		return found;
	}

	/**
	 * Stores a copy of the description under the name (replacing any), owned by this map's type.
	 */
	public void setAttributeDescription( String name, IAttributeDescription description ) throws ConfigServiceException
	{
		checkName(name);
		if (description == null)
		{
			throw new ConfigServiceException("adm-set-description-is-null", new Object[] { name });
		}
		AttributeDescriptionImpl copy = (AttributeDescriptionImpl)Util.validateAttributeDescriptionValue(description);
		copy.setOwner(m_owner);
		AttributeDescriptionImpl old = (AttributeDescriptionImpl)m_descriptions.put(name, copy);
		if (old != null)
		{
			old.setOwner(null);
		}
		setModified();
	}

	public void setAttributeDescription( IConfigPath path, IAttributeDescription description ) throws ConfigServiceException
	{
		checkPath(path);
		if (path.size() == 1)
		{
			setAttributeDescription(path.getComponent(0), description);
			return;
		}
		parentOf(path).setAttributeDescription(path.getLastComponent(), description);
	}

	/** @return the removed description, or null if there was none with the name */
	public IAttributeDescription removeAttributeDescription( String name ) throws ConfigServiceException
	{
		if (name == null)
		{
			return null;
		}
		AttributeDescriptionImpl old = (AttributeDescriptionImpl)m_descriptions.remove(name);
		if (old != null)
		{
			old.setOwner(null);
			setModified();
		}
		return old;
	}

	public IAttributeDescription removeAttributeDescription( IConfigPath path ) throws ConfigServiceException
	{
		checkPath(path);
		if (path.size() == 1)
		{
			return removeAttributeDescription(path.getComponent(0));
		}
		IAttributeDescription parent = getAttributeDescription(path.subPath(0, path.size() - 1));
		if (parent == null)
		{
			return null;
		}
		return ((AttributeDescriptionImpl)parent).removeAttributeDescription(path.getLastComponent());
	}

	/** The names in order (a copy). */
	public Set getAttributeDescriptionNames()
	{
		return new LinkedHashSet(m_descriptions.keySet());
	}

	public int size()
	{
		return m_descriptions.size();
	}

	/** "name [Type] = { ... }" for every child, indented by four blanks per level. */
	public String toString( int indent )
	{
		StringBuffer indentStr = new StringBuffer();
		for (int i = 0; i < indent; i++)
		{
			indentStr.append("    ");
		}
		StringBuffer buffer = new StringBuffer();
		Iterator entries = m_descriptions.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			AttributeDescriptionImpl description = (AttributeDescriptionImpl)entry.getValue();
			buffer.append(indentStr).append(entry.getKey()).append(' ');
			if (description.getType() == null)
			{
				buffer.append("[any] =\n");
			}
			else
			{
				buffer.append(description.toString(indent));
			}
		}
		return buffer.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	/** One nested set for each child, named like it, holding its position as "index". */
	public void toAttributeSet( IAttributeSet attrSet )
	{
		try
		{
			int index = 0;
			Iterator entries = m_descriptions.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry)entries.next();
				IAttributeSet childSet = attrSet.createAttributeSet((String)entry.getKey());
				((AttributeDescriptionImpl)entry.getValue()).toAttributeSet(childSet);
				childSet.setIntegerAttribute(INDEX_ATTRIBUTE, Integer.valueOf(index++));
			}
		}
		catch (ConfigServiceRuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException("adm-to-attr-set-failed", e);
		}
	}

	/** Makes the type the owner of these descriptions and of all descriptions below them. */
	public void setOwner( IConfigType owner ) throws ConfigServiceException
	{
		m_owner = owner;
		Iterator children = m_descriptions.values().iterator();
		while (children.hasNext())
		{
			((AttributeDescriptionImpl)children.next()).setOwner(owner);
		}
	}

	/** A deep copy (every child copied) with no owner. */
	public Object clone()
	{
		try
		{
			AttributeDescriptionMapImpl copy = (AttributeDescriptionMapImpl)super.clone();
			copy.m_owner = null;
			copy.m_descriptions = new LinkedHashMap();
			Iterator entries = m_descriptions.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry)entries.next();
				copy.m_descriptions.put(entry.getKey(), ((AttributeDescriptionImpl)entry.getValue()).clone());
			}
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new ConfigServiceRuntimeException("adm-clone-failed", e);
		}
	}

	private void setModified()
	{
		if (m_owner instanceof ConfigTypeImpl)
		{
			((ConfigTypeImpl)m_owner).setModified();
		}
	}

	private AttributeDescriptionImpl parentOf( IConfigPath path ) throws ConfigServiceException
	{
		IAttributeDescription parent = getAttributeDescription(path.subPath(0, path.size() - 1));
		if (parent == null)
		{
			throw new ConfigServiceException("adm-path-not-found", new Object[] { path.toString() });
		}
		return (AttributeDescriptionImpl)parent;
	}

	private static boolean isCollection( IAttributeDescription description )
	{
		return description.getType() == IAttributeList.class
			|| description.getProperty("mx.config.unenumMap") != null;
	}

	private static void checkName( String name ) throws ConfigServiceException
	{
		Util.validateAttributeDescriptionName(name);
		if (name.length() == 0)
		{
			throw new ConfigServiceException("adm-name-invalid", new Object[] { name });
		}
	}

	private static void checkPath( IConfigPath path ) throws ConfigServiceException
	{
		if (path == null || path.size() == 0)
		{
			throw new ConfigServiceException("adm-path-not-found", new Object[] { String.valueOf(path) });
		}
	}
}
