/*
 * Carries a config error for one attribute: the key, arguments and linked exception go to
 * ConfigServiceException, and the attribute path is kept beside them and put in front of the
 * message.
 */
package com.bradetec.mx.config;

/**
 * An attribute-level validation or access error, tagged with the path of the attribute.
 */
public class ConfigAttributeException extends ConfigServiceException
{
	/**
	 * May be null, and then getMessage adds no prefix.
	 */
	private IConfigPath m_attributeName;

	public ConfigAttributeException( IConfigPath attributeName, String errorKey )
	{
		this(attributeName, errorKey, null, null);
	}

	public ConfigAttributeException( IConfigPath attributeName, String errorKey, Exception linkedException )
	{
		this(attributeName, errorKey, null, linkedException);
	}

	public ConfigAttributeException( IConfigPath attributeName, String errorKey, Object[] errorArgs )
	{
		this(attributeName, errorKey, errorArgs, null);
	}

	public ConfigAttributeException( IConfigPath attributeName, String errorKey, Object[] errorArgs, Exception linkedException )
	{
		super(errorKey, errorArgs, linkedException);
		m_attributeName = attributeName;
	}

	public IConfigPath getAttributeName()
	{
		return m_attributeName;
	}

	/** Replaces the attribute path; the key and its arguments stay. */
	public void setAttributeName( IConfigPath attributeName )
	{
		m_attributeName = attributeName;
	}

	public String getMessage()
	{
		// With the path servers.3.port the message reads "servers.3.port: " followed by the
		// formatted key text.
		return m_attributeName == null ? super.getMessage() : m_attributeName + ": " + super.getMessage();
	}
}
