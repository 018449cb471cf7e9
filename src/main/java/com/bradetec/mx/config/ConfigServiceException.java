package com.bradetec.mx.config;

import com.bradetec.mx.config.util.MessageFormatter;

/**
 * The checked base exception of the config layer. It carries an error key, optional message
 * arguments and an optional linked exception. The message is the key formatted through the
 * ConfigServiceErrors bundle with the arguments, or the key itself when the bundle has no entry.
 */
public class ConfigServiceException extends Exception
{
	/** Bundle that holds the messages of the error keys */
	public static final String ERRORS_BUNDLE = "com.bradetec.mx.config.ConfigServiceErrors";

	private String m_errorKey;

	private Object[] m_errorArgs;

	private Exception m_linkedException;

	public ConfigServiceException( String errorKey )
	{
		this(errorKey, null, null);
	}

	public ConfigServiceException( String errorKey, Exception linkedException )
	{
		this(errorKey, null, linkedException);
	}

	public ConfigServiceException( String errorKey, Object[] errorArgs )
	{
		this(errorKey, errorArgs, null);
	}

	public ConfigServiceException( String errorKey, Object[] errorArgs, Exception linkedException )
	{
		super(errorKey, linkedException);
		m_errorKey = errorKey;
		m_errorArgs = errorArgs;
		m_linkedException = linkedException;
	}

	public String getErrorKey()
	{
		return m_errorKey;
	}

	public Object[] getErrorArgs()
	{
		return m_errorArgs;
	}

	public void setErrorArgs( Object[] errorArgs )
	{
		m_errorArgs = errorArgs;
	}

	public Exception getLinkedException()
	{
		return m_linkedException;
	}

	/** The bundle this exception's key is looked up in */
	protected String getBundleName()
	{
		return ERRORS_BUNDLE;
	}

	public String getMessage()
	{
		return MessageFormatter.formatMessage(getBundleName(), m_errorKey, m_errorArgs);
	}
}
