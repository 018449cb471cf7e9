package com.bradetec.mx.config;

import com.bradetec.mx.config.impl.ConfigPathImpl;

import java.util.UUID;

/**
 * Creates the simple config objects.
 */
public final class ConfigFactory
{
	private ConfigFactory()
	{
	}

	/** A path from its '.'-separated String form */
	public static IConfigPath createConfigPath( String path )
	{
		return new ConfigPathImpl(path);
	}

	/** A unique name segment */
	public static String createGUID()
	{
		return UUID.randomUUID().toString();
	}
}
