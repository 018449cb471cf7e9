/*
 * A List of attribute values that also gives checked access by index and by path. Each mutating
 * method reports failure as a ConfigAttributeException. A path's first component is an index into
 * this list, and the rest is resolved in the nested map or list found there.
 */
package com.bradetec.mx.config;

import java.util.List;

/**
 * A list of attribute values, validated against an optional description.
 */
public interface IAttributeList extends List
{
	public Object getAttribute( int index );

	/**
	 * AttributeMapImpl hands this the subpath that starts at the list's index.
	 */
	public Object getAttribute( IConfigPath path );

	public void addAttribute( Object attribute ) throws ConfigAttributeException;

	public void addAttribute( int index, Object attribute ) throws ConfigAttributeException;

	public void setAttribute( int index, Object attribute ) throws ConfigAttributeException;

	public void setAttribute( IConfigPath path, Object attribute ) throws ConfigAttributeException;

	public Object removeAttribute( int index ) throws ConfigAttributeException;

	public Object removeAttribute( IConfigPath path ) throws ConfigAttributeException;

	public boolean removeAttribute( Object attribute ) throws ConfigAttributeException;

	public void addAttributes( IAttributeList attributes ) throws ConfigAttributeException;

	public void addAttributes( int index, IAttributeList attributes ) throws ConfigAttributeException;

	public boolean removeAttributes( IAttributeList attributes ) throws ConfigAttributeException;

	public IAttributeMetaData getAttributeMetaData( int index );

	public IAttributeMetaData getAttributeMetaData( IConfigPath path );

	public IAttributeMap createAttributeMap( String name ) throws ConfigAttributeException;

	public IAttributeList createAttributeList( String name ) throws ConfigAttributeException;

	public IAttributeDescription getAttributeDescription();

	/**
	 * AttributeMapImpl appends a child map's index to the path returned here.
	 */
	public IConfigPath getAttributeName();

	/**
	 * AttributeMapImpl.validateComplete calls this on each child list it holds.
	 */
	public void validateComplete() throws ConfigAttributeException;

	public String toXML();

	public Object clone();
}
