package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.util.Map;

/**
 * A config element described and validated by a config type.
 */
public class ConfigBeanImpl extends ConfigElementImpl implements IConfigBean
{
	public ConfigBeanImpl( String name, String typeName, String typeVersion, ConfigServer configServer ) throws ConfigServiceException
	{
		super(name, typeName, typeVersion, configServer);
		throw new UnsupportedOperationException("ConfigBeanImpl");
	}

	protected ConfigBeanImpl( IDirElement dsElement, ConfigServer configServer ) throws ConfigServiceException
	{
		super(dsElement, configServer);
	}

	public IConfigType getConfigType()
	{
		throw new UnsupportedOperationException("getConfigType");
	}

	public void setMetaAttributes( Map attributes )
	{
		setMetaAttributes(Util.mapToHashMap(attributes));
	}
}
