package com.bradetec.mx.config;

/**
 * An ordered, mutable list of String components that names an attribute: the attribute name,
 * then map keys and list indexes. The String form joins the components with '.'.
 */
public interface IConfigPath
{
	public int size();

	public String getFirstComponent();

	public String getLastComponent();

	public String getComponent( int index );

	public void setComponent( int index, String component );

	public void insertComponent( int index, String component );

	public void removeComponent( int index );

	/** Appends to this path and returns it */
	public IConfigPath append( String path );

	public IConfigPath append( String[] path );

	public IConfigPath append( IConfigPath path );

	public IConfigPath insert( int index, String path );

	public IConfigPath insert( int index, String[] path );

	public IConfigPath insert( int index, IConfigPath path );

	public IConfigPath substitute( String component );

	public IConfigPath substitute( String[] components );

	public IConfigPath subPath( int beginIndex );

	public IConfigPath subPath( int beginIndex, int endIndex );
}
