package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The properties (facets, default, fixed, occurrences ...) of one attribute description.
 * <p>
 * A property name has at least three non-empty, '.'-separated parts:
 * "[reserved prefix].[category].[name]" ("mx.config.minOccurs", "ws.gui.label"). The prefixes
 * ws and mx are the reserved ones; the parser of bean documents also parks a property under a
 * longer, class-qualified name while it reads an unenumerated map, so other prefixes are accepted.
 * <p>
 * The values of the properties that the description code reads are type-checked here:
 * <ul>
 * <li>Long: mx.config.whiteSpace, length, minLength, maxLength, totalDigits, fractionDigits,
 * minOccurs, maxOccurs (an Integer is widened to a Long);
 * <li>Boolean: mx.config.hidden;
 * <li>String: mx.config.simpleTypeName, schemaTypeName, schemaAnnotation, unenumMap;
 * <li>an attribute list: mx.config.enumeration (String entries) and mx.config.pattern (map
 * entries holding mx.config.regex.pattern).
 * </ul>
 * Any other property holds a String, Boolean, Integer, Long, BigDecimal, Date, byte[], reference,
 * attribute list or attribute map. The names are kept in sorted order.
 */
public class PropertyMapImpl implements Cloneable
{
	/** Properties whose value must be a Long. */
	private static final Set LONG_PROPERTIES = setOf(new String[] {
		"mx.config.whiteSpace", "mx.config.length", "mx.config.minLength", "mx.config.maxLength",
		"mx.config.totalDigits", "mx.config.fractionDigits", "mx.config.minOccurs", "mx.config.maxOccurs" });

	/** Properties whose value must be a String. */
	private static final Set STRING_PROPERTIES = setOf(new String[] {
		"mx.config.simpleTypeName", "mx.config.schemaTypeName", "mx.config.schemaAnnotation", "mx.config.unenumMap" });

	/** Properties whose value must be an attribute list. */
	private static final Set LIST_PROPERTIES = setOf(new String[] { "mx.config.enumeration", "mx.config.pattern" });

	/** The one attribute of the mf system that an attribute set may carry besides the properties. */
	private static final String MF_SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

	protected ConfigServer m_configServer;

	/** name to value, sorted by name */
	private TreeMap m_properties = new TreeMap();

	public PropertyMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	/**
	 * The properties stored in the "properties" attribute set of a description. Nested lists and
	 * sets become attribute lists and maps, references config references.
	 */
	public PropertyMapImpl( IAttributeSet properties, ConfigServer configServer ) throws ConfigServiceException
	{
		m_configServer = configServer;
		if (properties == null)
		{
			return;
		}
		Map attributes = properties.getAttributes();
		Iterator names = new TreeSet(attributes.keySet()).iterator();
		while (names.hasNext())
		{
			String name = (String)names.next();
			if (name.equals(MF_SYSTEM_ATTRIBUTES))
			{
				continue;
			}
			Object value = attributes.get(name);
			try
			{
				value = Util.validateAttributeValue(pathOf(name), value, configServer, null, false);
			}
			catch (ConfigServiceException e)
			{
				throw new ConfigServiceException("pm-init-failed", new Object[] { name }, e);
			}
			setProperty(name, value);
		}
	}

	public Object getProperty( String name )
	{
		return name == null ? null : m_properties.get(name);
	}

	/**
	 * Sets a property; a null value removes it.
	 * @throws ConfigServiceException if the name does not follow the pattern or the value is not
	 * of the property's type
	 */
	public void setProperty( String name, Object value ) throws ConfigServiceException
	{
		checkName(name);
		if (value == null)
		{
			removeProperty(name);
			return;
		}
		m_properties.put(name, checkValue(name, value));
	}

	public Object removeProperty( String name ) throws ConfigServiceException
	{
		if (name == null)
		{
			return null;
		}
		return m_properties.remove(name);
	}

	/** The property names, sorted (a copy). */
	public Set getPropertyNames()
	{
		return new TreeSet(m_properties.keySet());
	}

	public boolean isEmpty()
	{
		return m_properties.isEmpty();
	}

	public int size()
	{
		return m_properties.size();
	}

	/** One "name = value" line for each property, indented by four blanks per level. */
	public String toString( int indent )
	{
		StringBuffer indentStr = new StringBuffer();
		for (int i = 0; i < indent; i++)
		{
			indentStr.append("    ");
		}
		StringBuffer buffer = new StringBuffer();
		Iterator entries = m_properties.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			buffer.append(indentStr).append(entry.getKey()).append(" = ");
			buffer.append(formatValue(entry.getValue())).append('\n');
		}
		return buffer.toString();
	}

	public String toString()
	{
		return toString(0);
	}

	/** Writes every property as a typed attribute of the set (lists and maps nested). */
	public void toAttributeSet( IAttributeSet attrSet )
	{
		Iterator entries = m_properties.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry)entries.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();
			try
			{
				AttributeMapImpl.setDSAttribute(attrSet, name, value);
			}
			catch (Exception e)
			{
				throw new ConfigServiceRuntimeException("pm-to-attr-set-failed", e);
			}
		}
	}

	/** A copy whose list, map, date and byte values are copies too. */
	public Object clone()
	{
		try
		{
			PropertyMapImpl copy = (PropertyMapImpl)super.clone();
			copy.m_properties = new TreeMap();
			Iterator entries = m_properties.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry)entries.next();
				Object value = entry.getValue();
				if (value instanceof IAttributeList)
				{
					value = ((IAttributeList)value).clone();
				}
				else if (value instanceof IAttributeMap)
				{
					value = ((IAttributeMap)value).clone();
				}
				else if (value instanceof Date)
				{
					value = ((Date)value).clone();
				}
				else if (value instanceof byte[])
				{
					value = ((byte[])value).clone();
				}
				copy.m_properties.put(entry.getKey(), value);
			}
			return copy;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException("pm-clone-failed", e);
		}
	}

	private static void checkName( String name ) throws ConfigServiceException
	{
		boolean valid = name != null;
		if (valid)
		{
			String[] parts = name.split("\\.", -1);
			valid = parts.length >= 3;
			for (int i = 0; valid && i < parts.length; i++)
			{
				valid = parts[i].trim().length() > 0;
			}
		}
		if (!valid)
		{
			throw new ConfigServiceException("pm-property-name-invalid", new Object[] { name });
		}
	}

	private static Object checkValue( String name, Object value ) throws ConfigServiceException
	{
		String expected = null;
		if (LONG_PROPERTIES.contains(name))
		{
			if (value instanceof Integer || value instanceof Short)
			{
				return Long.valueOf(((Number)value).longValue());
			}
			if (!(value instanceof Long))
			{
				expected = Long.class.getName();
			}
		}
		else if (STRING_PROPERTIES.contains(name))
		{
			if (!(value instanceof String))
			{
				expected = String.class.getName();
			}
		}
		else if (LIST_PROPERTIES.contains(name))
		{
			if (!(value instanceof AttributeListImpl))
			{
				expected = IAttributeList.class.getName();
			}
		}
		else if (name.equals("mx.config.hidden"))
		{
			if (!(value instanceof Boolean))
			{
				expected = Boolean.class.getName();
			}
		}
		else if (!(value instanceof String || value instanceof Boolean || value instanceof Integer
			|| value instanceof Long || value instanceof BigDecimal || value instanceof Date
			|| value instanceof byte[] || value instanceof ConfigReference
			|| value instanceof AttributeListImpl || value instanceof AttributeMapImpl))
		{
			expected = "String, Boolean, Integer, Long, BigDecimal, Date, byte[], IConfigElement, IAttributeList or IAttributeMap";
		}
		if (expected != null)
		{
			throw new ConfigServiceException("pm-property-value-invalid-type",
				new Object[] { name, value.getClass().getName(), expected });
		}
		return value;
	}

	private static String formatValue( Object value )
	{
		if (value instanceof IAttributeList)
		{
			IAttributeList list = (IAttributeList)value;
			StringBuffer buffer = new StringBuffer("[");
			for (int i = 0; i < list.size(); i++)
			{
				if (i > 0)
				{
					buffer.append(", ");
				}
				buffer.append(formatValue(list.getAttribute(i)));
			}
			return buffer.append(']').toString();
		}
		if (value instanceof IAttributeMap)
		{
			IAttributeMap map = (IAttributeMap)value;
			StringBuffer buffer = new StringBuffer("{");
			Iterator keys = new TreeSet(((Map)map).keySet()).iterator();
			while (keys.hasNext())
			{
				String key = (String)keys.next();
				buffer.append(key).append(" = ").append(formatValue(map.getAttribute(key)));
				if (keys.hasNext())
				{
					buffer.append(", ");
				}
			}
			return buffer.append('}').toString();
		}
		return value == null ? "null" : Util.toString(value);
	}

	/** A one-component path: property names hold dots that are not path separators. */
	private static ConfigPathImpl pathOf( String name )
	{
		return new ConfigPathImpl(new String[] { name });
	}

	private static Set setOf( String[] names )
	{
		return new TreeSet(java.util.Arrays.asList(names));
	}
}
