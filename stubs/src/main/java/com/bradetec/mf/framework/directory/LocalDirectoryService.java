/*
 * Part of the stand-in for the framework's local directory service, which cannot be had.
 * Written from the callers in this project.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeList;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.impl.DeltaDirElement;
import com.bradetec.mf.common.config.impl.DirElement;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.NotEqualExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xml.sax.InputSource;

/**
 * Local directory service kept in memory and saved, as one serialized state, to
 * &lt;host directory&gt;/&lt;domain&gt;/ds.ser after each executed change and on close. Every
 * change works on a copy of the state that replaces it only when the change succeeded.
 */
class LocalDirectoryService implements IDirectoryService
{
	private static final String FOLDER_NAME = "_FOLDER_NAME";
	private static final String ELEMENT_IDENTITY = "_ELEMENT_IDENTITY";
	private static final String FILE_TYPE = "MF_FILE";

	/** One change to a working copy of the state. */
	private interface Change
	{
		void apply(DirectoryState s) throws DirectoryServiceException;
	}

	private final String m_domain;
	private final File m_storeFile;
	private DirectoryState m_state;

	LocalDirectoryService(String domain, File hostDirectory) throws DirectoryServiceException
	{
		m_domain = domain;
		m_storeFile = new File(new File(hostDirectory, domain), "ds.ser");
		m_state = m_storeFile.exists() ? DirectoryState.load(m_storeFile) : new DirectoryState();
	}

	// ---- connection ------------------------------------------------------------------------

	public synchronized int getDirectoryServiceVersion() throws DirectoryServiceException
	{
		return (int)state().m_changes;
	}

	public String getDomain()
	{
		return m_domain;
	}

	public synchronized void close() throws DirectoryServiceException
	{
		state().save(m_storeFile);
		m_state = null;
	}

	public String getDirectoryServiceReleaseVersion()
	{
		return Version.RELEASE_VERSION;
	}

	// ---- transactions and single changes -------------------------------------------------

	public IDSTransaction createTransaction()
	{
		return new DSTransaction();
	}

	public void executeTransaction(IDSTransaction t) throws DirectoryServiceException
	{
		final List actions = ((DSTransaction)t).getActions();
		execute(s ->
		{
			for (Object a : actions)
			{
				apply(s, (DSTransaction.Action)a);
			}
		});
	}

	public void createFSElement(IDirElement e) throws DirectoryServiceException
	{
		execute(s -> create(s, dirElement(e), null));
	}

	public void updateFSElement(IDeltaDirElement d) throws DirectoryServiceException
	{
		execute(s -> update(s, delta(d), false, null));
	}

	public void detachFSBlob(IDeltaDirElement d) throws DirectoryServiceException
	{
		execute(s -> update(s, delta(d), true, null));
	}

	public void deleteFSElement(String p) throws DirectoryServiceException
	{
		execute(s -> deleteElement(s, p));
	}

	public void deleteElement(String p, Object o) throws DirectoryServiceException
	{
		execute(s -> deleteElement(s, p));
	}

	public void setElements(IBasicElement[] elements, String[] deleteNames, Object o) throws DirectoryServiceException
	{
		execute(s ->
		{
			for (int i = 0; deleteNames != null && i < deleteNames.length; i++)
			{
				s.m_elements.remove(norm(deleteNames[i]));
			}
			for (IBasicElement e : elements)
			{
				store(s, e, false, null);
			}
		});
	}

	public void createFolder(String p, boolean ok) throws DirectoryServiceException
	{
		execute(s -> createFolder(s, p, ok));
	}

	public void createFolder(String p) throws DirectoryServiceException
	{
		createFolder(p, false);
	}

	public void deleteFolder(String p) throws DirectoryServiceException
	{
		execute(s -> deleteFolder(s, p));
	}

	public void rename(String o, String n) throws DirectoryServiceException
	{
		execute(s -> rename(s, o, n, null));
	}

	public void renameFolder(String o, String n) throws DirectoryServiceException
	{
		execute(s -> rename(s, o, n, Boolean.TRUE));
	}

	public void renameFile(String o, String n) throws DirectoryServiceException
	{
		execute(s -> rename(s, o, n, Boolean.FALSE));
	}

	public void copyFiles(String from, String to) throws DirectoryServiceException
	{
		execute(s -> copyFiles(s, from, to));
	}

	public void repairReferences(String[] excluded) throws DirectoryServiceException
	{
		execute(s ->
		{
			for (DirectoryState.Entry e : new ArrayList<DirectoryState.Entry>(s.m_elements.values()))
			{
				DirElement raw = e.m_element;
				if (isExcluded(raw.getIdentity().getName(), excluded))
				{
					continue;
				}
				AttributeSet attributes = ((AttributeSet)raw.getAttributes()).copy(true);
				if (dropDanglingReferences(s, attributes))
				{
					putEntry(s, withAttributes(raw, attributes, raw.getIdentity().getVersion() + 1), e.m_meta, e.m_blob);
				}
			}
		});
	}

	public void importFromXML(String xml) throws DirectoryServiceException
	{
		final List<DirectoryXml.Item> items = DirectoryXml.read(new InputSource(new StringReader(xml)));
		execute(s ->
		{
			for (DirectoryXml.Item item : items)
			{
				if (item.m_folder != null)
				{
					String path = norm(item.m_folder);
					createFolder(s, path, true);
					s.m_folders.put(path, cleanMeta(item.m_meta));
				}
				else
				{
					// Elements are stored in their raw form, replacing an existing one.
					DirElement raw = item.m_element;
					String path = norm(raw.getIdentity().getName());
					checkFreeForElement(s, path, true);
					createFolder(s, parent(path), true);
					DirectoryState.Entry old = s.m_elements.get(path);
					IElementIdentity id = raw.getIdentity();
					long created = (id.getCreationTimestamp() > 0) ? id.getCreationTimestamp() : System.currentTimeMillis();
					putEntry(s, new DirElement(new ElementIdentity(path, id.getType(), id.getReleaseVersion(), nextVersion(old), created),
						((AttributeSet)raw.getAttributes()).copy(true), raw.getSuperElementName(), raw.isTemplate()),
						cleanMeta(item.m_meta), item.m_blob);
				}
			}
		});
	}

	// ---- reads -----------------------------------------------------------------------------

	public synchronized IDirElement getFSElement(String p, boolean u) throws DirectoryServiceException
	{
		DirectoryState s = state();
		DirectoryState.Entry e = s.m_elements.get(norm(p));
		return (e == null) ? null : view(s, e);
	}

	public synchronized IDirElement[] getFSElements(String p, boolean u) throws DirectoryServiceException
	{
		DirectoryState s = state();
		List<IDirElement> res = new ArrayList<IDirElement>();
		for (DirectoryState.Entry e : children(s.m_elements, requireFolder(s, p)).values())
		{
			res.add(view(s, e));
		}
		return res.toArray(new IDirElement[res.size()]);
	}

	public synchronized IDirElement[] getFSElements(Query q, boolean u) throws DirectoryServiceException
	{
		DirectoryState s = state();
		From from = q.getFrom();
		List<DirectoryState.Entry> candidates = new ArrayList<DirectoryState.Entry>();
		if (from instanceof FromFolder)
		{
			String folder = norm(((FromFolder)from).getFolderName());
			candidates.addAll(children(s.m_elements, folder).values());
		}
		else if (from instanceof FromElementType)
		{
			String type = ((FromElementType)from).getType();
			for (DirectoryState.Entry e : s.m_elements.values())
			{
				if (type.equals(e.m_element.getIdentity().getType()))
				{
					candidates.add(e);
				}
			}
		}
		else
		{
			throw new DirectoryServiceException("Unsupported query from clause: " + from);
		}
		List<IDirElement> res = new ArrayList<IDirElement>();
		for (DirectoryState.Entry e : candidates)
		{
			DirElement element = view(s, e);
			if (matches((AttributeSet)element.getAttributes(), q.getWhere()))
			{
				res.add(element);
			}
		}
		return res.toArray(new IDirElement[res.size()]);
	}

	public synchronized HashMap getMetaAttributes(String p) throws DirectoryServiceException
	{
		DirectoryState s = state();
		String path = norm(p);
		if (s.m_folders.containsKey(path))
		{
			return folderMap(s, path);
		}
		DirectoryState.Entry e = s.m_elements.get(path);
		return (e == null) ? null : elementMap(e);
	}

	public synchronized Map[] listFolders(String p) throws DirectoryServiceException
	{
		DirectoryState s = state();
		List<Map> res = new ArrayList<Map>();
		for (String folder : children(s.m_folders, requireFolder(s, p)).keySet())
		{
			res.add(folderMap(s, folder));
		}
		return res.toArray(new Map[res.size()]);
	}

	public synchronized Map[] listAllFolders() throws DirectoryServiceException
	{
		DirectoryState s = state();
		List<Map> res = new ArrayList<Map>();
		for (String folder : below(s.m_folders, "/").keySet())
		{
			res.add(folderMap(s, folder));
		}
		return res.toArray(new Map[res.size()]);
	}

	public synchronized Map[] listFSElements(String p) throws DirectoryServiceException
	{
		return listFSAll(p, false, null);
	}

	public synchronized Map[] listFSAll(String p, boolean sub, String ext) throws DirectoryServiceException
	{
		DirectoryState s = state();
		String folder = requireFolder(s, p);
		List<Map> res = new ArrayList<Map>();
		if (sub)
		{
			for (String f : children(s.m_folders, folder).keySet())
			{
				res.add(folderMap(s, f));
			}
		}
		for (Map.Entry<String, DirectoryState.Entry> e : children(s.m_elements, folder).entrySet())
		{
			if (ext == null || e.getKey().endsWith(ext))
			{
				res.add(elementMap(e.getValue()));
			}
		}
		return res.toArray(new Map[res.size()]);
	}

	public synchronized ArrayList<HashMap> recursiveList(String p, boolean showDirs, boolean showFiles, String ext) throws DirectoryServiceException
	{
		DirectoryState s = state();
		ArrayList<HashMap> res = new ArrayList<HashMap>();
		// An element has no descendants.
		if (s.m_elements.containsKey(norm(p)))
		{
			return res;
		}
		String folder = requireFolder(s, p);
		TreeMap<String, HashMap> sorted = new TreeMap<String, HashMap>();
		if (showDirs)
		{
			for (String f : below(s.m_folders, folder).keySet())
			{
				sorted.put(f, folderMap(s, f));
			}
		}
		if (showFiles)
		{
			for (Map.Entry<String, DirectoryState.Entry> e : below(s.m_elements, folder).entrySet())
			{
				if (ext == null || e.getKey().endsWith(ext))
				{
					sorted.put(e.getKey(), elementMap(e.getValue()));
				}
			}
		}
		res.addAll(sorted.values());
		return res;
	}

	public synchronized IBlob getFSBlob(String p, boolean u) throws DirectoryServiceException
	{
		DirectoryState.Entry e = requireElement(state(), p);
		return (e.m_blob == null) ? null : new Blob(e.m_blob);
	}

	public synchronized IBlob getFiles(String[] paths) throws DirectoryServiceException
	{
		DirectoryState s = state();
		TreeMap<String, DirectoryState.Entry> files = new TreeMap<String, DirectoryState.Entry>();
		for (String p : paths)
		{
			files.put(norm(p), requireElement(s, p));
		}
		return zip(files);
	}

	public synchronized IBlob getFiles(String p, boolean recurse, String ext) throws DirectoryServiceException
	{
		DirectoryState s = state();
		String folder = requireFolder(s, p);
		TreeMap<String, DirectoryState.Entry> files = new TreeMap<String, DirectoryState.Entry>();
		for (Map.Entry<String, DirectoryState.Entry> e : (recurse ? below(s.m_elements, folder) : children(s.m_elements, folder)).entrySet())
		{
			if (FILE_TYPE.equals(e.getValue().m_element.getIdentity().getType()) && (ext == null || e.getKey().endsWith(ext)))
			{
				files.put(e.getKey(), e.getValue());
			}
		}
		return zip(files);
	}

	public synchronized String exportDirectoryToXML(String p) throws DirectoryServiceException
	{
		DirectoryState s = state();
		String path = norm(p);
		List<DirectoryXml.Item> items = new ArrayList<DirectoryXml.Item>();
		if (s.m_elements.containsKey(path))
		{
			items.add(item(s.m_elements.get(path)));
		}
		else
		{
			requireFolder(s, path);
			items.add(new DirectoryXml.Item(path, s.m_folders.get(path)));
			for (Map.Entry<String, HashMap> f : below(s.m_folders, path).entrySet())
			{
				items.add(new DirectoryXml.Item(f.getKey(), f.getValue()));
			}
			for (DirectoryState.Entry e : below(s.m_elements, path).values())
			{
				items.add(item(e));
			}
		}
		return DirectoryXml.write(m_domain, items);
	}

	public synchronized String exportElementToXML(String p) throws DirectoryServiceException
	{
		List<DirectoryXml.Item> items = new ArrayList<DirectoryXml.Item>();
		items.add(item(requireElement(state(), p)));
		return DirectoryXml.write(m_domain, items);
	}

	// ---- executing changes ------------------------------------------------------------------

	private synchronized void execute(Change change) throws DirectoryServiceException
	{
		DirectoryState work = state().copy();
		try
		{
			change.apply(work);
		}
		catch (RuntimeException e)
		{
			throw new DirectoryServiceException("Directory change failed: " + e, e);
		}
		work.m_changes++;
		work.save(m_storeFile);
		m_state = work;
	}

	private void apply(DirectoryState s, DSTransaction.Action a) throws DirectoryServiceException
	{
		if (a instanceof DSTransaction.CreateElement)
		{
			store(s, ((DSTransaction.CreateElement)a).m_element, false, null);
		}
		else if (a instanceof DSTransaction.CreateElements)
		{
			for (IDirElement e : ((DSTransaction.CreateElements)a).m_elements)
			{
				store(s, e, false, null);
			}
		}
		else if (a instanceof DSTransaction.UpdateElement)
		{
			update(s, delta(((DSTransaction.UpdateElement)a).m_element), false, null);
		}
		else if (a instanceof DSTransaction.AttachBlob)
		{
			DSTransaction.AttachBlob attach = (DSTransaction.AttachBlob)a;
			store(s, attach.m_element, true, attach.m_blob);
		}
		else if (a instanceof DSTransaction.DetachBlob)
		{
			update(s, delta(((DSTransaction.DetachBlob)a).m_delta), true, null);
		}
		else if (a instanceof DSTransaction.DeleteElement)
		{
			deleteElement(s, ((DSTransaction.DeleteElement)a).m_elementName);
		}
		else if (a instanceof DSTransaction.CreateFolder)
		{
			DSTransaction.CreateFolder create = (DSTransaction.CreateFolder)a;
			createFolder(s, create.m_folderName, create.m_existingOk);
		}
		else if (a instanceof DSTransaction.DeleteFolder)
		{
			deleteFolder(s, ((DSTransaction.DeleteFolder)a).m_folderName);
		}
		else if (a instanceof DSTransaction.Rename)
		{
			DSTransaction.Rename rename = (DSTransaction.Rename)a;
			rename(s, rename.m_oldName, rename.m_newName, null);
		}
		else if (a instanceof DSTransaction.SetAttributes)
		{
			DSTransaction.SetAttributes set = (DSTransaction.SetAttributes)a;
			setMetaAttributes(s, set.m_name, set.m_attributes);
		}
		else if (a instanceof DSTransaction.SubclassElement)
		{
			subclass(s, (DSTransaction.SubclassElement)a);
		}
		else
		{
			throw new DirectoryServiceException("Unsupported transaction action: " + a);
		}
	}

	/** A new element is created, a delta is applied; with setBlob the blob is replaced too. */
	private void store(DirectoryState s, IBasicElement e, boolean setBlob, byte[] blob) throws DirectoryServiceException
	{
		if (e instanceof DeltaDirElement)
		{
			update(s, (DeltaDirElement)e, setBlob, blob);
		}
		else
		{
			create(s, dirElement(e), blob);
		}
	}

	private void create(DirectoryState s, DirElement e, byte[] blob) throws DirectoryServiceException
	{
		String path = norm(e.getIdentity().getName());
		checkFreeForElement(s, path, false);
		createFolder(s, parent(path), true);
		long created = e.getIdentity().getCreationTimestamp();
		DirElement stored = storable(s, path, e, (AttributeSet)e.getAttributes(), 1, (created > 0) ? created : System.currentTimeMillis());
		putEntry(s, stored, new HashMap(), blob);
	}

	private void update(DirectoryState s, DeltaDirElement d, boolean setBlob, byte[] blob) throws DirectoryServiceException
	{
		String path = norm(d.getIdentity().getName());
		DirectoryState.Entry e = requireElement(s, path);
		long version = e.m_element.getIdentity().getVersion();
		if (version != d.getIdentity().getVersion())
		{
			throw new DirectoryServiceException("Element " + path + " was changed meanwhile: it has version " + version
				+ ", the change is based on version " + d.getIdentity().getVersion());
		}
		AttributeSet attributes = resolve(s, e.m_element);
		d.applyTo(attributes);
		DirElement stored = storable(s, path, e.m_element, attributes, version + 1, e.m_element.getIdentity().getCreationTimestamp());
		putEntry(s, stored, e.m_meta, setBlob ? blob : e.m_blob);
	}

	private void subclass(DirectoryState s, DSTransaction.SubclassElement a) throws DirectoryServiceException
	{
		String template = norm(a.m_delta.getIdentity().getName());
		DirectoryState.Entry t = requireElement(s, template);
		AttributeSet attributes = resolve(s, t.m_element);
		delta(a.m_delta).applyTo(attributes);
		IElementIdentity id = t.m_element.getIdentity();
		create(s, new DirElement(new ElementIdentity(a.m_newElementPath, id.getType(), id.getReleaseVersion(), 0, 0), attributes, template, false), null);
	}

	private void deleteElement(DirectoryState s, String p) throws DirectoryServiceException
	{
		String path = norm(p);
		requireElement(s, path);
		s.m_elements.remove(path);
	}

	private void createFolder(DirectoryState s, String p, boolean existingOk) throws DirectoryServiceException
	{
		String path = norm(p);
		if (s.m_folders.containsKey(path))
		{
			if (!existingOk)
			{
				throw new DirectoryServiceException("Folder " + path + " already exists");
			}
			return;
		}
		if (s.m_elements.containsKey(path))
		{
			throw new DirectoryServiceException("An element " + path + " exists where a folder should be created");
		}
		createFolder(s, parent(path), true);
		s.m_folders.put(path, new HashMap());
	}

	private void deleteFolder(DirectoryState s, String p) throws DirectoryServiceException
	{
		String path = requireFolder(s, p);
		if (path.equals("/"))
		{
			throw new DirectoryServiceException("The root folder cannot be deleted");
		}
		if (!below(s.m_folders, path).isEmpty() || !below(s.m_elements, path).isEmpty())
		{
			throw new DirectoryServiceException("Folder " + path + " is not empty");
		}
		s.m_folders.remove(path);
	}

	/** Renames an element or a folder with everything below it; folder true/false restricts the kind. */
	private void rename(DirectoryState s, String oldName, String newName, Boolean folder) throws DirectoryServiceException
	{
		String from = norm(oldName);
		String to = norm(newName);
		boolean isElement = s.m_elements.containsKey(from);
		if (!isElement && !s.m_folders.containsKey(from))
		{
			throw new DirectoryServiceException("Nothing to rename at " + from);
		}
		if (folder != null && folder.booleanValue() == isElement)
		{
			throw new DirectoryServiceException(from + " is not a " + (isElement ? "folder" : "file"));
		}
		if (from.equals("/") || to.startsWith(from + "/"))
		{
			throw new DirectoryServiceException("Cannot rename " + from + " to " + to);
		}
		checkFreeForElement(s, to, false);
		createFolder(s, parent(to), true);
		TreeMap<String, String> moved = new TreeMap<String, String>();
		if (isElement)
		{
			moved.put(from, to);
		}
		else
		{
			for (String f : new ArrayList<String>(below(s.m_folders, from).keySet()))
			{
				s.m_folders.put(to + f.substring(from.length()), s.m_folders.remove(f));
			}
			s.m_folders.put(to, s.m_folders.remove(from));
			for (String e : below(s.m_elements, from).keySet())
			{
				moved.put(e, to + e.substring(from.length()));
			}
		}
		for (Map.Entry<String, String> m : moved.entrySet())
		{
			DirectoryState.Entry e = s.m_elements.remove(m.getKey());
			DirElement raw = e.m_element;
			IElementIdentity id = raw.getIdentity();
			// A rename keeps the version, so a delta loaded before it still applies after it.
			putEntry(s, new DirElement(new ElementIdentity(m.getValue(), id.getType(), id.getReleaseVersion(), id.getVersion(), id.getCreationTimestamp()),
				(AttributeSet)raw.getAttributes(), raw.getSuperElementName(), raw.isTemplate()), e.m_meta, e.m_blob);
		}
		// Instances follow their renamed templates.
		for (DirectoryState.Entry e : new ArrayList<DirectoryState.Entry>(s.m_elements.values()))
		{
			DirElement raw = e.m_element;
			String template = (raw.getSuperElementName() == null) ? null : moved.get(raw.getSuperElementName());
			if (template != null)
			{
				putEntry(s, new DirElement((ElementIdentity)raw.getIdentity(), (AttributeSet)raw.getAttributes(), template, raw.isTemplate()), e.m_meta, e.m_blob);
			}
		}
	}

	private void setMetaAttributes(DirectoryState s, String p, HashMap meta) throws DirectoryServiceException
	{
		String path = norm(p);
		if (s.m_folders.containsKey(path))
		{
			s.m_folders.put(path, cleanMeta(meta));
		}
		else
		{
			DirectoryState.Entry e = requireElement(s, path);
			putEntry(s, e.m_element, cleanMeta(meta), e.m_blob);
		}
	}

	/** Copies like cp: one file to a file or folder, or the files matching '*' patterns to a folder. */
	private void copyFiles(DirectoryState s, String fromPath, String toPath) throws DirectoryServiceException
	{
		String from = norm(fromPath);
		String to = norm(toPath);
		List<String> sources = new ArrayList<String>();
		String pattern = leaf(from);
		if (pattern.indexOf('*') >= 0)
		{
			Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
			for (String e : children(s.m_elements, parent(from)).keySet())
			{
				if (regex.matcher(leaf(e)).matches())
				{
					sources.add(e);
				}
			}
		}
		else if (s.m_elements.containsKey(from))
		{
			sources.add(from);
		}
		if (sources.isEmpty())
		{
			throw new DirectoryServiceException("No file matches " + from);
		}
		boolean intoFolder = s.m_folders.containsKey(to);
		if (!intoFolder && sources.size() > 1)
		{
			throw new DirectoryServiceException("Copying several files needs an existing target folder, not " + to);
		}
		for (String source : sources)
		{
			String target = intoFolder ? child(to, leaf(source)) : to;
			if (target.equals(source))
			{
				throw new DirectoryServiceException("Cannot copy " + source + " onto itself");
			}
			checkFreeForElement(s, target, true);
			createFolder(s, parent(target), true);
			DirectoryState.Entry e = s.m_elements.get(source);
			DirElement raw = e.m_element;
			IElementIdentity id = raw.getIdentity();
			putEntry(s, new DirElement(new ElementIdentity(target, id.getType(), id.getReleaseVersion(), nextVersion(s.m_elements.get(target)), System.currentTimeMillis()),
				(AttributeSet)raw.getAttributes(), raw.getSuperElementName(), raw.isTemplate()), e.m_meta, e.m_blob);
		}
	}

	/** Removes references to missing elements from a set or list, at any depth. */
	private static boolean dropDanglingReferences(DirectoryState s, Object container)
	{
		boolean changed = false;
		if (container instanceof AttributeSet)
		{
			AttributeSet set = (AttributeSet)container;
			for (String name : set.getNames())
			{
				Object v = set.getAttribute(name);
				if (v instanceof Reference && !s.m_elements.containsKey(((Reference)v).getElementName()))
				{
					set.remove(name);
					changed = true;
				}
				else
				{
					changed |= dropDanglingReferences(s, v);
				}
			}
		}
		else if (container instanceof AttributeList)
		{
			AttributeList list = (AttributeList)container;
			for (int i = list.getCount() - 1; i >= 0; i--)
			{
				Object v = list.getItem(i);
				if (v instanceof Reference && !s.m_elements.containsKey(((Reference)v).getElementName()))
				{
					list.removeItem(i);
					changed = true;
				}
				else
				{
					changed |= dropDanglingReferences(s, v);
				}
			}
		}
		return changed;
	}

	private static boolean isExcluded(String path, String[] excluded)
	{
		for (int i = 0; excluded != null && i < excluded.length; i++)
		{
			String prefix = excluded[i].endsWith("/") ? excluded[i].substring(0, excluded[i].length() - 1) : excluded[i];
			if (path.equals(prefix) || path.startsWith(prefix + "/"))
			{
				return true;
			}
		}
		return false;
	}

	// ---- template instances ------------------------------------------------------------------

	/**
	 * The attributes of an element as handed out: for an instance, the template's values (marked
	 * as inherited), overlaid with its own values, less the names it deleted.
	 */
	private static AttributeSet resolve(DirectoryState s, DirElement raw)
	{
		AttributeSet own = (AttributeSet)raw.getAttributes();
		if (raw.getSuperElementName() == null)
		{
			return own.copy(false);
		}
		DirectoryState.Entry t = s.m_elements.get(raw.getSuperElementName());
		AttributeSet res = (t == null) ? new AttributeSet() : resolve(s, t.m_element).copy(false);
		res.markFromTemplate();
		for (String name : own.getNames())
		{
			res.put(name, AttributeSet.copyValue(own.getAttribute(name), false));
		}
		for (String name : own.getDeletedAttributesInThisSubclassed())
		{
			res.remove(name);
			res.addDeleted(name);
		}
		return res;
	}

	/**
	 * The raw form to store for complete attributes: for an instance, only the values that differ
	 * from its template plus the template names missing from them.
	 */
	private static DirElement storable(DirectoryState s, String path, DirElement e, AttributeSet attributes, long version, long created)
	{
		String template = e.getSuperElementName();
		AttributeSet stored;
		if (template == null)
		{
			stored = attributes.copy(false);
		}
		else
		{
			DirectoryState.Entry t = s.m_elements.get(template);
			AttributeSet inherited = (t == null) ? new AttributeSet() : resolve(s, t.m_element);
			stored = new AttributeSet();
			for (String name : attributes.getNames())
			{
				Object v = attributes.getAttribute(name);
				if (!AttributeSet.sameValue(v, inherited.getAttribute(name)))
				{
					stored.put(name, AttributeSet.copyValue(v, false));
				}
			}
			for (String name : inherited.getNames())
			{
				if (attributes.getAttribute(name) == null)
				{
					stored.addDeleted(name);
				}
			}
		}
		IElementIdentity id = e.getIdentity();
		return new DirElement(new ElementIdentity(path, id.getType(), id.getReleaseVersion(), version, created), stored, template, e.isTemplate());
	}

	/** A copy handed out to a caller; its doneUpdate gives a delta. */
	private static DirElement view(DirectoryState s, DirectoryState.Entry e)
	{
		DirElement raw = e.m_element;
		DirElement res = new DirElement(((ElementIdentity)raw.getIdentity()).copy(), resolve(s, raw), raw.getSuperElementName(), raw.isTemplate());
		res.markLoaded();
		return res;
	}

	// ---- helpers ---------------------------------------------------------------------------

	private DirectoryState state() throws DirectoryServiceException
	{
		if (m_state == null)
		{
			throw new DirectoryServiceException("The directory service of domain " + m_domain + " is closed");
		}
		return m_state;
	}

	private static void putEntry(DirectoryState s, DirElement element, HashMap meta, byte[] blob)
	{
		s.m_elements.put(element.getIdentity().getName(), new DirectoryState.Entry(element, meta, blob));
	}

	private static DirElement withAttributes(DirElement raw, AttributeSet attributes, long version)
	{
		IElementIdentity id = raw.getIdentity();
		return new DirElement(new ElementIdentity(id.getName(), id.getType(), id.getReleaseVersion(), version, id.getCreationTimestamp()),
			attributes, raw.getSuperElementName(), raw.isTemplate());
	}

	private static long nextVersion(DirectoryState.Entry old)
	{
		return (old == null) ? 1 : old.m_element.getIdentity().getVersion() + 1;
	}

	/** Fails when the path is the root, a folder or (unless replace) an existing element. */
	private static void checkFreeForElement(DirectoryState s, String path, boolean replace) throws DirectoryServiceException
	{
		if (s.m_folders.containsKey(path) || (!replace && s.m_elements.containsKey(path)))
		{
			throw new DirectoryServiceException(path + " already exists");
		}
	}

	private static DirectoryState.Entry requireElement(DirectoryState s, String p) throws DirectoryServiceException
	{
		DirectoryState.Entry e = s.m_elements.get(norm(p));
		if (e == null)
		{
			throw new DirectoryServiceException("No element " + p);
		}
		return e;
	}

	private static String requireFolder(DirectoryState s, String p) throws DirectoryServiceException
	{
		String path = norm(p);
		if (!s.m_folders.containsKey(path))
		{
			throw new DirectoryServiceException("No folder " + p);
		}
		return path;
	}

	private static DirElement dirElement(IBasicElement e) throws DirectoryServiceException
	{
		if (!(e instanceof DirElement))
		{
			throw new DirectoryServiceException("Not a new element made by ElementFactory: " + e);
		}
		return (DirElement)e;
	}

	private static DeltaDirElement delta(IBasicElement e) throws DirectoryServiceException
	{
		if (!(e instanceof DeltaDirElement))
		{
			throw new DirectoryServiceException("Not a delta made by doneUpdate of a loaded element: " + e);
		}
		return (DeltaDirElement)e;
	}

	private static HashMap cleanMeta(Map meta)
	{
		HashMap res = (meta == null) ? new HashMap() : new HashMap(meta);
		res.remove(FOLDER_NAME);
		res.remove(ELEMENT_IDENTITY);
		return res;
	}

	private static HashMap folderMap(DirectoryState s, String path)
	{
		HashMap res = new HashMap(s.m_folders.get(path));
		res.put(FOLDER_NAME, path);
		return res;
	}

	private static HashMap elementMap(DirectoryState.Entry e)
	{
		HashMap res = new HashMap(e.m_meta);
		res.put(ELEMENT_IDENTITY, ((ElementIdentity)e.m_element.getIdentity()).copy());
		return res;
	}

	private static DirectoryXml.Item item(DirectoryState.Entry e)
	{
		return new DirectoryXml.Item(e.m_element, e.m_meta, e.m_blob);
	}

	private static IBlob zip(TreeMap<String, DirectoryState.Entry> files) throws DirectoryServiceException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (Map.Entry<String, DirectoryState.Entry> f : files.entrySet())
			{
				zip.putNextEntry(new ZipEntry(f.getKey().substring(1)));
				if (f.getValue().m_blob != null)
				{
					zip.write(f.getValue().m_blob);
				}
				zip.closeEntry();
			}
		}
		catch (IOException e)
		{
			throw new DirectoryServiceException("Cannot zip files: " + e, e);
		}
		return new Blob(bytes.toByteArray());
	}

	private static boolean matches(AttributeSet attributes, Where where) throws DirectoryServiceException
	{
		if (where == null)
		{
			return true;
		}
		for (BooleanExpression x : where.getAndChain())
		{
			if (!(x instanceof EqualExpression))
			{
				throw new DirectoryServiceException("Unsupported query expression: " + x);
			}
			// Like the project's local evaluation: the attribute must exist and have exactly the
			// operand's class, for both the equal and the not-equal test.
			EqualExpression e = (EqualExpression)x;
			Object value = lookup(attributes, e.getFirstOperand());
			Object operand = e.getSecondOperand();
			if (value == null || operand == null || value.getClass() != operand.getClass() || value.getClass().isArray())
			{
				return false;
			}
			if (value.equals(operand) == (x instanceof NotEqualExpression))
			{
				return false;
			}
		}
		return true;
	}

	private static Object lookup(AttributeSet attributes, AttributeName name)
	{
		Object current = attributes;
		for (int i = 0; i < name.getComponentCount() && current != null; i++)
		{
			Object c = name.getComponent(i);
			if (c instanceof Integer && current instanceof AttributeList)
			{
				AttributeList list = (AttributeList)current;
				int index = ((Integer)c).intValue();
				current = (index >= 0 && index < list.getCount()) ? list.getItem(index) : null;
			}
			else if (c instanceof String && current instanceof AttributeSet)
			{
				current = ((AttributeSet)current).getAttribute((String)c);
			}
			else
			{
				current = null;
			}
		}
		return current;
	}

	/** Absolute path without repeated or trailing '/'. */
	private static String norm(String path) throws DirectoryServiceException
	{
		if (path == null || !path.startsWith("/"))
		{
			throw new DirectoryServiceException("Not an absolute directory path: " + path);
		}
		String res = path.replaceAll("/{2,}", "/");
		return (res.length() > 1 && res.endsWith("/")) ? res.substring(0, res.length() - 1) : res;
	}

	private static String parent(String path)
	{
		int i = path.lastIndexOf('/');
		return (i <= 0) ? "/" : path.substring(0, i);
	}

	private static String leaf(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String child(String folder, String name)
	{
		return folder.equals("/") ? "/" + name : folder + "/" + name;
	}

	/** Everything below the folder, at any depth. */
	private static <V> SortedMap<String, V> below(TreeMap<String, V> map, String folder)
	{
		String prefix = folder.equals("/") ? "/" : folder + "/";
		return map.subMap(prefix, false, prefix + Character.MAX_VALUE, false);
	}

	/** What is directly inside the folder. */
	private static <V> TreeMap<String, V> children(TreeMap<String, V> map, String folder)
	{
		TreeMap<String, V> res = new TreeMap<String, V>();
		int start = folder.equals("/") ? 1 : folder.length() + 1;
		for (Map.Entry<String, V> e : below(map, folder).entrySet())
		{
			if (e.getKey().indexOf('/', start) < 0)
			{
				res.put(e.getKey(), e.getValue());
			}
		}
		return res;
	}
}
