package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.util.Set;

/**
 * The ordered, name-keyed child attribute descriptions of one description or type.
 */
public class AttributeDescriptionMapImpl implements Cloneable
{
	protected ConfigServer m_configServer;

	public AttributeDescriptionMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	public AttributeDescriptionMapImpl( IAttributeSet descriptions, ConfigServer configServer )
	{
		throw new UnsupportedOperationException("AttributeDescriptionMapImpl(IAttributeSet)");
	}

	public IAttributeDescription getAttributeDescription( String name )
	{
		throw new UnsupportedOperationException("getAttributeDescription");
	}

	public IAttributeDescription getAttributeDescription( IConfigPath path )
	{
		throw new UnsupportedOperationException("getAttributeDescription");
	}

	public void setAttributeDescription( String name, IAttributeDescription description ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setAttributeDescription");
	}

	public void setAttributeDescription( IConfigPath path, IAttributeDescription description ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setAttributeDescription");
	}

	public IAttributeDescription removeAttributeDescription( String name ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeAttributeDescription");
	}

	public IAttributeDescription removeAttributeDescription( IConfigPath path ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeAttributeDescription");
	}

	public Set getAttributeDescriptionNames()
	{
		throw new UnsupportedOperationException("getAttributeDescriptionNames");
	}

	public int size()
	{
		throw new UnsupportedOperationException("size");
	}

	public String toString( int indent )
	{
		throw new UnsupportedOperationException("toString");
	}

	public void toAttributeSet( IAttributeSet attrSet )
	{
		throw new UnsupportedOperationException("toAttributeSet");
	}

	public void setOwner( IConfigType owner ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setOwner");
	}

	public Object clone()
	{
		throw new UnsupportedOperationException("clone");
	}
}
