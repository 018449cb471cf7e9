package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;

import java.util.Collection;

/**
 * Reads a type-definition document into new, unstored config types.
 */
public class ConfigTypeDocument
{
	public static Collection parse( String namespace, String typeURL, ConfigServer configServer, String propertiesPath ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("parse");
	}
}
