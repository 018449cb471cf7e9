package com.bradetec.mx.config.util;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A file or folder entry of the DS file system: its full name, its kind and, for a file, its
 * times, size, creator, permissions and hidden flag.
 */
public class SonicFSFile
{
	private final String m_fullName;

	private final boolean m_isDirectory;

	private long m_creationTime;

	private long m_lastModifiedTime;

	private int m_size;

	private String m_createdBy;

	private String m_permissions;

	private boolean m_hidden;

	/** A file entry of the given full name */
	public SonicFSFile( String path )
	{
		this(path, false);
	}

	private SonicFSFile( String path, boolean isDirectory )
	{
		m_fullName = path;
		m_isDirectory = isDirectory;
	}

	public static SonicFSFile createDirectory( String path )
	{
		return new SonicFSFile(path, true);
	}

	/** The entry of an MF_FILE element */
	public static SonicFSFile createFile( IDirElement element )
	{
		SonicFSFile file = new SonicFSFile(element.getIdentity().getName(), false);
		IAttributeSet attrs = element.getAttributes();
		file.m_creationTime = longValue(attrs.getAttribute(SonicFSFileSystem.CREATION_TIME));
		file.m_lastModifiedTime = longValue(attrs.getAttribute(SonicFSFileSystem.LAST_MODIFIED_TIME));
		file.m_size = (int)longValue(attrs.getAttribute(SonicFSFileSystem.SIZE));
		file.m_createdBy = (String)attrs.getAttribute(SonicFSFileSystem.CREATED_BY);
		file.m_permissions = (String)attrs.getAttribute(SonicFSFileSystem.PERMISSIONS);
		file.m_hidden = Boolean.TRUE.equals(attrs.getAttribute(SonicFSFileSystem.HIDDEN));
		return file;
	}

	private static long longValue( Object value )
	{
		return value instanceof Number ? ((Number)value).longValue() : 0;
	}

	/** The path with a trailing separator */
	public static String getCanonicalDirPath( String path )
	{
		return path.endsWith(SonicFSFileSystem.separator) ? path : path + SonicFSFileSystem.separator;
	}

	public String getFullName()
	{
		return m_fullName;
	}

	/** The full name of the folder holding this entry; "/" for a top-level entry */
	public String getParent()
	{
		String path = m_fullName.endsWith(SonicFSFileSystem.separator) && m_fullName.length() > 1
			? m_fullName.substring(0, m_fullName.length() - 1) : m_fullName;
		int i = path.lastIndexOf(SonicFSFileSystem.separatorChar);
		return i <= 0 ? SonicFSFileSystem.separator : path.substring(0, i);
	}

	public boolean isDirectory()
	{
		return m_isDirectory;
	}

	public boolean isFile()
	{
		return !m_isDirectory;
	}

	public long getCreationTime()
	{
		return m_creationTime;
	}

	public long getLastModifiedTime()
	{
		return m_lastModifiedTime;
	}

	public int getSize()
	{
		return m_size;
	}

	public String getCreatedBy()
	{
		return m_createdBy;
	}

	public String getPermissions()
	{
		return m_permissions;
	}

	public boolean isHidden()
	{
		return m_hidden;
	}

	public boolean equals( Object obj )
	{
		return obj instanceof SonicFSFile && ((SonicFSFile)obj).m_fullName.equals(m_fullName);
	}

	public int hashCode()
	{
		return m_fullName.hashCode();
	}

	public String toString()
	{
		return m_fullName;
	}
}
