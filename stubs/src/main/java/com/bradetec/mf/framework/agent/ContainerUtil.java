/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * Reads boot files (the directory XML format, see DirectoryXml).
 */
public class ContainerUtil
{
	/**
	 * The first element of the type in the boot file, or null when there is none. Encryption is
	 * not supported: the file is read as plain XML and the password is not used.
	 */
	public static IDirElement importConfiguration(File f, String password, String type) throws Exception
	{
		try (InputStream in = new FileInputStream(f))
		{
			for (DirectoryXml.Item item : DirectoryXml.read(new InputSource(in)))
			{
				if (item.m_element != null && type.equals(item.m_element.getIdentity().getType()))
				{
					return item.m_element;
				}
			}
		}
		return null;
	}
}
