package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IConfigBean;

/**
 * Stands for a referenced bean that may not be read: it knows only its name.
 */
public class IdentityOnlyConfigBeanImpl extends ConfigBeanImpl
{
	private IdentityOnlyConfigBeanImpl( ConfigServer configServer, String name )
	{
		super(configServer);
		m_name = name;
		m_state = UNMODIFIED_STATE;
	}

	/** A bean holding only the referenced name; the server doesn't know it */
	public static IConfigBean createIdentityOnlyConfigBean( ConfigServer configServer, ConfigReference reference )
	{
		return new IdentityOnlyConfigBeanImpl(configServer, reference.getElementName());
	}
}
