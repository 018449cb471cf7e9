/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

/**
 * Identity of a directory element.
 */
public class Identity implements IElementIdentity, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected String m_name;
	protected String m_type;
	protected String m_releaseVersion;
	protected long m_version;
	protected long m_creationTimestamp;

	public Identity(String name, String type, String releaseVersion, long version, long creationTimestamp)
	{
		m_name = name;
		m_type = type;
		m_releaseVersion = releaseVersion;
		m_version = version;
		m_creationTimestamp = creationTimestamp;
	}

	public String getName()
	{
		return m_name;
	}

	public String getType()
	{
		return m_type;
	}

	public long getVersion()
	{
		return m_version;
	}

	public String getReleaseVersion()
	{
		return m_releaseVersion;
	}

	public long getCreationTimestamp()
	{
		return m_creationTimestamp;
	}

	/** Renames the identity in place (an update then goes to the new name). */
	public void setName(String n)
	{
		m_name = n;
	}

	@Override
	public String toString()
	{
		return m_name + " (" + m_type + ", version " + m_version + ")";
	}
}
