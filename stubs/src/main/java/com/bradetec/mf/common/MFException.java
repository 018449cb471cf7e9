/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

/**
 * Checked framework exception that may carry a linked exception (its cause).
 */
public class MFException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Throwable m_linkedException;

	public MFException(String message)
	{
		this(message, null);
	}

	public MFException(String message, Throwable linkedException)
	{
		super(message, linkedException);
		m_linkedException = linkedException;
	}

	/** The exception this one wraps, or null. */
	public Throwable getLinkedException()
	{
		return m_linkedException;
	}
}
