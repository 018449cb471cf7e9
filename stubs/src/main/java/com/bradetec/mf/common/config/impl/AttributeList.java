/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * Attribute list; items are values of the supported types, nested sets and nested lists.
 */
public class AttributeList implements IAttributeList, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<Object> m_items = new ArrayList<Object>();

	public int getCount()
	{
		return m_items.size();
	}

	public Object getItem(int i)
	{
		return m_items.get(i);
	}

	public IAttributeSet addNewAttributeSetItem()
	{
		AttributeSet set = new AttributeSet();
		m_items.add(set);
		return set;
	}

	public IAttributeList addNewAttributeListItem()
	{
		AttributeList list = new AttributeList();
		m_items.add(list);
		return list;
	}

	public void addStringItem(String v) throws ConfigException
	{
		addItem(v);
	}

	public void addIntegerItem(Integer v) throws ConfigException
	{
		addItem(v);
	}

	public void addLongItem(Long v) throws ConfigException
	{
		addItem(v);
	}

	public void addDecimalItem(BigDecimal v) throws ConfigException
	{
		addItem(v);
	}

	public void addDateItem(Date v) throws ConfigException
	{
		addItem(v);
	}

	public void addBooleanItem(Boolean v) throws ConfigException
	{
		addItem(v);
	}

	public void addReferenceItem(Reference v) throws ConfigException
	{
		addItem(v);
	}

	public void addBytesItem(byte[] v) throws ConfigException
	{
		addItem(v);
	}

	/** Appends an item of any supported type; null is refused. */
	public void addItem(Object v) throws ConfigException
	{
		if (v == null)
		{
			throw new ConfigException("A list item may not be null");
		}
		m_items.add(v);
	}

	/** Removes the item at the index. */
	public void removeItem(int i)
	{
		m_items.remove(i);
	}

	/** Deep copy (see AttributeSet.copy). */
	public AttributeList copy(boolean exact)
	{
		AttributeList res = new AttributeList();
		for (Object item : m_items)
		{
			res.m_items.add(AttributeSet.copyValue(item, exact));
		}
		return res;
	}

	@Override
	public String toString()
	{
		return m_items.toString();
	}
}
