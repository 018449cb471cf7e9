package com.bradetec.mx.config.util;

/**
 * A failure of a SonicFSFileSystem operation.
 */
public class SonicFSException extends Exception
{
	public SonicFSException( String message )
	{
		super(message);
	}

	public SonicFSException( String message, Throwable cause )
	{
		super(message, cause);
	}
}
