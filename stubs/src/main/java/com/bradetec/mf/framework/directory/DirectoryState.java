/*
 * Part of the stand-in for the framework's local directory service, which cannot be had.
 * Written from the callers in this project.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.impl.DirElement;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Everything the local directory service stores. Stored objects are never changed in place: a
 * change puts a new object, so a shallow copy of the maps is an independent working copy.
 */
final class DirectoryState implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A stored element: its raw form (for a template instance: its own values and the template
	 * names it deleted), its meta attributes and its blob (or null).
	 */
	static final class Entry implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		final DirElement m_element;
		final HashMap m_meta;
		final byte[] m_blob;

		Entry(DirElement element, HashMap meta, byte[] blob)
		{
			m_element = element;
			m_meta = meta;
			m_blob = blob;
		}
	}

	/** Folder path to its meta attributes; the root "/" always exists. */
	TreeMap<String, HashMap> m_folders = new TreeMap<String, HashMap>();

	/** Element path to the stored element. */
	TreeMap<String, Entry> m_elements = new TreeMap<String, Entry>();

	/** Number of changes executed. */
	long m_changes;

	DirectoryState()
	{
		m_folders.put("/", new HashMap());
	}

	/** A working copy that can be changed without touching this state. */
	DirectoryState copy()
	{
		DirectoryState res = new DirectoryState();
		res.m_folders = new TreeMap<String, HashMap>(m_folders);
		res.m_elements = new TreeMap<String, Entry>(m_elements);
		res.m_changes = m_changes;
		return res;
	}

	static DirectoryState load(File file) throws DirectoryServiceException
	{
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			return (DirectoryState)in.readObject();
		}
		catch (Exception e)
		{
			throw new DirectoryServiceException("Cannot load the directory from " + file + ": " + e, e);
		}
	}

	/** Writes to a temporary file, then moves it over the file. */
	void save(File file) throws DirectoryServiceException
	{
		File tmp = new File(file.getPath() + ".tmp");
		try
		{
			file.getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
			{
				out.writeObject(this);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (Exception e)
		{
			throw new DirectoryServiceException("Cannot save the directory to " + file + ": " + e, e);
		}
	}
}
