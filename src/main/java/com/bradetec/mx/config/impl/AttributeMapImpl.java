package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The map twin of AttributeListImpl: String keys to values that are validated against the
 * description, nested maps and lists, references resolved on read and values inherited from
 * a prototype.
 * <p>
 * get, containsKey and keySet see the values inherited from the prototype map and hide the
 * removed ones; entrySet, values and size see only the values stored in this map.
 */
public class AttributeMapImpl extends java.util.HashMap implements IAttributeMap
{
	/** Marks an attribute deleted in an instance, masking the prototype's value */
	public static class RemovedAttribute
	{
		public RemovedAttribute()
		{
		}
	}

	/** The key under which the DS keeps its system attributes (the annotation) */
	private static final String MF_SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

	/** Equality token; a clone gets a new one */
	protected Object m_identity = new Object();

	protected ConfigServer m_configServer;

	protected IAttributeDescription m_attrDescription;

	protected IConfigElement m_owner;

	/** The element through which this map is accessed */
	protected IConfigElement m_instanceOwner;

	/** Parent map or list, null at the top */
	protected Object m_parent;

	/** The key of this map in a parent map */
	protected String m_attributeName;

	/** Child attribute lists */
	protected HashSet m_lists = new HashSet();

	/** Child attribute maps */
	protected HashSet m_maps = new HashSet();

	/** Config references held by this map */
	protected IdentityHashMap m_refs = new IdentityHashMap();

	/** An undescribed map */
	public AttributeMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	/** A map described by the description, on the description's server */
	public AttributeMapImpl( IAttributeDescription attrDescription )
	{
		m_attrDescription = attrDescription;
		m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
	}

	/**
	 * A map built from a DS attribute set; every value is validated and converted. With
	 * filterDefaults the values equal to their described default are left out.
	 */
	public AttributeMapImpl( IAttributeSet attrSet, IAttributeDescription attrDescription, ConfigServer configServer, boolean filterDefaults )
	  throws ConfigAttributeException
	{
		m_attrDescription = attrDescription;
		m_configServer = configServer;

		Iterator keys = attrSet.getAttributes().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			Object value = attrSet.getAttribute(key);
			if (filterDefaults && Util.isDefaultValue(key, value, m_attrDescription))
			{
				continue;
			}
			try
			{
				storeValue(key, value, filterDefaults);
			}
			catch (ConfigAttributeException e)
			{
				throw e;
			}
			catch (ConfigServiceException e)
			{
				throw new ConfigAttributeException(getAttributeName().append(new String[] { key }), "am-init-failed", e);
			}
		}
	}

	/**
	 * A map holding copies of the other map's values (its own and inherited ones), with the
	 * same description and server.
	 */
	public AttributeMapImpl( AttributeMapImpl attributeMap ) throws ConfigServiceException
	{
		m_attrDescription = attributeMap.m_attrDescription;
		m_configServer = attributeMap.m_configServer;

		Iterator keys = attributeMap.keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			storeValue(key, attributeMap.getRaw(key), true);
		}
	}

	public Object getAttribute( String name )
	{
		return get(name);
	}

	public Object getAttribute( IConfigPath path )
	{
		switch (path.size())
		{
			case 0:
				return null;
			case 1:
				return getAttribute(path.getFirstComponent());
			default:
				// references are resolved on the way, so one at a non-final step gives null
				Object tmp = getAttribute(path.getFirstComponent());
				if (tmp instanceof IAttributeMap)
				{
					return ((AttributeMapImpl)tmp).getAttribute(path.subPath(1));
				}
				else if (tmp instanceof IAttributeList)
				{
					return ((AttributeListImpl)tmp).getAttribute(path.subPath(1));
				}
				return null;
		}
	}

	public void setAttribute( String name, Object value ) throws ConfigAttributeException
	{
		try
		{
			put(name, value);
		}
		catch (ConfigServiceRuntimeException e)
		{
			throw (ConfigAttributeException)e.getLinkedException();
		}
	}

	public void setAttribute( IConfigPath path, Object value ) throws ConfigAttributeException
	{
		try
		{
			switch (path.size())
			{
				case 0:
					break;
				case 1:
					setAttribute(path.getFirstComponent(), value);
					break;
				default:
					Object tmp = getAttribute(path.getFirstComponent());
					if (tmp == null)
					{
						throw new ConfigAttributeException(getAttributeName().append(path),
							"am-set-attr-cp-path-cmpnt-does-not-exist",
							new Object[] { getAttributeName().append(new String[] { path.getFirstComponent() }) });
					}
					if (tmp instanceof IAttributeMap)
					{
						((AttributeMapImpl)tmp).setAttribute(path.subPath(1), value);
					}
					else if (tmp instanceof IAttributeList)
					{
						((AttributeListImpl)tmp).setAttribute(path.subPath(1), value);
					}
					else
					{
						throw new ConfigAttributeException(getAttributeName().append(path),
							"am-set-attr-cp-path-cmpnt-not-collection",
							new Object[] { getAttributeName().append(new String[] { path.getFirstComponent() }) });
					}
			}
		}
		catch (ConfigAttributeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName().append(path), "am-set-attr-cp-failed",
				new Object[] { getAttributeName().append(new String[] { path.getFirstComponent() }) }, e);
		}
	}

	public Object removeAttribute( String name ) throws ConfigAttributeException
	{
		try
		{
			return remove(name);
		}
		catch (ConfigServiceRuntimeException e)
		{
			throw (ConfigAttributeException)e.getLinkedException();
		}
	}

	public Object removeAttribute( IConfigPath path ) throws ConfigAttributeException
	{
		try
		{
			switch (path.size())
			{
				case 0:
					return null;
				case 1:
					return removeAttribute(path.getFirstComponent());
				default:
					Object tmp = get(path.getFirstComponent());
					if (tmp == null)
					{
						throw new ConfigAttributeException(getAttributeName().append(path),
							"am-remove-attr-cp-path-cmpnt-does-not-exist",
							new Object[] { getAttributeName().append(new String[] { path.getFirstComponent() }) });
					}
					if (tmp instanceof IAttributeMap)
					{
						return ((AttributeMapImpl)tmp).removeAttribute(path.subPath(1));
					}
					else if (tmp instanceof IAttributeList)
					{
						return ((AttributeListImpl)tmp).removeAttribute(path.subPath(1));
					}
					// a value that is no collection: nothing is removed
					return null;
			}
		}
		catch (ConfigAttributeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName().append(path), "am-remove-attr-cp-failed",
				new Object[] { getAttributeName().append(new String[] { path.getFirstComponent() }) }, e);
		}
	}

	/**
	 * From the prototype when the value is inherited (an own map for an inherited one while
	 * nothing is set in it) or this map belongs to a prototype, else from the config bean.
	 */
	public IAttributeMetaData getAttributeMetaData( String name )
	{
		Object own = super.get(name);
		if (m_owner instanceof IConfigPrototype || ((own == null || own instanceof AttributeMapImpl && ((AttributeMapImpl)own).setsNothing()) && getProtoRaw(name) != null))
		{
			return AttributeMetaData.s_isFromPrototype;
		}
		return AttributeMetaData.s_isFromConfigBean;
	}

	/** True while every value of this map is inherited from the prototype */
	private boolean setsNothing()
	{
		Iterator keys = _keySet().iterator();
		while (keys.hasNext())
		{
			if (!getAttributeMetaData((String)keys.next()).isFromPrototype())
			{
				return false;
			}
		}
		return true;
	}

	public IAttributeMap createAttributeMap( String name ) throws ConfigAttributeException
	{
		try
		{
			if (m_attrDescription == null)
			{
				return new AttributeMapImpl(m_configServer);
			}
			IAttributeDescription attrDesc = getChildDescription(name, "am-create-am-is-null", "am-create-am-not-defined");
			if (attrDesc.getType() != IAttributeMap.class)
			{
				throw new ConfigAttributeException(getAttributeName(), "am-create-am-not-map", new Object[] { name });
			}
			return new AttributeMapImpl(attrDesc);
		}
		catch (ConfigAttributeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName(), "am-create-am-failed", new Object[] { name }, e);
		}
	}

	public IAttributeList createAttributeList( String name ) throws ConfigAttributeException
	{
		try
		{
			if (m_attrDescription == null)
			{
				return new AttributeListImpl(m_configServer);
			}
			IAttributeDescription attrDesc = getChildDescription(name, "am-create-al-is-null", "am-create-al-not-defined");
			if (attrDesc.getType() != IAttributeList.class)
			{
				throw new ConfigAttributeException(getAttributeName(), "am-create-al-not-list", new Object[] { name });
			}
			return new AttributeListImpl(attrDesc);
		}
		catch (ConfigAttributeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigAttributeException(getAttributeName(), "am-create-al-failed", new Object[] { name }, e);
		}
	}

	/**
	 * The description of the named entry: the entry description of a list or unenumerated map,
	 * else the child description of that name.
	 */
	private IAttributeDescription getChildDescription( String name, String nullKey, String undefinedKey ) throws ConfigAttributeException
	{
		if (name == null)
		{
			throw new ConfigAttributeException(getAttributeName(), nullKey, new Object[] { name });
		}
		IAttributeDescription attrDesc;
		if (isEntryDescribed())
		{
			Iterator names = m_attrDescription.getAttributeDescriptionNames().iterator();
			attrDesc = names.hasNext() ? m_attrDescription.getAttributeDescription((String)names.next()) : null;
		}
		else
		{
			attrDesc = m_attrDescription.getAttributeDescription(name);
		}
		if (attrDesc == null)
		{
			throw new ConfigAttributeException(getAttributeName(), undefinedKey, new Object[] { name });
		}
		return attrDesc;
	}

	/** True when all entries share one description (a list or an unenumerated map) */
	private boolean isEntryDescribed()
	{
		return m_attrDescription.getType() == IAttributeList.class
			|| m_attrDescription.getProperty("mx.config.unenumMap") != null;
	}

	public IAttributeDescription getAttributeDescription()
	{
		return m_attrDescription;
	}

	/** A fresh path on every call: the parent's path and this map's key or index */
	public IConfigPath getAttributeName()
	{
		IConfigPath attributeName;
		if (m_parent instanceof AttributeMapImpl)
		{
			attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
			attributeName.append(new String[] { m_attributeName });
		}
		else if (m_parent instanceof AttributeListImpl)
		{
			attributeName = ((AttributeListImpl)m_parent).getAttributeName();
			attributeName.append(String.valueOf(((AttributeListImpl)m_parent).indexOf(this)));
		}
		else
		{
			attributeName = new ConfigPathImpl();
		}
		return attributeName;
	}

	/** Validates the child maps and lists; a map with no description is not checked */
	public void validateComplete() throws ConfigAttributeException
	{
		if (m_attrDescription == null)
		{
			return;
		}
		Iterator maps = m_maps.iterator();
		while (maps.hasNext())
		{
			((IAttributeMap)maps.next()).validateComplete();
		}
		Iterator lists = m_lists.iterator();
		while (lists.hasNext())
		{
			((IAttributeList)lists.next()).validateComplete();
		}
	}

	/**
	 * One child element per attribute, in the form ConfigBeanDocument reads: the key as the
	 * element name (the entry description's name with a name attribute in an unenumerated map),
	 * references by their name, defaults and empty collections left out.
	 */
	public String toXML()
	{
		StringBuffer buffer = new StringBuffer();
		String entryName = null;
		if (m_attrDescription != null && m_attrDescription.getProperty("mx.config.unenumMap") != null)
		{
			Iterator names = m_attrDescription.getAttributeDescriptionNames().iterator();
			entryName = names.hasNext() ? (String)names.next() : null;
		}
		Iterator keys = orderedKeys().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			if (key.equals(MF_SYSTEM_ATTRIBUTES))
			{
				continue;
			}
			Object value = getRaw(key);
			String content = null;
			boolean crContent = false;
			if (value instanceof AttributeMapImpl)
			{
				content = ((AttributeMapImpl)value).toXML();
				crContent = true;
			}
			else if (value instanceof AttributeListImpl)
			{
				content = ((AttributeListImpl)value).toXML();
				crContent = true;
			}
			else if (!Util.isDefaultValue(key, value, m_attrDescription))
			{
				content = Util.toString(value);
			}
			if (content == null || content.length() == 0)
			{
				continue;
			}
			String name = (entryName != null) ? entryName : key;
			buffer.append('<').append(name);
			if (entryName != null)
			{
				buffer.append(" name=\"").append(key).append('"');
			}
			buffer.append('>');
			if (crContent)
			{
				buffer.append("\r\n");
			}
			buffer.append(content).append("</").append(name).append(">\r\n");
		}
		return buffer.toString();
	}

	public String toString()
	{
		return toString(0, false);
	}

	/** The layout of AttributeListImpl.toString(int, boolean); inherited values are marked :P */
	public String toString( int indent, boolean isFromPrototype )
	{
		StringBuffer buffer = new StringBuffer();
		StringBuffer indentBuf = new StringBuffer();
		for (int i = 0; i < indent; i++)
		{
			indentBuf.append("    ");
		}
		String indentStr = indentBuf.toString();
		Iterator keys = orderedKeys().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			boolean inherited = isFromPrototype || super.get(key) == null;
			Object attrValue = getRaw(key);
			String attrSource = inherited ? ":P" : ":B";
			String className = attrValue.getClass().getName();
			String typeName = className.substring(className.lastIndexOf(".") + 1);
			if (attrValue instanceof AttributeMapImpl)
			{
				buffer.append(indentStr).append(key + "  [" + typeName + attrSource + "] =\n");
				buffer.append(indentStr).append("{\n");
				buffer.append(((AttributeMapImpl)attrValue).toString(indent + 1, inherited));
				buffer.append(indentStr).append("}\n");
			}
			else if (attrValue instanceof AttributeListImpl)
			{
				buffer.append(indentStr).append(key + "  [" + typeName + attrSource + "] =\n");
				buffer.append(indentStr).append("{\n");
				buffer.append(((AttributeListImpl)attrValue).toString(indent + 1, inherited));
				buffer.append(indentStr).append("}\n");
			}
			else
			{
				buffer.append(indentStr).append(key + "  [" + typeName + attrSource + "] = " + Util.toString(attrValue) + "\n");
			}
		}
		return buffer.toString();
	}

	/** The keys in description order, then the others sorted */
	private Set orderedKeys()
	{
		Set keys = keySet();
		Set ordered = new LinkedHashSet();
		if (m_attrDescription != null)
		{
			Iterator names = m_attrDescription.getAttributeDescriptionNames().iterator();
			while (names.hasNext())
			{
				Object name = names.next();
				if (keys.contains(name))
				{
					ordered.add(name);
				}
			}
		}
		ordered.addAll(new TreeSet(keys));
		return ordered;
	}

	public Object clone()
	{
		try
		{
			return clone(m_configServer);
		}
		catch (ConfigServiceException e)
		{
			throw new ConfigServiceRuntimeException("am-clone-failed", e);
		}
	}

	/**
	 * A copy tied to nothing: no owner, no parent, its own identity. Its values are entered
	 * again, so nested maps and lists are copied too.
	 */
	protected Object clone( ConfigServer configServer ) throws ConfigServiceException
	{
		AttributeMapImpl copy = (AttributeMapImpl)super.clone();
		copy.m_configServer = configServer;
		copy.m_identity = new Object();
		copy.m_owner = null;
		copy.m_instanceOwner = null;
		copy.m_parent = null;
		copy.m_attributeName = null;
		copy.m_lists = new HashSet();
		copy.m_maps = new HashSet();
		copy.m_refs = new IdentityHashMap();
		copy._clear();
		Iterator keys = wholeKeys().iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			copy.storeValue(key, (_get(key) != null) ? _get(key) : getRaw(key), true);
		}
		return copy;
	}

	/**
	 * This map's own keys; for a map inside a prototype instance also the keys it inherits: such
	 * a map is copied and written whole, as a new instance writes it.
	 */
	private Set wholeKeys()
	{
		Set keys = new HashSet(_keySet());
		AttributeMapImpl proto = (m_parent == null) ? null : (AttributeMapImpl)getProtoMap();
		if (proto != null)
		{
			keys.addAll(proto.keySet());
		}
		return keys;
	}

	/** The stored value: no reference resolution, no prototype */
	public Object _get( Object key )
	{
		return super.get(key);
	}

	public Object _get( IConfigPath path )
	{
		switch (path.size())
		{
			case 0:
				return null;
			case 1:
				return _get(path.getFirstComponent());
			default:
				Object tmp = _get(path.getFirstComponent());
				if (tmp instanceof IAttributeMap)
				{
					return ((AttributeMapImpl)tmp)._get(path.subPath(1));
				}
				else if (tmp instanceof IAttributeList)
				{
					return ((AttributeListImpl)tmp)._get(path.subPath(1));
				}
				return null;
		}
	}

	/** Only this map's own keys */
	public Set _keySet()
	{
		return super.keySet();
	}

	/** Empties the map without marking the owner modified */
	protected void _clear()
	{
		super.clear();
	}

	/**
	 * The value stored under the key, references resolved: an identity-only bean when the
	 * reference may not be read, null when it can't be resolved. A key not in this map is looked
	 * up in the prototype map; a removed one gives null. An inherited map is handed out as an
	 * own map of this one that inherits its values, an inherited list as an own copy, so that
	 * what is changed in them stays here.
	 */
	public Object get( Object key )
	{
		Object obj = getRaw(key);
		if ((obj instanceof AttributeMapImpl || obj instanceof AttributeListImpl) && super.get(key) == null)
		{
			try
			{
				if (obj instanceof AttributeListImpl)
				{
					storeValue((String)key, obj, false);
				}
				else
				{
					AttributeMapImpl own = new AttributeMapImpl(m_configServer);
					own.m_attrDescription = ((AttributeMapImpl)obj).m_attrDescription;
					setOwnership((String)key, own);
					super.put(key, own);
				}
			}
			catch (ConfigServiceException e)
			{
				throw new ConfigServiceRuntimeException(e);
			}
			obj = super.get(key);
		}
		if (obj instanceof ConfigReference)
		{
			try
			{
				obj = ((ConfigReference)obj).getConfigElement();
			}
			catch (ConfigServiceException e)
			{
				if (e.getLinkedException() instanceof ManagementPermissionDeniedException)
				{
					obj = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)obj);
				}
				else
				{
					obj = null;
				}
			}
		}
		return obj;
	}

	public boolean containsKey( Object key )
	{
		return getRaw(key) != null;
	}

	/** A snapshot of the keys: this map's own (removed ones left out) and the inherited ones */
	public Set keySet()
	{
		Set keys = new HashSet();
		Iterator own = super.keySet().iterator();
		while (own.hasNext())
		{
			Object key = own.next();
			if (!(super.get(key) instanceof RemovedAttribute))
			{
				keys.add(key);
			}
		}
		AttributeMapImpl proto = (AttributeMapImpl)getProtoMap();
		if (proto != null)
		{
			Iterator inherited = proto.keySet().iterator();
			while (inherited.hasNext())
			{
				Object key = inherited.next();
				if (super.get(key) == null)
				{
					keys.add(key);
				}
			}
		}
		return keys;
	}

	/** The stored or inherited value, unresolved; null when removed or absent */
	private Object getRaw( Object key )
	{
		Object obj = super.get(key);
		if (obj == null)
		{
			obj = getProtoRaw(key);
		}
		return (obj instanceof RemovedAttribute) ? null : obj;
	}

	private Object getProtoRaw( Object key )
	{
		AttributeMapImpl proto = (AttributeMapImpl)getProtoMap();
		return (proto == null) ? null : proto.getRaw(key);
	}

	/**
	 * Validates the value, stores it and marks the owner modified. Failures come as a
	 * ConfigServiceRuntimeException holding the ConfigAttributeException.
	 */
	public Object put( Object key, Object value )
	{
		return put(key, value, true);
	}

	/**
	 * Like put(key, value); without notify the owner isn't marked modified, which is how the
	 * values of a DS element are loaded, and values equal to their default are left out when the
	 * server filters defaults.
	 */
	public Object put( Object key, Object value, boolean notify )
	{
		try
		{
			Util.validateAttributeName(key);
			boolean filterDefaults = m_configServer != null && m_configServer.isFilterDefaults();
			if (!notify && filterDefaults && Util.isDefaultValue((String)key, value, m_attrDescription))
			{
				return null;
			}
			Object old = storeValue((String)key, value, filterDefaults);
			if (notify)
			{
				ownerSetModified();
			}
			return old;
		}
		catch (ConfigAttributeException e)
		{
			throw new ConfigServiceRuntimeException(e);
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(
				getAttributeName().append(new String[] { String.valueOf(key) }), "am-put-failed", e));
		}
	}

	/** Validates, takes ownership, stores; the old value is detached and returned */
	private Object storeValue( String key, Object value, boolean filterDefaults ) throws ConfigServiceException
	{
		Object element = Util.validateAttributeValue(getAttributeName().append(new String[] { key }), value,
			m_configServer, m_attrDescription, filterDefaults);
		setOwnership(key, element);
		Object old = super.put(key, element);
		removeOwnership(old);
		return old;
	}

	/** Puts every value; another attribute map gives its stored values, references unresolved */
	public void putAll( Map map )
	{
		if (map instanceof AttributeMapImpl)
		{
			AttributeMapImpl other = (AttributeMapImpl)map;
			Iterator keys = other._keySet().iterator();
			while (keys.hasNext())
			{
				Object key = keys.next();
				put(key, other._get(key));
			}
		}
		else
		{
			Iterator entries = map.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry)entries.next();
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Removes the attribute and returns its value, a reference resolved. An attribute the
	 * prototype holds stays masked by a RemovedAttribute.
	 */
	public Object remove( Object key )
	{
		try
		{
			Object old = getRaw(key);
			if (old == null)
			{
				return null;
			}
			Object stored = (getProtoRaw(key) != null) ? super.put(key, new RemovedAttribute()) : super.remove(key);
			removeOwnership(stored);
			ownerSetModified();
			if (old instanceof ConfigReference)
			{
				old = ((ConfigReference)old).getConfigElement();
			}
			return old;
		}
		catch (Exception e)
		{
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(
				getAttributeName().append(new String[] { String.valueOf(key) }), "am-remove-failed", e));
		}
	}

	/** Removes this map's own values, detaching each */
	public void clear()
	{
		try
		{
			Iterator values = new ArrayList(super.values()).iterator();
			while (values.hasNext())
			{
				removeOwnership(values.next());
			}
			super.clear();
			ownerSetModified();
		}
		catch (ConfigServiceException e)
		{
			throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName(), "am-clear-failed", e));
		}
	}

	/** Equal only to itself and its clones-to-be (by identity token) */
	public boolean equals( Object obj )
	{
		if (obj == null || !obj.getClass().equals(getClass()))
		{
			return false;
		}
		return m_identity == ((AttributeMapImpl)obj).m_identity;
	}

	public int hashCode()
	{
		return m_identity.hashCode();
	}

	private void ownerSetModified()
	{
		if (m_owner != null)
		{
			((ConfigElementImpl)m_owner).setModified();
		}
	}

	/**
	 * The map of the prototype that this map inherits from: the same key's map inside the
	 * parent map's prototype map.
	 */
	protected IAttributeMap getProtoMap()
	{
		if (m_parent instanceof AttributeMapImpl)
		{
			AttributeMapImpl parentProto = (AttributeMapImpl)((AttributeMapImpl)m_parent).getProtoMap();
			if (parentProto != null)
			{
				Object obj = parentProto.getRaw(m_attributeName);
				if (obj instanceof AttributeMapImpl)
				{
					return (AttributeMapImpl)obj;
				}
			}
		}
		return null;
	}

	/** Adds the locally known referenced elements, and theirs, to the set */
	protected void getSubElements( Set subElements ) throws ConfigServiceException
	{
		Iterator refs = m_refs.keySet().iterator();
		while (refs.hasNext())
		{
			IConfigElement element = ((ConfigReference)refs.next()).getLocalConfigElement();
			if (element == null || subElements.contains(element))
			{
				continue;
			}
			subElements.add(element);
			((ConfigElementImpl)element).getSubElements(subElements);
		}
		Iterator maps = m_maps.iterator();
		while (maps.hasNext())
		{
			((AttributeMapImpl)maps.next()).getSubElements(subElements);
		}
		Iterator lists = m_lists.iterator();
		while (lists.hasNext())
		{
			((AttributeListImpl)lists.next()).getSubElements(subElements);
		}
	}

	/** Sets the owner (and the element it is accessed through) of this map and all it holds */
	protected void setOwner( IConfigElement configElement ) throws ConfigServiceException
	{
		Iterator maps = m_maps.iterator();
		while (maps.hasNext())
		{
			((AttributeMapImpl)maps.next()).setOwner(configElement);
		}
		Iterator lists = m_lists.iterator();
		while (lists.hasNext())
		{
			((AttributeListImpl)lists.next()).setOwner(configElement);
		}
		Iterator refs = m_refs.keySet().iterator();
		while (refs.hasNext())
		{
			((ConfigReference)refs.next()).setOwner(configElement);
		}
		m_owner = configElement;
		m_instanceOwner = configElement;
	}

	protected void setParent( String attributeName, Object parent ) throws ConfigServiceException
	{
		if (parent != null && !(parent instanceof AttributeMapImpl) && !(parent instanceof AttributeListImpl))
		{
			throw new ConfigAttributeException(getAttributeName().append(new String[] { attributeName }), "am-set-parent-failed");
		}
		if (parent == this)
		{
			m_parent = null;
		}
		else
		{
			m_parent = parent;
			m_attributeName = attributeName;
		}
	}

	private void setOwnership( String key, Object obj ) throws ConfigServiceException
	{
		if (obj instanceof AttributeMapImpl)
		{
			((AttributeMapImpl)obj).setOwner(m_owner);
			((AttributeMapImpl)obj).setParent(key, this);
			m_maps.add(obj);
		}
		else if (obj instanceof AttributeListImpl)
		{
			((AttributeListImpl)obj).setOwner(m_owner);
			((AttributeListImpl)obj).setParent(key, this);
			m_lists.add(obj);
		}
		else if (obj instanceof ConfigReference)
		{
			((ConfigReference)obj).setOwner(m_owner);
			m_refs.put(obj, obj);
		}
	}

	private void removeOwnership( Object obj ) throws ConfigServiceException
	{
		if (obj instanceof AttributeMapImpl)
		{
			((AttributeMapImpl)obj).setOwner(null);
			((AttributeMapImpl)obj).setParent("", null);
			m_maps.remove(obj);
		}
		else if (obj instanceof AttributeListImpl)
		{
			((AttributeListImpl)obj).setOwner(null);
			((AttributeListImpl)obj).setParent("", null);
			m_lists.remove(obj);
		}
		else if (obj instanceof ConfigReference)
		{
			((ConfigReference)obj).setOwner(null);
			m_refs.remove(obj);
		}
	}

	/** Writes this map's own values as typed DS attributes */
	protected void toAttributeSet( IAttributeSet attrSet ) throws ConfigServiceException
	{
		toAttributeSet(attrSet, false);
	}

	/**
	 * Writes this map's values (see wholeKeys) as typed DS attributes; a RemovedAttribute
	 * deletes. With overlay the set already holds the prototype's values: nested maps are written
	 * into the prototype's sets instead of replacing them.
	 */
	protected void toAttributeSet( IAttributeSet attrSet, boolean overlay ) throws ConfigServiceException
	{
		Iterator keys = (overlay ? _keySet() : wholeKeys()).iterator();
		while (keys.hasNext())
		{
			String key = (String)keys.next();
			Object value = (_get(key) != null) ? _get(key) : getRaw(key);
			try
			{
				if (value instanceof RemovedAttribute)
				{
					attrSet.deleteAttribute(key);
				}
				else if (overlay && value instanceof AttributeMapImpl && attrSet.getAttribute(key) instanceof IAttributeSet)
				{
					((AttributeMapImpl)value).toAttributeSet((IAttributeSet)attrSet.getAttribute(key), true);
				}
				else
				{
					setDSAttribute(attrSet, key, value);
				}
			}
			catch (ConfigServiceException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ConfigAttributeException(getAttributeName().append(new String[] { key }), "am-to-attr-set-failed", e);
			}
		}
	}

	/** Writes one value (a scalar, reference, list or map) as a typed DS attribute of the set */
	static void setDSAttribute( IAttributeSet attrSet, String key, Object value ) throws Exception
	{
		if (value instanceof AttributeMapImpl)
		{
			((AttributeMapImpl)value).toAttributeSet(attrSet.createAttributeSet(key));
		}
		else if (value instanceof AttributeListImpl)
		{
			((AttributeListImpl)value).toDSAttributeList(attrSet.createAttributeList(key));
		}
		else if (value instanceof String)
		{
			attrSet.setStringAttribute(key, (String)value);
		}
		else if (value instanceof Integer)
		{
			attrSet.setIntegerAttribute(key, (Integer)value);
		}
		else if (value instanceof Long)
		{
			attrSet.setLongAttribute(key, (Long)value);
		}
		else if (value instanceof BigDecimal)
		{
			attrSet.setDecimalAttribute(key, (BigDecimal)value);
		}
		else if (value instanceof Date)
		{
			attrSet.setDateAttribute(key, (Date)value);
		}
		else if (value instanceof Boolean)
		{
			attrSet.setBooleanAttribute(key, (Boolean)value);
		}
		else if (value instanceof ConfigReference)
		{
			attrSet.setReferenceAttribute(key, new Reference(((ConfigReference)value).getElementName()));
		}
		else if (value instanceof byte[])
		{
			attrSet.setBytesAttribute(key, (byte[])value);
		}
	}
}
