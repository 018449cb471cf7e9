package com.bradetec.mx.config;

/**
 * The unchecked carrier of a config error, used where a signature (List, Map, clone) allows
 * no checked exception.
 */
public class ConfigServiceRuntimeException extends RuntimeException
{
	private Exception m_linkedException;

	public ConfigServiceRuntimeException( String errorKey )
	{
		this(errorKey, null);
	}

	public ConfigServiceRuntimeException( Exception linkedException )
	{
		this(linkedException.getMessage(), linkedException);
	}

	public ConfigServiceRuntimeException( String errorKey, Exception linkedException )
	{
		super(errorKey, linkedException);
		m_linkedException = linkedException;
	}

	public Exception getLinkedException()
	{
		return m_linkedException;
	}
}
