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

	/** The referenced element loaded through the server; null when it doesn't exist */
	public IConfigElement getConfigElement() throws ConfigServiceException
	{
		return m_configServer.loadConfigElement(getElementName());
	}

	/** The referenced element if the server already holds it, else null */
	public IConfigElement getLocalConfigElement() throws ConfigServiceException
	{
		return ((ConfigServer)m_configServer).loadLocalConfigElement(getElementName());
	}

	public void setOwner( IConfigElement owner )
	{
		m_owner = owner;
	}
}
