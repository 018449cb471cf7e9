/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.io.File;
import java.util.Hashtable;

/**
 * Opens (or creates) the persistent local directory service of a domain in a host directory.
 */
public class DirectoryServiceFactory
{
	/** Environment key of the absolute storage folder (preferred). */
	public static final String FS_HOST_DIRECTORY_ATTRIBUTE = "FS_HOST_DIRECTORY_ATTRIBUTE";

	/** Environment key of the absolute storage folder, used when the preferred key is absent. */
	public static final String HOST_DIRECTORY_ATTRIBUTE = "HOST_DIRECTORY_ATTRIBUTE";

	private final Hashtable m_env;

	/** Other keys (STORAGE_TYPE_ATTRIBUTE, PASSWORD) are accepted and not used. */
	public DirectoryServiceFactory(Hashtable env)
	{
		m_env = env;
	}

	/** The directory service stored in &lt;host directory&gt;/&lt;domain&gt;/ds.ser. */
	public IDirectoryService createDirectoryService(String domain) throws Exception
	{
		Object host = m_env.get(FS_HOST_DIRECTORY_ATTRIBUTE);
		if (host == null)
		{
			host = m_env.get(HOST_DIRECTORY_ATTRIBUTE);
		}
		if (host == null)
		{
			throw new DirectoryServiceException("No host directory: set " + FS_HOST_DIRECTORY_ATTRIBUTE + " or " + HOST_DIRECTORY_ATTRIBUTE);
		}
		return new LocalDirectoryService(domain, new File(host.toString()));
	}
}
