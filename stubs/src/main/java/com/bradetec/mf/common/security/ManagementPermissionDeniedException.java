/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.security;

/**
 * Access to a management resource was denied.
 */
public class ManagementPermissionDeniedException extends com.bradetec.mf.common.MFRuntimeException
{
	private static final long serialVersionUID = 1L;

	public ManagementPermissionDeniedException(String message)
	{
		super(message);
	}

	public ManagementPermissionDeniedException(String message, Throwable linkedException)
	{
		super(message, linkedException);
	}
}
