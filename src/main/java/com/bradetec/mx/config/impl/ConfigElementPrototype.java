package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigType;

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

	/**
	 * Like a bean, a prototype whose type is a stored config type is described by it, so that
	 * its instances can take its values over.
	 */
	protected void refreshFromDSElement( IDirElement dsElement ) throws ConfigServiceException
	{
		if (dsElement != null)
		{
			m_attrDescription = m_configServer.loadConfigType(dsElement.getIdentity().getType(), dsElement.getIdentity().getReleaseVersion());
		}
		super.refreshFromDSElement(dsElement);
	}

	/**
	 * A new instance on this prototype's server, holding no values of its own: it inherits all
	 * of them. Like a loaded instance, it is a bean when the prototype is described by a config
	 * type.
	 */
	public IConfigElement newInstance( String name ) throws ConfigServiceException
	{
		ConfigElementImpl instance = (m_attrDescription instanceof IConfigType) ? new ConfigBeanImpl(m_configServer) : new ConfigElementImpl(m_configServer);
		instance.m_name = validateName(name);
		instance.m_type = m_type;
		instance.m_version = m_version;
		instance.m_attrDescription = m_attrDescription;
		instance.m_configPrototype = this;
		instance.setOwner(instance);
		m_configServer.elementCreated(instance);
		return instance;
	}
}
