package com.bradetec.mx.config.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats a message from a resource bundle entry and its arguments.
 */
public final class MessageFormatter
{
	private MessageFormatter()
	{
	}

	/**
	 * The bundle's text for the key, formatted with the arguments; the key itself when the
	 * bundle or the entry is missing.
	 */
	public static String formatMessage( String bundleName, String key, Object[] args )
	{
		if (key == null)
		{
			return null;
		}
		String pattern = key;
		try
		{
			pattern = ResourceBundle.getBundle(bundleName).getString(key);
		}
		catch (MissingResourceException e)
		{
			// not a known key: the key is the text
			return args == null || args.length == 0 ? key : key + " " + java.util.Arrays.asList(args);
		}
		return args == null ? pattern : MessageFormat.format(pattern, args);
	}
}
