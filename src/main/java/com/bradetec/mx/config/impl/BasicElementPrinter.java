/*
 * Builds a readable text dump of a configuration element. toString writes the identity line first.
 * For directory elements it then adds the super element name, if any, and the attributes. printSet
 * and printValue recurse into nested sets and lists, indenting each level four more spaces.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Iterator;
import java.util.TreeSet;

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

	/** The identity on the first line, then one line per attribute, nested ones indented */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		IElementIdentity identity = m_element.getIdentity();
		buffer.append(identity.getName()).append(" [type=").append(identity.getType())
			.append(", version=").append(identity.getVersion())
			.append(", releaseVersion=").append(identity.getReleaseVersion()).append("]\n");
		// Elements that are not directory elements print only the identity line.
		if (m_element instanceof IDirElement)
		{
			IDirElement dirElement = (IDirElement)m_element;
			if (dirElement.getSuperElementName() != null)
			{
				buffer.append("    super = ").append(dirElement.getSuperElementName()).append('\n');
			}
			printSet(buffer, dirElement.getAttributes(), "    ");
		}
		return buffer.toString();
	}

	private static void printSet( StringBuffer buffer, IAttributeSet set, String indent )
	{
		// Copying the keys into a TreeSet sorts the names, so the output order does not depend on
		// the map's iteration order.
		Iterator names = new TreeSet(set.getAttributes().keySet()).iterator();
		while (names.hasNext())
		{
			String name = (String)names.next();
			printValue(buffer, name, set.getAttribute(name), indent);
		}
	}

	private static void printValue( StringBuffer buffer, String name, Object value, String indent )
	{
		if (value instanceof IAttributeSet)
		{
			buffer.append(indent).append(name).append(" =\n");
			printSet(buffer, (IAttributeSet)value, indent + "    ");
		}
		else if (value instanceof IAttributeList)
		{
			IAttributeList list = (IAttributeList)value;
			buffer.append(indent).append(name).append(" =\n");
			// List items are printed under their index as the name: a two-item list gives lines "0
			// = ..." and "1 = ...".
			for (int i = 0; i < list.getCount(); i++)
			{
				printValue(buffer, String.valueOf(i), list.getItem(i), indent + "    ");
			}
		}
		else
		{
			// Leaf values are formatted by Util.toString.
			buffer.append(indent).append(name).append(" = ").append(Util.toString(value)).append('\n');
		}
	}
}
