package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBeanFile;

/**
 * A file stored in the DS: an element of type MF_FILE whose content is its BLOB.
 */
public class ConfigBeanFileImpl extends ConfigBeanImpl implements IConfigBeanFile
{
	/** The DS element type of files */
	public static final String FILE_TYPE = "MF_FILE";

	/** The release version of file elements */
	public static final String FILE_VERSION = "100";

	/** A new file element */
	public ConfigBeanFileImpl( String name, ConfigServer configServer ) throws ConfigServiceException
	{
		super(name, FILE_TYPE, FILE_VERSION, configServer);
	}

	/** A file element loaded from the DS */
	protected ConfigBeanFileImpl( IDirElement dsElement, ConfigServer configServer ) throws ConfigServiceException
	{
		super(dsElement, configServer);
	}
}
