/*
 * Stand-in for the framework's remote directory service proxy, which cannot be had. Each call
 * goes through the connector to the DS MBean of the stand-in domain.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

/**
 * The directory service of a running domain, reached through a connector.
 */
public class DirectoryServiceProxy implements IDirectoryFileSystemService, IDirectoryAdminService
{
	/** Both service interfaces; every call becomes an invoke of the method of the same name */
	private interface IRemoteDirectoryService extends IDirectoryFileSystemService, IDirectoryAdminService
	{
	}

	private final IRemoteDirectoryService m_remote;

	public DirectoryServiceProxy( final IRemoteMBeanServer server, final ObjectName objectName )
	{
		InvocationHandler handler = new InvocationHandler()
		{
			public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
			{
				Class[] types = method.getParameterTypes();
				String[] signature = new String[types.length];
				for (int i = 0; i < types.length; i++)
				{
					signature[i] = types[i].getName();
				}
				try
				{
					return server.invoke(objectName, method.getName(), args == null ? new Object[0] : args, signature);
				}
				catch (Exception e)
				{
					if (e instanceof RuntimeException || e instanceof DirectoryServiceException)
					{
						throw e;
					}
					// a checked failure of the connector fails as the service interface declares
					String message = e instanceof InstanceNotFoundException ? "There is no " + objectName + " in the domain" : e.toString();
					if (Arrays.asList(method.getExceptionTypes()).contains(DirectoryServiceException.class))
					{
						throw new DirectoryServiceException(message, e);
					}
					throw new MFProxyRuntimeException(message, e);
				}
			}
		};
		m_remote = (IRemoteDirectoryService)Proxy.newProxyInstance(IRemoteDirectoryService.class.getClassLoader(),
			new Class[] { IRemoteDirectoryService.class }, handler);
	}

	public int getDirectoryServiceVersion() throws DirectoryServiceException
	{
		return m_remote.getDirectoryServiceVersion();
	}

	public String getDomain()
	{
		return m_remote.getDomain();
	}

	/** The domain's DS stays up; the proxy itself holds nothing to release */
	public void close()
	{
	}

	public IDSTransaction createTransaction()
	{
		return m_remote.createTransaction();
	}

	public void executeTransaction( IDSTransaction transaction ) throws DirectoryServiceException
	{
		m_remote.executeTransaction(transaction);
	}

	public IDirElement getFSElement( String path, boolean forUpdate ) throws DirectoryServiceException
	{
		return m_remote.getFSElement(path, forUpdate);
	}

	public IDirElement[] getFSElements( String path, boolean forUpdate ) throws DirectoryServiceException
	{
		return m_remote.getFSElements(path, forUpdate);
	}

	public IDirElement[] getFSElements( Query query, boolean forUpdate ) throws DirectoryServiceException
	{
		return m_remote.getFSElements(query, forUpdate);
	}

	public void createFSElement( IDirElement element ) throws DirectoryServiceException
	{
		m_remote.createFSElement(element);
	}

	public void updateFSElement( IDeltaDirElement delta ) throws DirectoryServiceException
	{
		m_remote.updateFSElement(delta);
	}

	public void deleteFSElement( String path ) throws DirectoryServiceException
	{
		m_remote.deleteFSElement(path);
	}

	public HashMap getMetaAttributes( String path ) throws DirectoryServiceException
	{
		return m_remote.getMetaAttributes(path);
	}

	public void createFolder( String path, boolean existingOk ) throws DirectoryServiceException
	{
		m_remote.createFolder(path, existingOk);
	}

	public void createFolder( String path ) throws DirectoryServiceException
	{
		m_remote.createFolder(path);
	}

	public void deleteFolder( String path ) throws DirectoryServiceException
	{
		m_remote.deleteFolder(path);
	}

	public Map[] listFolders( String path ) throws DirectoryServiceException
	{
		return m_remote.listFolders(path);
	}

	public Map[] listAllFolders() throws DirectoryServiceException
	{
		return m_remote.listAllFolders();
	}

	public Map[] listFSElements( String path ) throws DirectoryServiceException
	{
		return m_remote.listFSElements(path);
	}

	public Map[] listFSAll( String path, boolean includeSubfolders, String extension ) throws DirectoryServiceException
	{
		return m_remote.listFSAll(path, includeSubfolders, extension);
	}

	public ArrayList<HashMap> recursiveList( String path, boolean showDirs, boolean showFiles, String extension ) throws DirectoryServiceException
	{
		return m_remote.recursiveList(path, showDirs, showFiles, extension);
	}

	public void rename( String oldPath, String newPath ) throws DirectoryServiceException
	{
		m_remote.rename(oldPath, newPath);
	}

	public void renameFolder( String oldPath, String newPath ) throws DirectoryServiceException
	{
		m_remote.renameFolder(oldPath, newPath);
	}

	public void renameFile( String oldPath, String newPath ) throws DirectoryServiceException
	{
		m_remote.renameFile(oldPath, newPath);
	}

	public void copyFiles( String fromPath, String toPath ) throws DirectoryServiceException
	{
		m_remote.copyFiles(fromPath, toPath);
	}

	public IBlob getFSBlob( String path, boolean forUpdate ) throws DirectoryServiceException
	{
		return m_remote.getFSBlob(path, forUpdate);
	}

	public void detachFSBlob( IDeltaDirElement delta ) throws DirectoryServiceException
	{
		m_remote.detachFSBlob(delta);
	}

	public IBlob getFiles( String[] paths ) throws DirectoryServiceException
	{
		return m_remote.getFiles(paths);
	}

	public IBlob getFiles( String path, boolean recurse, String extension ) throws DirectoryServiceException
	{
		return m_remote.getFiles(path, recurse, extension);
	}

	public void repairReferences( String[] excludedFolders ) throws DirectoryServiceException
	{
		m_remote.repairReferences(excludedFolders);
	}

	public String getDirectoryServiceReleaseVersion() throws DirectoryServiceException
	{
		return m_remote.getDirectoryServiceReleaseVersion();
	}

	public String exportDirectoryToXML( String path ) throws DirectoryServiceException
	{
		return m_remote.exportDirectoryToXML(path);
	}

	public String exportElementToXML( String path ) throws DirectoryServiceException
	{
		return m_remote.exportElementToXML(path);
	}

	public void importFromXML( String xml ) throws DirectoryServiceException
	{
		m_remote.importFromXML(xml);
	}

	public void setElements( IBasicElement[] elements, String[] deleteNames, Object unused ) throws DirectoryServiceException
	{
		m_remote.setElements(elements, deleteNames, unused);
	}

	public void deleteElement( String path, Object unused ) throws DirectoryServiceException
	{
		m_remote.deleteElement(path, unused);
	}
}
