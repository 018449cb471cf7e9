/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.impl;

/**
 * The identity class the directory service hands out.
 */
public class ElementIdentity extends Identity
{
	private static final long serialVersionUID = 1L;

	public ElementIdentity(String name, String type, String releaseVersion, long version, long creationTimestamp)
	{
		super(name, type, releaseVersion, version, creationTimestamp);
	}

	public void setVersion(long v)
	{
		m_version = v;
	}

	/** An independent copy. */
	public ElementIdentity copy()
	{
		return new ElementIdentity(m_name, m_type, m_releaseVersion, m_version, m_creationTimestamp);
	}
}
