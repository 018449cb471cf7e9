package com.bradetec.mx.config;

import java.io.File;
import java.util.Iterator;

/**
 * An editable document of initial attribute values for one config type and version.
 */
public interface IInitialValues
{
	public String getType();

	public String getVersion();

	public boolean isNew();

	public Iterator pathIterator();

	public Object get( IConfigPath attrPath );

	public void set( IConfigPath attrPath, Object value );

	public Object remove( IConfigPath attrPath );

	public void validate() throws ConfigServiceException;

	public void save() throws Exception;

	public void saveAs( File file ) throws Exception;
}
