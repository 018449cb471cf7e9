/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Failure of an attribute set, list or element operation.
 */
public class ConfigException extends com.bradetec.mf.common.MFException
{
	private static final long serialVersionUID = 1L;

	public ConfigException(String message)
	{
		super(message);
	}

	public ConfigException(String message, Throwable linkedException)
	{
		super(message, linkedException);
	}
}
