package com.bradetec.mx.config;

import java.util.Map;

/**
 * A String-keyed map of attribute values, validated against an optional description.
 */
public interface IAttributeMap extends Map
{
	public Object getAttribute( String name );

	public Object getAttribute( IConfigPath path );

	public void setAttribute( String name, Object value ) throws ConfigAttributeException;

	public void setAttribute( IConfigPath path, Object value ) throws ConfigAttributeException;

	public Object removeAttribute( String name ) throws ConfigAttributeException;

	public Object removeAttribute( IConfigPath path ) throws ConfigAttributeException;

	public IAttributeMetaData getAttributeMetaData( String name );

	/** An unattached map described by the child description of that name */
	public IAttributeMap createAttributeMap( String name ) throws ConfigAttributeException;

	/** An unattached list described by the child description of that name */
	public IAttributeList createAttributeList( String name ) throws ConfigAttributeException;

	public IAttributeDescription getAttributeDescription();

	public IConfigPath getAttributeName();

	public void validateComplete() throws ConfigAttributeException;

	public String toXML();

	public Object clone();
}
