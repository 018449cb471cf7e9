/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of actions that the directory service executes in order, all or none.
 */
public class DSTransaction implements IDSTransaction, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/** Base of all actions. */
	public static abstract class Action implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;
	}

	/** Creates a new element (fails if something exists at its name). */
	public static class CreateElement extends Action
	{
		private static final long serialVersionUID = 1L;
		public IBasicElement m_element;
	}

	/** Creates several new elements. */
	public static class CreateElements extends Action
	{
		private static final long serialVersionUID = 1L;
		public IDirElement[] m_elements;
	}

	/** Applies a delta (an IDeltaDirElement) to its element. */
	public static class UpdateElement extends Action
	{
		private static final long serialVersionUID = 1L;
		public IBasicElement m_element;
	}

	/** Deletes an element (with its meta attributes and blob). */
	public static class DeleteElement extends Action
	{
		private static final long serialVersionUID = 1L;
		public String m_elementName;
	}

	/** With a new element: create plus attach; with a delta: update plus attach. */
	public static class AttachBlob extends Action
	{
		private static final long serialVersionUID = 1L;
		public IBasicElement m_element;
		public byte[] m_blob;
	}

	/** Applies a delta and removes the element's blob. */
	public static class DetachBlob extends Action
	{
		private static final long serialVersionUID = 1L;
		public IDeltaDirElement m_delta;
	}

	/** Creates a folder (and missing parents); fails if it exists unless m_existingOk. */
	public static class CreateFolder extends Action
	{
		private static final long serialVersionUID = 1L;
		public String m_folderName;
		public boolean m_existingOk;
	}

	/** Deletes an empty folder. */
	public static class DeleteFolder extends Action
	{
		private static final long serialVersionUID = 1L;
		public String m_folderName;
	}

	/** Renames (moves) an element, or a folder with everything below it. */
	public static class Rename extends Action
	{
		private static final long serialVersionUID = 1L;
		public String m_oldName, m_newName;
	}

	/** Replaces the meta attributes of a folder or element. */
	public static class SetAttributes extends Action
	{
		private static final long serialVersionUID = 1L;
		public String m_name;
		public HashMap m_attributes;
	}

	/**
	 * Creates a new instance element at m_newElementPath of the template named by the delta's
	 * identity, with the delta's changes as its own values.
	 */
	public static class SubclassElement extends Action
	{
		private static final long serialVersionUID = 1L;
		public IDeltaDirElement m_delta;
		public String m_newElementPath;
	}

	private final ArrayList m_actions = new ArrayList();

	/** The live list of actions. */
	public ArrayList getActions()
	{
		return m_actions;
	}

	public void addAction(Action a)
	{
		m_actions.add(a);
	}

	public void addAction(int i, Action a)
	{
		m_actions.add(i, a);
	}

	/** Builds (without queuing) an attach action; the stream is read fully here (null gives an empty blob). */
	public Action createAttachBlob(IBasicElement e, InputStream s) throws IOException
	{
		AttachBlob a = new AttachBlob();
		a.m_element = e;
		a.m_blob = readAll(s);
		return a;
	}

	/** Builds (without queuing) a create action. */
	public Action createCreateElement(IDirElement e)
	{
		CreateElement a = new CreateElement();
		a.m_element = e;
		return a;
	}

	public void addCreateElement(IDirElement e)
	{
		addAction(createCreateElement(e));
	}

	/** Queues an update; the flag is accepted and not used. */
	public void addUpdateElement(IDeltaDirElement d, boolean b)
	{
		UpdateElement a = new UpdateElement();
		a.m_element = d;
		addAction(a);
	}

	public void addAttachBlob(IBasicElement e, InputStream s) throws IOException
	{
		addAction(createAttachBlob(e, s));
	}

	public void addDeleteElement(String n)
	{
		DeleteElement a = new DeleteElement();
		a.m_elementName = n;
		addAction(a);
	}

	public void addCreateFolder(String f, boolean ok)
	{
		CreateFolder a = new CreateFolder();
		a.m_folderName = f;
		a.m_existingOk = ok;
		addAction(a);
	}

	public void addDeleteFolder(String f)
	{
		DeleteFolder a = new DeleteFolder();
		a.m_folderName = f;
		addAction(a);
	}

	public void addRename(String o, String n)
	{
		Rename a = new Rename();
		a.m_oldName = o;
		a.m_newName = n;
		addAction(a);
	}

	/** Queues a replacement of the meta attributes (a copy of the map is kept). */
	public void addSetAttributes(String p, HashMap m)
	{
		SetAttributes a = new SetAttributes();
		a.m_name = p;
		a.m_attributes = (m == null) ? new HashMap() : new HashMap(m);
		addAction(a);
	}

	private static byte[] readAll(InputStream s) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (s != null)
		{
			s.transferTo(out);
		}
		return out.toByteArray();
	}
}
