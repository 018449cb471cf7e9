package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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

	public IConfigElement loadConfigElement( String configElementName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadConfigElement");
	}

	public IConfigElement loadLocalConfigElement( String configElementName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadLocalConfigElement");
	}

	public IConfigBean loadConfigBean( String configBeanName, boolean forUpdate ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadConfigBean");
	}

	public Set loadConfigElements( Query query ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadConfigElements");
	}

	public Set listConfigElements( Query query ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("listConfigElements");
	}

	public IDirElement loadDirElement( String dsName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadDirElement");
	}

	public IDirElement loadDirTypeElement( String dsName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadDirTypeElement");
	}

	public IConfigType loadConfigType( String name, String version ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("loadConfigType");
	}

	public void storeConfigType( IConfigType configType ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("storeConfigType");
	}

	public void storeConfigTypes( IConfigType[] configTypes, String[] replaceDSNames ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("storeConfigTypes");
	}

	public void removeConfigType( String name, String version ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeConfigType");
	}

	public void refreshType( ConfigTypeImpl configType ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("refreshType");
	}

	public void refreshElement( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("refreshElement");
	}

	public IBlob getBlob( String configElementName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getBlob");
	}

	public IConfigPath[] getReferences( String configElementName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getReferences");
	}

	public void unshareConfigElement( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("unshareConfigElement");
	}

	public void renameCacheElements( String oldName, String newName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("renameCacheElements");
	}

	public void storeConfigElement( IConfigElement configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("storeConfigElement");
	}

	public void removeConfigElement( String configElementName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeConfigElement");
	}

	public void removeConfigElements( String[] configElementNames ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("removeConfigElements");
	}

	public boolean pathExists( String path ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("pathExists");
	}

	public void createPath( String path, boolean existingOK ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("createPath");
	}

	public void deleteFolder( String folderName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("deleteFolder");
	}

	public Set listFolders( String folderName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("listFolders");
	}

	public Set listConfigElements( String folderName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("listConfigElements");
	}

	public Map getMetaAttributes( String path ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("getMetaAttributes");
	}

	public void setMetaAttributes( String path, Map metaAttributes ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("setMetaAttributes");
	}

	public String exportConfigBean( IConfigBean configBean ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("exportConfigBean");
	}

	public String exportContainerBootConfiguration( IConfigElement container, String domainName ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("exportContainerBootConfiguration");
	}

	public String exportDSBootConfiguration( IConfigElement directoryService ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("exportDSBootConfiguration");
	}

	protected void elementCreated( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementCreated");
	}

	protected void elementLoaded( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementLoaded");
	}

	protected void elementRefreshed( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementRefreshed");
	}

	protected void elementModified( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementModified");
	}

	protected void elementRemoved( ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementRemoved");
	}

	protected void elementRenamed( String oldName, String newName, ConfigElementImpl configElement ) throws ConfigServiceException
	{
		throw new UnsupportedOperationException("elementRenamed");
	}
}
