package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.impl.ConfigServer;

/**
 * Creates config servers over a directory service.
 */
public final class ConfigServerFactory
{
	private ConfigServerFactory()
	{
	}

	/**
	 * A config server that writes straight through to the directory service.
	 *
	 * @param forUpdate false gives a read-only server
	 */
	public static IConfigServer connectConfigServer( IDirectoryFileSystemService ds, boolean forUpdate ) throws ConfigServiceException
	{
		return new ConfigServer(ds, forUpdate, false);
	}
}
