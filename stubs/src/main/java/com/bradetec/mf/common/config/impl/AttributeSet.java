/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Attribute set kept in insertion order. Besides the values it knows which names are inherited
 * from a template (isFromTemplate) and which names were deleted at this level.
 */
public class AttributeSet implements IAttributeSet, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Object> m_values = new LinkedHashMap<String, Object>();
	private final HashSet<String> m_fromTemplate = new HashSet<String>();
	private final TreeSet<String> m_deleted = new TreeSet<String>();

	public Object getAttribute(String n)
	{
		return m_values.get(n);
	}

	public HashMap getAttributes()
	{
		return new HashMap<String, Object>(m_values);
	}

	public IAttributeMetaData getAttributeMetaData(String n)
	{
		return new AttributeMetaData(m_fromTemplate.contains(n));
	}

	public String[] getDeletedAttributesInThisSubclassed()
	{
		return m_deleted.toArray(new String[m_deleted.size()]);
	}

	public IAttributeSet createAttributeSet(String n)
	{
		AttributeSet set = new AttributeSet();
		put(n, set);
		return set;
	}

	public IAttributeList createAttributeList(String n)
	{
		AttributeList list = new AttributeList();
		put(n, list);
		return list;
	}

	public void deleteAttribute(String n)
	{
		// An inherited or absent name is recorded, so the deletion can be carried to a template
		// instance (see MergeUtil).
		if (!m_values.containsKey(n) || m_fromTemplate.contains(n))
		{
			m_deleted.add(n);
		}
		remove(n);
	}

	public void setStringAttribute(String n, String v)
	{
		put(n, v);
	}

	public void setLongAttribute(String n, Long v)
	{
		put(n, v);
	}

	public void setIntegerAttribute(String n, Integer v)
	{
		put(n, v);
	}

	public void setBooleanAttribute(String n, Boolean v)
	{
		put(n, v);
	}

	public void setDecimalAttribute(String n, BigDecimal v)
	{
		put(n, v);
	}

	public void setDateAttribute(String n, Date v)
	{
		put(n, v);
	}

	public void setBytesAttribute(String n, byte[] v)
	{
		put(n, v);
	}

	public void setReferenceAttribute(String n, Reference v)
	{
		put(n, v);
	}

	/** Sets a value of any supported type as this element's own; null deletes the attribute. */
	public void put(String n, Object v)
	{
		if (v == null)
		{
			deleteAttribute(n);
			return;
		}
		m_values.put(n, v);
		m_fromTemplate.remove(n);
		m_deleted.remove(n);
	}

	/** Removes a value without recording a deletion. */
	public void remove(String n)
	{
		m_values.remove(n);
		m_fromTemplate.remove(n);
	}

	/** Snapshot of the names holding a value, in insertion order. */
	public List<String> getNames()
	{
		return new ArrayList<String>(m_values.keySet());
	}

	/** Records a name as deleted at this level. */
	public void addDeleted(String n)
	{
		m_deleted.add(n);
	}

	/** Marks every value, down through nested sets and lists, as inherited from a template. */
	public void markFromTemplate()
	{
		for (Map.Entry<String, Object> e : m_values.entrySet())
		{
			m_fromTemplate.add(e.getKey());
			markFromTemplate(e.getValue());
		}
	}

	static void markFromTemplate(Object v)
	{
		if (v instanceof AttributeSet)
		{
			((AttributeSet)v).markFromTemplate();
		}
		else if (v instanceof AttributeList)
		{
			AttributeList list = (AttributeList)v;
			for (int i = 0; i < list.getCount(); i++)
			{
				markFromTemplate(list.getItem(i));
			}
		}
	}

	/**
	 * Deep copy. With exact, the template marks and deleted names are copied too; otherwise the
	 * copy holds the values only.
	 */
	public AttributeSet copy(boolean exact)
	{
		AttributeSet res = new AttributeSet();
		for (Map.Entry<String, Object> e : m_values.entrySet())
		{
			res.m_values.put(e.getKey(), copyValue(e.getValue(), exact));
		}
		if (exact)
		{
			res.m_fromTemplate.addAll(m_fromTemplate);
			res.m_deleted.addAll(m_deleted);
		}
		return res;
	}

	/** Deep copy of an attribute value (immutable values are shared). */
	public static Object copyValue(Object v, boolean exact)
	{
		if (v instanceof AttributeSet)
		{
			return ((AttributeSet)v).copy(exact);
		}
		if (v instanceof AttributeList)
		{
			return ((AttributeList)v).copy(exact);
		}
		if (v instanceof byte[])
		{
			return ((byte[])v).clone();
		}
		if (v instanceof Date)
		{
			return ((Date)v).clone();
		}
		return v;
	}

	/** Deep value equality (template marks and deleted names are ignored). */
	public static boolean sameValue(Object a, Object b)
	{
		if (a instanceof AttributeSet && b instanceof AttributeSet)
		{
			Map<String, Object> va = ((AttributeSet)a).m_values;
			Map<String, Object> vb = ((AttributeSet)b).m_values;
			if (!va.keySet().equals(vb.keySet()))
			{
				return false;
			}
			for (Map.Entry<String, Object> e : va.entrySet())
			{
				if (!sameValue(e.getValue(), vb.get(e.getKey())))
				{
					return false;
				}
			}
			return true;
		}
		if (a instanceof AttributeList && b instanceof AttributeList)
		{
			AttributeList la = (AttributeList)a;
			AttributeList lb = (AttributeList)b;
			if (la.getCount() != lb.getCount())
			{
				return false;
			}
			for (int i = 0; i < la.getCount(); i++)
			{
				if (!sameValue(la.getItem(i), lb.getItem(i)))
				{
					return false;
				}
			}
			return true;
		}
		if (a instanceof byte[] && b instanceof byte[])
		{
			return Arrays.equals((byte[])a, (byte[])b);
		}
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public String toString()
	{
		return m_values.toString();
	}
}
