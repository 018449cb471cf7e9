/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.mgmtapi.runtime;

/**
 * Unchecked exception of a management proxy call, wrapping the target's exception.
 */
public class ProxyRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Throwable m_targetException;

	public ProxyRuntimeException(String message)
	{
		this(message, null);
	}

	public ProxyRuntimeException(String message, Throwable targetException)
	{
		super(message, targetException);
		m_targetException = targetException;
	}

	/** The exception raised by the target, or null. */
	public Throwable getTargetException()
	{
		return m_targetException;
	}
}
