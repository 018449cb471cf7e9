package com.bradetec.mx.config.tools;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Properties with typed reads.
 */
public class XProperties extends Properties
{
	/** False when the key is absent */
	public boolean getBooleanProperty( String key )
	{
		return getBooleanProperty(key, false);
	}

	public boolean getBooleanProperty( String key, boolean defaultValue )
	{
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	/** The comma-separated entries of the value; empty when the key is absent */
	public String[] getStringArrayProperty( String key )
	{
		String value = getProperty(key);
		if (value == null)
		{
			return new String[0];
		}
		StringTokenizer tokens = new StringTokenizer(value, ",");
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = tokens.nextToken().trim();
		}
		return result;
	}
}
