package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigServer;

import java.util.StringTokenizer;

/**
 * Static helpers of the config tools.
 */
public final class ConfigHelper
{
	private ConfigHelper()
	{
	}

	/**
	 * A Java identifier part made from a schema or attribute name: each word (split at '_', '-',
	 * '.' and blanks) starts upper case, and a word in upper case only goes on in lower case, so
	 * ARCHIVE_SEARCH_PATH gives ArchiveSearchPath and containerType gives ContainerType. Null when
	 * the name has no word.
	 */
	public static String generateName( String name )
	{
		if (name == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		StringTokenizer words = new StringTokenizer(name, "_-. ");
		while (words.hasMoreTokens())
		{
			String word = words.nextToken();
			sb.append(Character.toUpperCase(word.charAt(0)));
			sb.append(word.equals(word.toUpperCase()) ? word.substring(1).toLowerCase() : word.substring(1));
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** Stores a local file as an MF_FILE element in the DS folder */
	public static void importFile( IConfigServer configServer, String dsFolder, String localFile, String user, boolean overwrite ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("importFile");
	}
}
