package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IConfigBean;

/**
 * Stands for a referenced bean that may not be read: it knows only its name.
 */
public class IdentityOnlyConfigBeanImpl
{
	public static IConfigBean createIdentityOnlyConfigBean( ConfigServer configServer, ConfigReference reference )
	{
		throw new UnsupportedOperationException("createIdentityOnlyConfigBean");
	}
}
