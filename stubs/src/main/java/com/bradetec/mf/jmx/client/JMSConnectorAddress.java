/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.jmx.client;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Where a connector client connects: the comma-separated "ConnectionURLs" (tcp://host:port, or
 * a bare host, which uses DEFAULT_PORT) and the default user and password.
 */
public class JMSConnectorAddress implements Serializable
{
	/** The port of a URL that names none */
	public static final int DEFAULT_PORT = 2506;

	private Hashtable m_env;

	private String m_managementNode;

	public JMSConnectorAddress( Hashtable env )
	{
		m_env = env;
	}

	public void setManagementNode( String managementNode )
	{
		m_managementNode = managementNode;
	}

	/** The host and port of each connection URL, in their order */
	String[][] getHostsAndPorts()
	{
		StringTokenizer urls = new StringTokenizer((String)m_env.get("ConnectionURLs"), ",");
		String[][] result = new String[urls.countTokens()][];
		for (int i = 0; i < result.length; i++)
		{
			String url = urls.nextToken().trim();
			int scheme = url.indexOf("://");
			if (scheme >= 0)
			{
				url = url.substring(scheme + 3);
			}
			int colon = url.lastIndexOf(':');
			result[i] = colon < 0 ? new String[] { url, String.valueOf(DEFAULT_PORT) }
				: new String[] { url.substring(0, colon), url.substring(colon + 1) };
		}
		return result;
	}

	String getUser()
	{
		return (String)m_env.get("DefaultUser");
	}

	String getPassword()
	{
		return (String)m_env.get("DefaultPassword");
	}
}
