package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The connection between the config object model and a directory service. It caches the
 * loaded elements and types, creates the right element class on load, answers queries and
 * writes straight through to the directory service.
 */
public class ConfigServer implements IConfigServer
{
	public static boolean DEBUG = Boolean.getBoolean("com.bradetec.mx.config.debug");

	protected IDirectoryFileSystemService m_ds;

	protected ObjectCache m_elementCache = new ObjectCache();

	protected ObjectCache m_typeCache = new ObjectCache();

	private boolean m_writeable;

	private boolean m_transacted;

	private boolean m_filterDefaults;

	public ConfigServer( IDirectoryFileSystemService ds, boolean writeable, boolean transacted ) throws ConfigServiceException
	{
		m_ds = ds;
		m_writeable = writeable;
		m_transacted = transacted;
	}

	/**
	 * Objects kept by name and version; elements use an empty version.
	 */
	public static class ObjectCache
	{
		private HashMap m_objects = new HashMap();

		public synchronized Object lookup( String name, String version )
		{
			return m_objects.get(name + '\u0000' + version);
		}

		public synchronized void add( String name, String version, Object obj ) throws ConfigServiceException
		{
			m_objects.put(name + '\u0000' + version, obj);
		}

		public synchronized void remove( String name, String version )
		{
			m_objects.remove(name + '\u0000' + version);
		}

		public synchronized Set getObjects()
		{
			return new HashSet(m_objects.values());
		}
	}

	public ObjectCache getElementCache()
	{
		return m_elementCache;
	}

	public ObjectCache getTypeCache()
	{
		return m_typeCache;
	}

	public void debugPrintln( String msg )
	{
		if (DEBUG)
		{
			System.err.println(msg);
		}
	}

	public boolean isTransacted()
	{
		return m_transacted;
	}

	public boolean isWriteable()
	{
		return m_writeable;
	}

	public void setFilterDefaults( boolean filterDefaults )
	{
		m_filterDefaults = filterDefaults;
	}

	public boolean isFilterDefaults()
	{
		return m_filterDefaults;
	}

	public void close() throws ConfigServiceException
	{
		m_elementCache = new ObjectCache();
		m_typeCache = new ObjectCache();
	}

	/**
	 * The cached element, else the element loaded from the DS (of the class for its kind), or
	 * null when the DS has none. A DS failure is the linked exception.
	 */
	public IConfigElement loadConfigElement( String configElementName ) throws ConfigServiceException
	{
		IConfigElement configElement = (IConfigElement)getElementCache().lookup(configElementName, "");
		if (configElement != null && !followsDS((ConfigElementImpl)configElement))
		{
			return configElement;
		}
		return current(configElement, getDirElement(configElementName, false, "cs-load-ce-failed"));
	}

	/**
	 * True for an unmodified element of a server that is not transacted: it shows what the DS
	 * holds, also after the DS element was changed or removed around this server (a seed, a
	 * reference repair, a folder rename, another client).
	 */
	private boolean followsDS( ConfigElementImpl configElement )
	{
		return !isTransacted() && configElement.getState() == ConfigElementImpl.UNMODIFIED_STATE;
	}

	/**
	 * The cached element as the DS element now is (read again when its version changed, dropped
	 * when it is gone), else the element loaded from it; null when neither is there.
	 */
	private IConfigElement current( IConfigElement cached, IDirElement dirElement ) throws ConfigServiceException
	{
		if (cached == null)
		{
			return (dirElement == null) ? null : createConfigElement(dirElement);
		}
		ConfigElementImpl configElement = (ConfigElementImpl)cached;
		if (!followsDS(configElement) || (dirElement != null && dirElement.getIdentity().getVersion() == configElement.m_dsVersion))
		{
			return configElement;
		}
		if (dirElement == null)
		{
			elementRemoved(configElement);
			return null;
		}
		configElement.refreshFromDSElement(dirElement);
		return configElement;
	}

	/**
	 * The element for the DS element: a prototype for a template, a file for MF_FILE, a plain
	 * element for the config element type, else a bean of the element's type. It registers
	 * itself in the cache as it loads.
	 */
	private IConfigElement createConfigElement( IDirElement dirElement ) throws ConfigServiceException
	{
		String type = dirElement.getIdentity().getType();
		if (dirElement.isTemplate())
		{
			return new ConfigElementPrototype(dirElement, this);
		}
		if (ConfigBeanFileImpl.FILE_TYPE.equals(type))
		{
			return new ConfigBeanFileImpl(dirElement, this);
		}
		if (ConfigElementImpl.IDENTITY_ELEMENT_TYPE_STRING.equals(type))
		{
			return Util.createConfigElement(dirElement, this);
		}
		return new ConfigBeanImpl(dirElement, this);
	}

	/** The element if this server already holds it (loaded or stored), else null; the DS is not asked */
	public IConfigElement loadLocalConfigElement( String configElementName ) throws ConfigServiceException
	{
		return (IConfigElement)getElementCache().lookup(configElementName, "");
	}

	/** The element if it is a bean, else null */
	public IConfigBean loadConfigBean( String configBeanName, boolean forUpdate ) throws ConfigServiceException
	{
		IConfigElement configElement = loadConfigElement(configBeanName);
		return (configElement instanceof IConfigBean) ? (IConfigBean)configElement : null;
	}

	/** The elements of the DS query, cached ones as the DS now holds them */
	public Set loadConfigElements( Query query ) throws ConfigServiceException
	{
		IDirElement[] dirElements;
		try
		{
			dirElements = m_ds.getFSElements(query, false);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-load-ces-failed", e);
		}
		Set configElements = new HashSet();
		for (int i = 0; i < dirElements.length; i++)
		{
			IConfigElement configElement = (IConfigElement)getElementCache().lookup(dirElements[i].getIdentity().getName(), "");
			configElements.add(current(configElement, dirElements[i]));
		}
		return configElements;
	}

	/** The names of the elements of the DS query */
	public Set listConfigElements( Query query ) throws ConfigServiceException
	{
		try
		{
			IDirElement[] dirElements = m_ds.getFSElements(query, false);
			Set names = new TreeSet();
			for (int i = 0; i < dirElements.length; i++)
			{
				names.add(dirElements[i].getIdentity().getName());
			}
			return names;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-list-ces-failed", e);
		}
	}

	/** The DS element fetched for update, or null when it no longer exists */
	public IDirElement loadDirElement( String dsName ) throws ConfigServiceException
	{
		return getDirElement(dsName, true, "cs-load-ce-failed");
	}

	/** The DS element, or null when there is none; a DS failure is linked to the error key */
	private IDirElement getDirElement( String dsName, boolean forUpdate, String errorKey ) throws ConfigServiceException
	{
		try
		{
			return m_ds.getFSElement(dsName, forUpdate);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException(errorKey, new Object[] { dsName }, e);
		}
	}

	// ---- config types: DS elements /mx/configTypes/<version>/<name> (see ConfigTypeImpl) ----

	/** The DS element of a type, fetched for update; null if there is none. */
	public IDirElement loadDirTypeElement( String dsName ) throws ConfigServiceException
	{
		return getDirElement(dsName, true, "cs-load-type-failed");
	}

	/**
	 * The type from the type cache, else loaded from the DS (and cached).
	 * @return the type, or null if no type of that name and version is stored
	 */
	public IConfigType loadConfigType( String name, String version ) throws ConfigServiceException
	{
		if (name == null || version == null)
		{
			return null;
		}
		ConfigTypeImpl cached = (ConfigTypeImpl)getTypeCache().lookup(name, version);
		if (cached != null && !cached.isRemoved())
		{
			return cached;
		}
		String dsName = ConfigTypeImpl.convertTypeName2DSName(name, version);
		IDirElement element = getDirElement(dsName, false, "cs-load-type-failed");
		if (element == null)
		{
			return null;
		}
		if (!ConfigTypeImpl.IDENTITY_ELEMENT_TYPE_STRING.equals(element.getIdentity().getType()))
		{
			throw new ConfigServiceException("cs-load-type-not-a-type", new Object[] { dsName, element.getIdentity().getType() });
		}
		// the constructor puts the type into the type cache
		ConfigTypeImpl type = new ConfigTypeImpl(element, this);
		type.setOwner(type);
		return type;
	}

	/** Stores one type: creates a new one (refused if one of its name and version is stored), updates a loaded one. */
	public void storeConfigType( IConfigType configType ) throws ConfigServiceException
	{
		storeConfigTypes(new IConfigType[] { configType }, null);
	}

	/**
	 * Stores the types in one DS transaction: all of them or none.
	 * @param replaceDSNames index-aligned with the types (null, or null entries, for none): the
	 * DS element of that name is replaced by the type. A new type whose element exists and has no
	 * replace name is refused (cs-store-type-exists) before anything is written.
	 */
	public void storeConfigTypes( IConfigType[] configTypes, String[] replaceDSNames ) throws ConfigServiceException
	{
		if (configTypes == null || configTypes.length == 0)
		{
			return;
		}
		int count = configTypes.length;
		ConfigTypeImpl[] types = new ConfigTypeImpl[count];
		String[] replace = new String[count];
		Set dsNames = new HashSet();
		for (int i = 0; i < count; i++)
		{
			if (!(configTypes[i] instanceof ConfigTypeImpl))
			{
				throw new ConfigServiceException("cs-store-type-invalid", new Object[] { String.valueOf(configTypes[i]) });
			}
			ConfigTypeImpl type = (ConfigTypeImpl)configTypes[i];
			types[i] = type;
			if (type.isRemoved())
			{
				throw new ConfigServiceException("cs-store-type-removed", new Object[] { type.getName(), type.getVersion() });
			}
			String dsName = type.getDSName();
			if (!dsNames.add(dsName))
			{
				throw new ConfigServiceException("cs-store-type-duplicate", new Object[] { type.getName(), type.getVersion() });
			}
			String replaceName = (replaceDSNames != null && i < replaceDSNames.length) ? replaceDSNames[i] : null;
			if (replaceName != null && getDirElement(replaceName, false, "cs-load-type-failed") != null)
			{
				replace[i] = replaceName;
			}
			if (type.isNew() && !dsName.equals(replace[i]) && getDirElement(dsName, false, "cs-load-type-failed") != null)
			{
				throw new ConfigServiceException("cs-store-type-exists", new Object[] { type.getName(), type.getVersion() });
			}
		}

		boolean[] wasNew = new boolean[count];
		boolean[] wasModified = new boolean[count];
		for (int i = 0; i < count; i++)
		{
			wasNew[i] = types[i].m_isNew;
			wasModified[i] = types[i].m_isModified;
		}
		try
		{
			DSTransaction txn = (DSTransaction)m_ds.createTransaction();
			for (int i = 0; i < count; i++)
			{
				ConfigTypeImpl type = types[i];
				if (replace[i] != null)
				{
					txn.addDeleteElement(replace[i]);
					// the replacing type is written whole
					type.m_isNew = true;
				}
				if (!type.isModified())
				{
					continue;
				}
				boolean create = type.isNew();
				IBasicElement element = type.doneUpdate();
				if (create)
				{
					txn.addCreateElement((IDirElement)element);
				}
				else
				{
					txn.addUpdateElement((IDeltaDirElement)element, false);
				}
			}
			m_ds.executeTransaction(txn);
		}
		catch (Exception e)
		{
			for (int i = 0; i < count; i++)
			{
				types[i].m_isNew = wasNew[i];
				types[i].m_isModified = wasModified[i];
			}
			StringBuffer names = new StringBuffer();
			for (int i = 0; i < count; i++)
			{
				names.append(i == 0 ? "" : ", ").append(types[i].getName()).append(' ').append(types[i].getVersion());
			}
			throw new ConfigServiceException("cs-store-types-failed", new Object[] { names.toString() }, e);
		}

		// the stored objects are now the cached ones; replaced instances are gone
		for (int i = 0; i < count; i++)
		{
			ConfigTypeImpl type = types[i];
			ConfigTypeImpl old = (ConfigTypeImpl)getTypeCache().lookup(type.getName(), type.getVersion());
			if (old != null && old != type)
			{
				old.setRemoved();
			}
			getTypeCache().add(type.getName(), type.getVersion(), type);
		}
	}

	/** Deletes the stored type; fails (cs-remove-type-not-found) if there is none. */
	public void removeConfigType( String name, String version ) throws ConfigServiceException
	{
		String dsName = ConfigTypeImpl.convertTypeName2DSName(name, version);
		IDirElement element = getDirElement(dsName, false, "cs-load-type-failed");
		if (element == null || !ConfigTypeImpl.IDENTITY_ELEMENT_TYPE_STRING.equals(element.getIdentity().getType()))
		{
			throw new ConfigServiceException("cs-remove-type-not-found", new Object[] { name, version });
		}
		try
		{
			m_ds.deleteFSElement(dsName);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-remove-type-failed", new Object[] { name, version }, e);
		}
		ConfigTypeImpl cached = (ConfigTypeImpl)getTypeCache().lookup(name, version);
		if (cached != null)
		{
			cached.setRemoved();
		}
	}

	/** Reloads the type from its DS element (key ct-refresh-from-dse-ce-is-null if it is gone). */
	public void refreshType( ConfigTypeImpl configType ) throws ConfigServiceException
	{
		configType.refreshFromDSElement(getDirElement(configType.getDSName(), false, "cs-load-type-failed"), this);
		configType.setOwner(configType);
	}


	/**
	 * Reloads the element's values from its DS element (a missing one is an error of the
	 * element). A rename not written to the DS (one rolled back) is undone: the element takes
	 * its DS name again.
	 */
	public void refreshElement( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		String dsName = (configElement.getDirectoryElementName() != null) ? configElement.getDirectoryElementName() : configElement.getName();
		configElement.refreshFromDSElement(getDirElement(dsName, false, "cs-load-ce-failed"));
		if (!dsName.equals(configElement.getName()))
		{
			if (getElementCache().lookup(configElement.getName(), "") == configElement)
			{
				getElementCache().remove(configElement.getName(), "");
				getElementCache().add(dsName, "", configElement);
			}
			configElement.m_name = dsName;
		}
	}

	/** The element's BLOB, or null */
	public IBlob getBlob( String configElementName ) throws ConfigServiceException
	{
		try
		{
			return m_ds.getFSBlob(configElementName, false);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-get-blob-failed", new Object[] { configElementName }, e);
		}
	}

	/**
	 * The paths (element name, then keys and list indexes) of the DS attributes that refer to
	 * the element.
	 */
	public IConfigPath[] getReferences( String configElementName ) throws ConfigServiceException
	{
		List paths = new ArrayList();
		try
		{
			collectReferences("/", configElementName, paths);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-get-references-failed", new Object[] { configElementName }, e);
		}
		return (IConfigPath[])paths.toArray(new IConfigPath[paths.size()]);
	}

	/** Scans the elements of the folder and its sub folders */
	private void collectReferences( String folder, String configElementName, List paths ) throws Exception
	{
		IDirElement[] dirElements = m_ds.getFSElements(folder, false);
		for (int i = 0; i < dirElements.length; i++)
		{
			List path = new ArrayList();
			path.add(dirElements[i].getIdentity().getName());
			collectReferences(dirElements[i].getAttributes(), path, configElementName, paths);
		}
		Map[] folders = m_ds.listFolders(folder);
		for (int i = 0; i < folders.length; i++)
		{
			collectReferences((String)folders[i].get("_FOLDER_NAME"), configElementName, paths);
		}
	}

	private static void collectReferences( Object value, List path, String configElementName, List paths )
	{
		if (value instanceof IAttributeSet)
		{
			IAttributeSet set = (IAttributeSet)value;
			Iterator names = new TreeSet(set.getAttributes().keySet()).iterator();
			while (names.hasNext())
			{
				String name = (String)names.next();
				List childPath = new ArrayList(path);
				childPath.add(name);
				collectReferences(set.getAttribute(name), childPath, configElementName, paths);
			}
		}
		else if (value instanceof IAttributeList)
		{
			IAttributeList list = (IAttributeList)value;
			for (int i = 0; i < list.getCount(); i++)
			{
				List childPath = new ArrayList(path);
				childPath.add(String.valueOf(i));
				collectReferences(list.getItem(i), childPath, configElementName, paths);
			}
		}
		else if (value instanceof Reference
			&& Util.filterReferenceStrings(((Reference)value).getElementName()).equals(configElementName))
		{
			paths.add(new ConfigPathImpl((String[])path.toArray(new String[path.size()])));
		}
	}

	/**
	 * Makes a prototype instance standalone: the inherited values become its own and, once
	 * stored, its DS element is replaced by a plain one (same values, meta attributes and BLOB).
	 * A transacted server queues the replacement: the delete of the instance element and the
	 * create of the plain one, written by its commit.
	 */
	public void unshareConfigElement( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		AttributeMapImpl values = new AttributeMapImpl(configElement);
		configElement.m_configPrototype = null;
		configElement._clear();
		configElement.putAll(values);
		if (configElement.isNew())
		{
			return;
		}
		String name = configElement.getName();
		if (isTransacted())
		{
			HashMap meta = configElement.getMetaAttributes();
			InputStream blob = configElement.getInputStream();
			removeConfigElement(name);
			elementCreated(configElement);
			configElement.setMetaAttributes(meta);
			if (blob != null)
			{
				configElement.setInputStream(blob);
			}
			storeConfigElement(configElement);
			return;
		}
		try
		{
			HashMap meta = configElement.getMetaAttributes();
			InputStream blob = configElement.getInputStream();
			configElement.setState(ConfigElementImpl.NEW_STATE);
			IDirElement dirElement = (IDirElement)configElement.doneUpdate();
			IDSTransaction txn = m_ds.createTransaction();
			txn.addDeleteElement(name);
			if (blob != null)
			{
				txn.addAttachBlob(dirElement, blob);
			}
			else
			{
				txn.addCreateElement(dirElement);
			}
			if (meta != null)
			{
				txn.addSetAttributes(name, Util.mapToHashMap(Util.combineToolMetaAttributes(meta)));
			}
			m_ds.executeTransaction(txn);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-unshare-ce-failed", new Object[] { name }, e);
		}
		elementStored(configElement);
	}

	/** Re-keys the cached elements inside the renamed folder under their new names */
	public void renameCacheElements( String oldName, String newName ) throws ConfigServiceException
	{
		String oldPrefix = oldName.endsWith("/") ? oldName : oldName + "/";
		String newPrefix = newName.endsWith("/") ? newName : newName + "/";
		Iterator elements = getElementCache().getObjects().iterator();
		while (elements.hasNext())
		{
			ConfigElementImpl configElement = (ConfigElementImpl)elements.next();
			String name = configElement.getName();
			if (name.startsWith(oldPrefix))
			{
				configElement.rename(oldPrefix, newPrefix);
				getElementCache().remove(name, "");
				getElementCache().add(configElement.getName(), "", configElement);
			}
		}
	}

	/**
	 * Writes the element to the DS now: created when new, else updated with its changes, its
	 * BLOB and changed meta attributes in the same DS transaction. New elements it refers to
	 * (and a new prototype) are stored first.
	 */
	public void storeConfigElement( IConfigElement configElement ) throws ConfigServiceException
	{
		ConfigElementImpl element = (ConfigElementImpl)configElement;
		if (element.m_configServer != this)
		{
			throw new ConfigServiceException("cs-store-ces-wrong-cs", new Object[] { configElement.getName() });
		}
		Iterator subElements = element.getSubElements().iterator();
		while (subElements.hasNext())
		{
			ConfigElementImpl subElement = (ConfigElementImpl)subElements.next();
			if (subElement.isNew() && subElement.m_configServer == this)
			{
				storeElement(subElement);
			}
		}
		storeElement(element);
	}

	private void storeElement( ConfigElementImpl element ) throws ConfigServiceException
	{
		element.validateComplete();
		try
		{
			boolean isNew = element.isNew();
			IBasicElement dsElement = element.doneUpdate();
			DSTransaction txn = (DSTransaction)m_ds.createTransaction();
			if (element.m_blob != null)
			{
				txn.addAttachBlob(dsElement, element.m_blob);
			}
			else if (isNew)
			{
				txn.addCreateElement((IDirElement)dsElement);
			}
			else
			{
				txn.addUpdateElement((IDeltaDirElement)dsElement, true);
			}
			if (element.isMetaAttributesModified())
			{
				txn.addSetAttributes(element.getName(), Util.mapToHashMap(Util.combineToolMetaAttributes(element.getMetaAttributes())));
			}
			m_ds.executeTransaction(txn);
		}
		catch (ConfigServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-store-ce-failed", new Object[] { element.getName(), e.getMessage() }, e);
		}
		elementStored(element);
	}

	/** The element is in the DS as it is now; its BLOB is read from there again */
	protected void elementStored( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		configElement.setDirectoryElementName(configElement.getName());
		configElement.m_blob = null;
		configElement.setState(ConfigElementImpl.UNMODIFIED_STATE);
		getElementCache().add(configElement.getName(), "", configElement);
	}

	/** Deletes the element from the DS now */
	public void removeConfigElement( String configElementName ) throws ConfigServiceException
	{
		removeConfigElements(new String[] { configElementName });
	}

	/** Deletes the elements from the DS now, in one DS transaction */
	public void removeConfigElements( String[] configElementNames ) throws ConfigServiceException
	{
		if (configElementNames.length == 0)
		{
			return;
		}
		try
		{
			IDSTransaction txn = m_ds.createTransaction();
			for (int i = 0; i < configElementNames.length; i++)
			{
				txn.addDeleteElement(configElementNames[i]);
			}
			m_ds.executeTransaction(txn);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-remove-ces-failed", new Object[] { Arrays.asList(configElementNames) }, e);
		}
		for (int i = 0; i < configElementNames.length; i++)
		{
			ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementNames[i], "");
			if (configElement != null)
			{
				getElementCache().remove(configElementNames[i], "");
				configElement.setState(ConfigElementImpl.DELETED_STATE);
			}
		}
	}

	/** True when a folder or an element is at the path */
	public boolean pathExists( String path ) throws ConfigServiceException
	{
		try
		{
			return m_ds.getMetaAttributes(path) != null;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-path-exists-failed", new Object[] { path }, e);
		}
	}

	/**
	 * Creates the folder and its missing parents; only an existing last folder is an error,
	 * unless existingOK.
	 */
	public void createPath( String path, boolean existingOK ) throws ConfigServiceException
	{
		if (path.length() == 0 || path.charAt(0) != '/')
		{
			throw new ConfigServiceException("cs-create-path-invalid-path", new Object[] { path });
		}
		try
		{
			StringTokenizer st = new StringTokenizer(path, "/");
			StringBuffer buffer = new StringBuffer();
			while (st.hasMoreTokens())
			{
				buffer.append('/').append(st.nextToken());
				m_ds.createFolder(buffer.toString(), st.hasMoreTokens() || existingOK);
			}
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-create-path-failed", new Object[] { path }, e);
		}
	}

	/** Deletes the (empty) folder from the DS now */
	public void deleteFolder( String folderName ) throws ConfigServiceException
	{
		try
		{
			m_ds.deleteFolder(folderName);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-delete-folder-failed", new Object[] { folderName }, e);
		}
	}

	public Set listFolders( String folderName ) throws ConfigServiceException
	{
		try
		{
			Map[] folders = m_ds.listFolders(folderName);
			Set names = new TreeSet();
			for (int i = 0; i < folders.length; i++)
			{
				names.add(folders[i].get("_FOLDER_NAME"));
			}
			return names;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-list-failed", new Object[] { folderName }, e);
		}
	}

	public Set listConfigElements( String folderName ) throws ConfigServiceException
	{
		try
		{
			Map[] elements = m_ds.listFSElements(folderName);
			Set names = new TreeSet();
			for (int i = 0; i < elements.length; i++)
			{
				names.add(((IElementIdentity)elements[i].get("_ELEMENT_IDENTITY")).getName());
			}
			return names;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-list-failed", new Object[] { folderName }, e);
		}
	}

	/**
	 * The meta attributes of the folder or element, the tool attributes unpacked; null when
	 * nothing is at the path.
	 */
	public Map getMetaAttributes( String path ) throws ConfigServiceException
	{
		HashMap meta;
		try
		{
			meta = m_ds.getMetaAttributes(path);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-get-meta-attrs-failed", new Object[] { path }, e);
		}
		return (meta == null) ? null : Util.splitToolMetaAttributes(new HashMap(meta));
	}

	/** Replaces the meta attributes of the folder or element in the DS now */
	public void setMetaAttributes( String path, Map metaAttributes ) throws ConfigServiceException
	{
		try
		{
			IDSTransaction txn = m_ds.createTransaction();
			txn.addSetAttributes(path, Util.mapToHashMap(Util.combineToolMetaAttributes(metaAttributes)));
			m_ds.executeTransaction(txn);
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-set-meta-attrs-failed", new Object[] { path }, e);
		}
		ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(path, "");
		if (configElement != null)
		{
			// read again on the next getMetaAttributes
			configElement.m_metaAttributes = null;
		}
	}

	/**
	 * The bean as the document ConfigBeanDocument reads: the type name as root element with
	 * the bean's name, the type version and the product version (a meta attribute), the
	 * annotation in TOOL_ANNOTATION, then the attributes.
	 */
	public String exportConfigBean( IConfigBean configBean ) throws ConfigServiceException
	{
		ConfigElementImpl element = (ConfigElementImpl)configBean;
		IConfigType type = configBean.getConfigType();
		String typeName = (type != null) ? type.getName() : element.m_type;
		String version = (type != null) ? type.getVersion() : element.m_version;
		HashMap meta = element.getMetaAttributes();
		Object productVersion = (meta != null) ? meta.get("PRODUCT_VERSION") : null;

		StringBuffer buffer = new StringBuffer();
		buffer.append('<').append(typeName).append(" name=\"").append(Util.name2Url(configBean.getName()))
			.append("\" version=\"").append(version).append('"');
		if (productVersion != null)
		{
			buffer.append(" productVersion=\"").append(productVersion).append('"');
		}
		buffer.append(">\r\n");
		if (configBean.getAnnotation() != null)
		{
			buffer.append("<TOOL_ANNOTATION><![CDATA[").append(configBean.getAnnotation()).append("]]></TOOL_ANNOTATION>\r\n");
		}
		buffer.append(configBean.toXML());
		buffer.append("</").append(typeName).append(">\r\n");
		return buffer.toString();
	}

	/** The container's boot file: its element in the directory XML, tagged with the domain */
	public String exportContainerBootConfiguration( IConfigElement container, String domainName ) throws ConfigServiceException
	{
		return exportBootConfiguration(container, domainName);
	}

	/** The directory service's boot file: its element in the directory XML */
	public String exportDSBootConfiguration( IConfigElement directoryService ) throws ConfigServiceException
	{
		return exportBootConfiguration(directoryService, null);
	}

	/**
	 * A directory XML document holding the element with all its values (a prototype's
	 * included): &lt;directory [domain]&gt;&lt;element name type releaseVersion&gt;&lt;attributes&gt;
	 * one typed, named value each (string, integer, long, decimal, boolean, date, bytes,
	 * reference, set, list)&lt;/attributes&gt;&lt;/element&gt;&lt;/directory&gt;.
	 */
	private String exportBootConfiguration( IConfigElement configElement, String domainName ) throws ConfigServiceException
	{
		ConfigElementImpl element = (ConfigElementImpl)configElement;
		try
		{
			IDirElement dirElement = ElementFactory.createElement(element.getName(), element.m_type, element.m_version);
			if (element.isPrototypeInstance())
			{
				((ConfigElementImpl)element.getPrototype()).toAttributeSet(dirElement.getAttributes());
			}
			element.toAttributeSet(dirElement.getAttributes(), element.isPrototypeInstance());

			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("directory");
			if (domainName != null)
			{
				root.setAttribute("domain", domainName);
			}
			doc.appendChild(root);
			Element elementX = doc.createElement("element");
			elementX.setAttribute("name", element.getName());
			elementX.setAttribute("type", element.m_type);
			elementX.setAttribute("releaseVersion", element.m_version);
			root.appendChild(elementX);
			Element attributes = doc.createElement("attributes");
			elementX.appendChild(attributes);
			writeBootSet(doc, attributes, dirElement.getAttributes());

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		}
		catch (ConfigServiceException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException("cs-export-boot-config-failed", new Object[] { element.getName() }, e);
		}
	}

	private static void writeBootSet( Document doc, Element parent, IAttributeSet set )
	{
		Iterator names = new TreeSet(set.getAttributes().keySet()).iterator();
		while (names.hasNext())
		{
			String name = (String)names.next();
			writeBootValue(doc, parent, name, set.getAttribute(name));
		}
	}

	private static void writeBootValue( Document doc, Element parent, String name, Object value )
	{
		Element valueX;
		if (value instanceof IAttributeSet)
		{
			valueX = doc.createElement("set");
			writeBootSet(doc, valueX, (IAttributeSet)value);
		}
		else if (value instanceof IAttributeList)
		{
			valueX = doc.createElement("list");
			IAttributeList list = (IAttributeList)value;
			for (int i = 0; i < list.getCount(); i++)
			{
				writeBootValue(doc, valueX, null, list.getItem(i));
			}
		}
		else if (value instanceof Date)
		{
			valueX = doc.createElement("date");
			valueX.setTextContent(String.valueOf(((Date)value).getTime()));
		}
		else if (value instanceof byte[])
		{
			valueX = doc.createElement("bytes");
			valueX.setTextContent(Base64.getEncoder().encodeToString((byte[])value));
		}
		else if (value instanceof Reference)
		{
			valueX = doc.createElement("reference");
			valueX.setTextContent(((Reference)value).getElementName());
		}
		else
		{
			String tag = (value instanceof Integer) ? "integer" : (value instanceof Long) ? "long"
				: (value instanceof BigDecimal) ? "decimal" : (value instanceof Boolean) ? "boolean" : "string";
			valueX = doc.createElement(tag);
			valueX.setTextContent(value.toString());
		}
		if (name != null)
		{
			valueX.setAttribute("name", name);
		}
		parent.appendChild(valueX);
	}

	/**
	 * A new element: new until it is stored. Only stored elements are cached, so one that is
	 * never stored hides nothing of the DS.
	 */
	protected void elementCreated( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		configElement.setDirectoryElementName(configElement.getName());
		configElement.setState(ConfigElementImpl.NEW_STATE);
	}

	protected void elementLoaded( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		getElementCache().add(configElement.getName(), "", configElement);
		configElement.setDirectoryElementName(configElement.getName());
		configElement.setState(ConfigElementImpl.UNMODIFIED_STATE);
	}

	protected void elementRefreshed( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		configElement.setState(ConfigElementImpl.UNMODIFIED_STATE);
	}

	/** A stored element becomes modified; a new one stays new */
	protected void elementModified( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		if (!configElement.isNew())
		{
			configElement.setState(ConfigElementImpl.MODIFIED_STATE);
		}
	}

	/** The element is gone (its DS element vanished, or it was never stored): dropped from the cache */
	protected void elementRemoved( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		if (getElementCache().lookup(configElement.getName(), "") == configElement)
		{
			getElementCache().remove(configElement.getName(), "");
		}
		configElement.setState(ConfigElementImpl.DELETED_STATE);
	}

	/** A stored element is renamed in the DS now; the cache follows */
	protected void elementRenamed( String oldName, String newName, ConfigElementImpl configElement ) throws ConfigServiceException
	{
		if (!configElement.isNew())
		{
			try
			{
				m_ds.rename(oldName, newName);
			}
			catch (Exception e)
			{
				throw new ConfigServiceException("cs-rename-ce-failed", new Object[] { oldName, newName }, e);
			}
		}
		if (getElementCache().lookup(oldName, "") == configElement)
		{
			getElementCache().remove(oldName, "");
			getElementCache().add(newName, "", configElement);
		}
		configElement.setDirectoryElementName(newName);
	}
}
