/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

/**
 * Checked exception of a remote call; the actual (remote side) exception is the linked one.
 */
public class MFProxyException extends MFException
{
	private static final long serialVersionUID = 1L;

	public MFProxyException(String message)
	{
		super(message);
	}

	public MFProxyException(String message, Throwable actualException)
	{
		super(message, actualException);
	}

	/** The exception raised on the remote side, or null. */
	public Throwable getActualException()
	{
		return getLinkedException();
	}
}
