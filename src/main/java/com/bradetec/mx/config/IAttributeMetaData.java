package com.bradetec.mx.config;

/**
 * Tells where an attribute value comes from: the prototype or the element itself.
 */
public interface IAttributeMetaData
{
	public boolean isFromPrototype();

	public boolean isFromConfigBean();
}
