package com.bradetec.mx.config;

import java.util.Map;

/**
 * A config element whose attributes are described and validated by a config type.
 */
public interface IConfigBean extends IConfigElement
{
	public IConfigType getConfigType();

	public void setMetaAttributes( Map attributes );
}
