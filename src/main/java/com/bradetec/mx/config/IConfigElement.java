package com.bradetec.mx.config;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * A named directory element holding typed attributes, an optional BLOB, tool meta attributes
 * and an annotation. It may be an instance of a prototype and inherit its attributes.
 */
public interface IConfigElement extends IAttributeMap
{
	public String getName();

	public void setName( String name ) throws ConfigServiceException;

	public InputStream getInputStream() throws ConfigServiceException;

	public void setInputStream( InputStream stream ) throws ConfigServiceException;

	public IConfigPath[] getReferences() throws ConfigServiceException;

	public HashMap getMetaAttributes() throws ConfigServiceException;

	public IConfigPrototype getPrototype();

	public boolean isPrototypeInstance();

	public void unshare() throws ConfigServiceException;

	public IConfigPrototype createPrototype( String name ) throws ConfigServiceException;

	public void refresh() throws ConfigServiceException;

	public Set getSubElements() throws ConfigServiceException;

	public IConfigServer getConfigServer();

	public boolean isModified();

	public boolean isNew();

	public boolean isRemoved();

	public String getAnnotation();

	public void setAnnotation( String value );
}
