package com.bradetec.mx.config;

/**
 * A config type or attribute description error, such as a facet violation. Its keys are
 * looked up in the ConfigTypeErrors bundle.
 */
public class ConfigTypeException extends ConfigServiceException
{
	/** Bundle that holds the messages of the type error keys */
	public static final String ERRORS_BUNDLE = "com.bradetec.mx.config.ConfigTypeErrors";

	public ConfigTypeException( String errorKey )
	{
		super(errorKey);
	}

	public ConfigTypeException( String errorKey, Object[] errorArgs, Exception linkedException )
	{
		super(errorKey, errorArgs, linkedException);
	}

	protected String getBundleName()
	{
		return ERRORS_BUNDLE;
	}
}
