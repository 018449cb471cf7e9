package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;

import java.util.Set;

/**
 * The properties (facets, default, fixed, occurrences ...) of one attribute description.
 */
public class PropertyMapImpl implements Cloneable
{
	protected ConfigServer m_configServer;

	public PropertyMapImpl( ConfigServer configServer )
	{
		m_configServer = configServer;
	}

	public PropertyMapImpl( IAttributeSet properties, ConfigServer configServer ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("PropertyMapImpl(IAttributeSet)");
	}

	public Object getProperty( String name )
	{
		throw new UnsupportedOperationException("getProperty");
	}

	public void setProperty( String name, Object value ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setProperty");
	}

	public Object removeProperty( String name ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeProperty");
	}

	public Set getPropertyNames()
	{
		throw new UnsupportedOperationException("getPropertyNames");
	}

	public boolean isEmpty()
	{
		throw new UnsupportedOperationException("isEmpty");
	}

	public String toString( int indent )
	{
		throw new UnsupportedOperationException("toString");
	}

	public void toAttributeSet( IAttributeSet attrSet )
	{
		throw new UnsupportedOperationException("toAttributeSet");
	}

	public Object clone()
	{
		throw new UnsupportedOperationException("clone");
	}
}
