/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.dirconfig;

/**
 * Failure of a directory service operation.
 */
public class DirectoryServiceException extends com.bradetec.mf.common.MFException
{
	private static final long serialVersionUID = 1L;

	public DirectoryServiceException(String message)
	{
		super(message);
	}

	public DirectoryServiceException(String message, Throwable linkedException)
	{
		super(message, linkedException);
	}
}
