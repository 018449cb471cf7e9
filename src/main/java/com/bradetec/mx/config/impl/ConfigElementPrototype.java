package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

/**
 * A template element made from an element's attributes; its instances inherit them.
 */
public class ConfigElementPrototype extends ConfigElementImpl implements IConfigPrototype
{
	public ConfigElementPrototype( String name, ConfigElementImpl configElement ) throws ConfigServiceException
	{
		super(name, configElement, true);
	}

	protected ConfigElementPrototype( IDirElement dsElement, ConfigServer configServer ) throws ConfigServiceException
	{
		super(dsElement, configServer);
	}

	public IConfigElement newInstance( String name ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("newInstance");
	}
}
