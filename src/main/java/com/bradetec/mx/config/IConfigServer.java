package com.bradetec.mx.config;

import java.util.Map;
import java.util.Set;

/**
 * The connection between config elements and types and the directory service that stores them.
 */
public interface IConfigServer
{
	public boolean isTransacted();

	public boolean isWriteable();

	public void close() throws ConfigServiceException;

	public IConfigElement loadConfigElement( String configElementName ) throws ConfigServiceException;

	public IConfigType loadConfigType( String name, String version ) throws ConfigServiceException;

	public void storeConfigElement( IConfigElement configElement ) throws ConfigServiceException;

	public void removeConfigElement( String configElementName ) throws ConfigServiceException;

	public void removeConfigElements( String[] configElementNames ) throws ConfigServiceException;

	public boolean pathExists( String path ) throws ConfigServiceException;

	public void createPath( String path, boolean existingOK ) throws ConfigServiceException;

	public void deleteFolder( String folderName ) throws ConfigServiceException;

	/** The full names of the folders directly in the folder, without a trailing '/' */
	public Set listFolders( String folderName ) throws ConfigServiceException;

	/** The full names of the elements directly in the folder */
	public Set listConfigElements( String folderName ) throws ConfigServiceException;

	public Map getMetaAttributes( String path ) throws ConfigServiceException;

	public void setMetaAttributes( String path, Map metaAttributes ) throws ConfigServiceException;

	public String exportConfigBean( IConfigBean configBean ) throws ConfigServiceException;

	public String exportContainerBootConfiguration( IConfigElement container, String domainName ) throws ConfigServiceException;

	public String exportDSBootConfiguration( IConfigElement directoryService ) throws ConfigServiceException;
}
