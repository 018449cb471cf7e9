/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

/**
 * Unchecked exception of a remote call; the actual (remote side) exception is the linked one.
 */
public class MFProxyRuntimeException extends MFRuntimeException
{
	private static final long serialVersionUID = 1L;

	public MFProxyRuntimeException(String message)
	{
		super(message);
	}

	public MFProxyRuntimeException(String message, Throwable actualException)
	{
		super(message, actualException);
	}

	/** The exception raised on the remote side, or null. */
	public Throwable getActualException()
	{
		return getLinkedException();
	}
}
