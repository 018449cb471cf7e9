/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * The elements directly inside the given folder.
 */
public class FromFolder extends From
{
	private static final long serialVersionUID = 1L;

	private final String m_folderName;

	public FromFolder(String folderName)
	{
		m_folderName = folderName;
	}

	public String getFolderName()
	{
		return m_folderName;
	}
}
