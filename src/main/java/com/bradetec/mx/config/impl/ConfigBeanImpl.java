package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.util.Map;

/**
 * A config element described and validated by a config type. The DS element's type is the
 * config type's name and its release version the type's version.
 */
public class ConfigBeanImpl extends ConfigElementImpl implements IConfigBean
{
	/**
	 * A new bean of the type; the type's initial values are applied.
	 */
	public ConfigBeanImpl( String name, String typeName, String typeVersion, ConfigServer configServer ) throws ConfigServiceException
	{
		super(name, typeName, typeVersion, configServer);
		m_attrDescription = configServer.loadConfigType(typeName, typeVersion);
		if (m_attrDescription instanceof ConfigTypeImpl && ((ConfigTypeImpl)m_attrDescription).hasInitialValues())
		{
			((ConfigTypeImpl)m_attrDescription).applyInitialValuesTo(this);
		}
	}

	/** A bean loaded from its DS element */
	protected ConfigBeanImpl( IDirElement dsElement, ConfigServer configServer ) throws ConfigServiceException
	{
		super(dsElement, configServer);
	}

	/** An unbound bean, not known to the server */
	protected ConfigBeanImpl( ConfigServer configServer )
	{
		super(configServer);
	}

	/** The type is loaded before the values, which are validated against it */
	protected void refreshFromDSElement( IDirElement dsElement ) throws ConfigServiceException
	{
		if (dsElement != null)
		{
			m_attrDescription = m_configServer.loadConfigType(dsElement.getIdentity().getType(), dsElement.getIdentity().getReleaseVersion());
		}
		super.refreshFromDSElement(dsElement);
	}

	public IConfigType getConfigType()
	{
		return (IConfigType)m_attrDescription;
	}

	public void setMetaAttributes( Map attributes )
	{
		setMetaAttributes(Util.mapToHashMap(attributes));
	}
}
