package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;

/**
 * A reference attribute value: the name of another config element, resolved through the server.
 */
public class ConfigReference extends Reference
{
	private transient IConfigServer m_configServer;

	private transient IConfigElement m_owner;

	public ConfigReference( String elementName, IConfigServer configServer )
	{
		super(elementName);
		m_configServer = configServer;
	}

	public ConfigReference( IConfigElement element )
	{
		this(element.getName(), element.getConfigServer());
	}

	public IConfigElement getConfigElement() throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getConfigElement");
	}

	public IConfigElement getLocalConfigElement() throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getLocalConfigElement");
	}

	public void setOwner( IConfigElement owner )
	{
		m_owner = owner;
	}
}
