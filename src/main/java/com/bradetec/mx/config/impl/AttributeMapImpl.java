package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.util.HashMap;
import java.util.Set;

/**
 * The map twin of AttributeListImpl: String keys to values that are validated against the
 * description, nested maps and lists, references resolved on read and values inherited from
 * a prototype.
 */
public class AttributeMapImpl extends HashMap implements IAttributeMap
{
	/** Marks an attribute deleted in an instance, masking the prototype's value */
	public static class RemovedAttribute
	{
		public RemovedAttribute()
		{
		}
	}

	protected ConfigServer m_configServer;

	protected IAttributeDescription m_attrDescription;

	protected IConfigElement m_owner;

	protected IConfigElement m_instanceOwner;

	public AttributeMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	public AttributeMapImpl( IAttributeDescription attrDescription )
	{
		m_attrDescription = attrDescription;
		m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
	}

	public AttributeMapImpl( IAttributeSet attrSet, IAttributeDescription attrDescription, ConfigServer configServer, boolean filterDefaults )
	  throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("AttributeMapImpl(IAttributeSet)");
	}

	public AttributeMapImpl( AttributeMapImpl attributeMap ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("AttributeMapImpl(AttributeMapImpl)");
	}

	public Object getAttribute( String name )
	{
		throw new UnsupportedOperationException("getAttribute");
	}

	public Object getAttribute( IConfigPath path )
	{
		throw new UnsupportedOperationException("getAttribute");
	}

	public void setAttribute( String name, Object value ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("setAttribute");
	}

	public void setAttribute( IConfigPath path, Object value ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("setAttribute");
	}

	public Object removeAttribute( String name ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("removeAttribute");
	}

	public Object removeAttribute( IConfigPath path ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("removeAttribute");
	}

	public IAttributeMetaData getAttributeMetaData( String name )
	{
		throw new UnsupportedOperationException("getAttributeMetaData");
	}

	public IAttributeMap createAttributeMap( String name ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("createAttributeMap");
	}

	public IAttributeList createAttributeList( String name ) throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("createAttributeList");
	}

	public IAttributeDescription getAttributeDescription()
	{
		return m_attrDescription;
	}

	public IConfigPath getAttributeName()
	{
		throw new UnsupportedOperationException("getAttributeName");
	}

	public void validateComplete() throws ConfigAttributeException
	{
		throw new UnsupportedOperationException("validateComplete");
	}

	public String toXML()
	{
		throw new UnsupportedOperationException("toXML");
	}

	public String toString( int indent, boolean isFromPrototype )
	{
		throw new UnsupportedOperationException("toString");
	}

	public Object clone()
	{
		throw new UnsupportedOperationException("clone");
	}

	protected Object clone( ConfigServer configServer ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("clone");
	}

	public Object _get( Object key )
	{
		return super.get(key);
	}

	public Object _get( IConfigPath path )
	{
		throw new UnsupportedOperationException("_get");
	}

	public Set _keySet()
	{
		return super.keySet();
	}

	protected void _clear()
	{
		super.clear();
	}

	public Object put( Object key, Object value, boolean notify )
	{
		throw new UnsupportedOperationException("put");
	}

	protected IAttributeMap getProtoMap()
	{
		throw new UnsupportedOperationException("getProtoMap");
	}

	protected void getSubElements( Set subElements ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getSubElements");
	}

	protected void setOwner( IConfigElement configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setOwner");
	}

	protected void setParent( String attributeName, Object parent ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setParent");
	}

	protected void toAttributeSet( IAttributeSet attrSet ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("toAttributeSet");
	}

	protected void toAttributeSet( IAttributeSet attrSet, boolean overlay ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("toAttributeSet");
	}
}
