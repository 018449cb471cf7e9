package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigServer;

/**
 * Static helpers of the config tools.
 */
public final class ConfigHelper
{
	private ConfigHelper()
	{
	}

	/** A Java identifier part made from a schema or attribute name */
	public static String generateName( String name )
	{
		throw new UnsupportedOperationException("generateName");
	}

	/** Stores a local file as an MF_FILE element in the DS folder */
	public static void importFile( IConfigServer configServer, String dsFolder, String localFile, String user, boolean overwrite ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("importFile");
	}
}
