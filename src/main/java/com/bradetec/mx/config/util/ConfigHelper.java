package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.impl.ConfigBeanFileImpl;
import com.bradetec.mx.config.impl.ConfigServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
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

	/**
	 * Stores a local file as an MF_FILE element in the DS folder (created when missing): the
	 * attributes of a DS file, the content as BLOB, meta attribute TYPE=MF_FILE. An existing
	 * element of that name is replaced only with overwrite.
	 */
	public static void importFile( IConfigServer configServer, String dsFolder, String localFile, String user, boolean overwrite ) throws ConfigServiceException
	{
		File file = new File(localFile);
		String name = (dsFolder.endsWith("/") ? dsFolder : dsFolder + "/") + file.getName();
		try
		{
			Long timeNow = new Long(System.currentTimeMillis());
			IConfigElement element = configServer.loadConfigElement(name);
			if (element != null && !overwrite)
			{
				throw new ConfigServiceException("ch-import-file-exists", new Object[] { name });
			}
			if (element == null)
			{
				if (!configServer.pathExists(dsFolder))
				{
					configServer.createPath(dsFolder, true);
				}
				ConfigBeanFileImpl fileElement = new ConfigBeanFileImpl(name, (ConfigServer)configServer);
				fileElement.setAttribute(SonicFSFileSystem.CREATION_TIME, timeNow);
				fileElement.setAttribute(SonicFSFileSystem.CREATED_BY, (user != null) ? user : "");
				fileElement.setAttribute(SonicFSFileSystem.PERMISSIONS, "");
				fileElement.setAttribute(SonicFSFileSystem.HIDDEN, Boolean.FALSE);
				HashMap meta = new HashMap();
				meta.put("TYPE", SonicFSFileSystem.FILE_TYPE);
				fileElement.setMetaAttributes(meta);
				element = fileElement;
			}
			element.setAttribute(SonicFSFileSystem.LAST_MODIFIED_TIME, timeNow);
			element.setAttribute(SonicFSFileSystem.SIZE, new Integer((int)file.length()));
			InputStream in = new FileInputStream(file);
			try
			{
				element.setInputStream(in);
			}
			finally
			{
				in.close();
			}
			configServer.storeConfigElement(element);
		}
		catch (ConfigServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("ch-import-file-failed", new Object[] { localFile, name }, e);
		}
	}
}
