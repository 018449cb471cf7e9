package com.bradetec.mx.config;

/**
 * A template element; its instances inherit its attributes until they override them.
 */
public interface IConfigPrototype extends IConfigElement
{
	public IConfigElement newInstance( String name ) throws ConfigServiceException;
}
