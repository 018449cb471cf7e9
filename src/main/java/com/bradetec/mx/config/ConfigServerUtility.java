package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.impl.ConfigBeanDocument;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.InitialValuesImpl;
import com.bradetec.mx.config.impl.Util;
import com.bradetec.mx.config.util.ConfigHelper;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
 * The ConfigServerUtility class is intended to provide for a simple interface
 * into the new updated configuration management infrastructure for SSC.
 * The focus of this class is to provide support for importing the updated XML
 * bean format and type definition format.
 *           
 */
public class ConfigServerUtility
{
    public static final String EXCLUDE_CONTAINERS_PROP = "exclude_containers";
    public static final String NEW_SEARCH_PATH_PROP = "new_search_path";
    public static final String CONTAINER_LIST_PROP = "container_list";
    
    public static final String TYPE = "TYPE";
    public static final String CONFIG_VERSION = "CONFIG_VERSION";
    public static final String PRODUCT_VERSION = "PRODUCT_VERSION";
    public static final String TEMPLATE_TYPE = "TEMPLATE_TYPE";
    public static final String EXCLUDE_TEMPLATE_TYPE = "EXCLUDE_TEMPLATE_TYPE";

    public static final String DEFAULT_SUFFIX = "_Default";
    public static final String DOMAIN_DESCRIPTOR_SUFFIX = "_MFDomainDescriptor";
    public static final String POLICY_DESCRIPTOR_SUFFIX = "_MQPolicyDescriptor";
    public static final String TEMPLATE_TYPE_PROTOTYPE = "prototype";
    public static final String TEMPLATE_TYPE_INSTANCE  = "instance";

    /** Accessor for the config server */
    protected IConfigServer m_configServer = null;

    /** Accessor for a MBeanServer connection */
    protected IRemoteMBeanServer m_server = null;

    /** Hold on to the DS */
    protected IDirectoryFileSystemService m_dfs = null;

    /** is this a local ds */
    protected boolean m_isLocalDS = false;

    /** was this helper responsible for the creation of the DS */    
    protected boolean m_isOwnedDS = false;

    /** Default user for repository operations. */
    protected String m_user = null;
        
    /** Domain connection options */
    protected long m_connectTimeout = -1;
    /**
     * Timeouts are in seconds, with -1 meaning "use the connector default".
     */
    protected long m_requestTimeout = -1;
    protected boolean m_loadBalancing = true;
    protected boolean m_enableCompression = false;
    protected boolean m_useDRA = false;
    protected String m_managementNode = null;
    protected String m_requiredVersion = null;

    public long getConnectTimeout()
    {
    	return m_connectTimeout;
    }
    
    /**
     * Seconds, with -1 meaning "not set". It only affects connections created after this call.
     */
    public void setConnectTimeout(long seconds)
    {
    	m_connectTimeout = seconds;
    }
    
    public long getRequestTimeout()
    {
    	return m_requestTimeout;
    }
    
    public void setRequestTimeout(long seconds)
    {
    	m_requestTimeout = seconds;
    }
    
    public boolean isLoadBalancing()
    {
    	return m_loadBalancing;
    }
    
    public void setLoadBalancing(boolean loadBalancing)
    {
    	m_loadBalancing = loadBalancing;
    }

    public boolean isEnableCompression()
    {
    	return m_enableCompression;
    }

    public void setEnableCompression(boolean enableCompression)
    {
    	m_enableCompression = enableCompression;
    }

    public boolean isUseDRA()
    {
    	return m_useDRA;
    }

    public void setUseDRA(boolean useDRA)
    {
    	m_useDRA = useDRA;
    }
    
    public String getManagementNode()
    {
    	return m_managementNode;
    }
    
    public void setManagementNode(String managementNode)
    {
    	m_managementNode = managementNode;
    }
    
    /**
     * Must be set before connect to take effect; null turns the version check off.
     */
    public void setRequiredVersion(String version)
    {
        m_requiredVersion = version;
    }

    public String getRequiredVersion()
    {
        return m_requiredVersion;
    }

    public boolean isLocal()
    {
        return m_isLocalDS;
    }

    /**
     * Connect to a local or remote directory service.  If a remote domain is specified, a JMS
     * connector connection to the domain will be established.  A direct connection to a local
     * directory service will be established otherwise.  
     *  
     * @param domain The specified domain to connect to
     * @param connectionURLs The JMSConnector connection URL  <i>disregarded on local connection</i>
     * @param user The security user <i>disregarded on local connection</i>
     * @param password The security password <i>disregarded on local connection</i>
     * @param forUpdate Intended to update DS
     * 
     * @throws ConfigServiceException if the MBeanServer or local directory service could not be found
     * 
     */
    public final void connect(String domain, String connectionURLs, String user, String password, boolean forUpdate)
        throws ConfigServiceException
    {
        m_user = user;
        try
        {
            // A connection string ending in ".xml" is taken as a local DS boot file, not as
            // connector URLs. In that case the domain is ignored, and the password is used to
            // decrypt the file. The user is still kept as the default repository user.
            if (connectionURLs.endsWith(".xml"))
            {
                connect(createDSConnection(connectionURLs, password), forUpdate);
            }
            else
            {
                m_server = createMBeanServerConnection(connectionURLs, user, password);
                connect(createDSConnection(m_server, domain), forUpdate);
            }
            // Set only after the inner connect has run, because that call resets ownership to
            // false. Ownership is what lets disconnect close a local DS that this instance created
            // itself.
            m_isOwnedDS = true;
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw createCsuConnectFailedError(e);
        }
    }

    /** Connecting to an existing DS does not take ownership of it; thus it will not shutdown the DS */
    public void connect(IDirectoryFileSystemService ds, boolean forUpdate) throws ConfigServiceException
    {
        try
        {
            // The ping and version check run before any field is assigned. If either one fails,
            // the previous connection fields stay untouched.
            pingDirectoryService(ds);
            checkForRequiredVersion(ds);
            m_dfs = ds;
            m_configServer = createConfigServer(ds, forUpdate);
            m_isLocalDS = !(ds instanceof DirectoryServiceProxy);
            // A DS handed in from outside is never owned here, so disconnect leaves it running.
            // The URL form of connect sets ownership back to true after this returns.
            m_isOwnedDS = false;
            ((ConfigServer) m_configServer).setFilterDefaults(true);
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw createCsuConnectFailedError(e);
        }
    }

    private static ConfigServiceException createCsuConnectFailedError(Exception e)
    {
        ConfigServiceException cse = new ConfigServiceException("csu-connect-failed-error", e);
        cse.setErrorArgs(new String[] { e.getMessage() });
        return cse;
    }

    private void checkForRequiredVersion(IDirectoryFileSystemService ds) throws ConfigServiceException
    {
        // A null required version turns the check off completely.
        if (m_requiredVersion == null)
        {
            return;
        }

        String version = null;
        try
        {
            // A failure to read the release version is swallowed on purpose, so that it falls into
            // the "undetermined" branch below.
            version = ((IDirectoryAdminService)ds).getDirectoryServiceReleaseVersion();
        }
        catch (Exception e)
        {
        }

        // Prefix match: a required version "7.5" accepts "7.5.2" but rejects "7.4". A version that
        // is null or could not be read is rejected too.
        if (version == null || !version.startsWith(m_requiredVersion))
        {
            // version undetermined or wrong
            throw new ConfigServiceException("csu-invalid-ds-version");        
        }
    }

    protected IConfigServer createConfigServer(IDirectoryFileSystemService ds, boolean forUpdate) throws ConfigServiceException
    {
        return ConfigServerFactory.connectConfigServer(ds, forUpdate);
    }

    /**
     * Connect to a remote MBeanServer
     * 
     * @param connectionURLs The JMSConnector connection URL
     * @param user The security user
     * @param password The security password
     * 
     * @return A connection to the MBeanServer
     *  
     * @throws Exception if the attempt to connect to the sentinel node failed
     */ 
    public IRemoteMBeanServer createMBeanServerConnection(String connectionURLs, String user, String password) throws Exception 
    {
        // create the connector for the MBeanServer
        JMSConnectorClient server = new JMSConnectorClient();
        // Timeouts are kept in seconds and the connector takes milliseconds, so a request timeout
        // of 30 becomes 30000. The value -1 means "not set" and leaves the connector default.
        if (getRequestTimeout() != -1)
        {
        	server.setRequestTimeout(getRequestTimeout()*1000);
        }
        // Only -1 skips this setter. Any other value, including 0, is multiplied by 1000 and
        // passed on.
        if(getSocketConnectTimeout() != -1){
        	long socketConnectTimeout = getSocketConnectTimeout()*1000;
        	server.setSocketConnectTimeout(socketConnectTimeout);
		}
        
        // The first connect always waits 10 s (10000 ms). A configured connect timeout only
        // reaches the client through setConnectTimeout, for the connector to use after that.
        long connectTimeout = 10 * 1000;
        // the initial connect always uses the default timeout
        long initialConnectTimeout = connectTimeout;
        if (getConnectTimeout() != -1)
        {
        	connectTimeout = getConnectTimeout() * 1000;	
        	server.setConnectTimeout(connectTimeout);
        }

        server.setFailWhenDisconnected(true);

        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", connectionURLs);
        if (user != null) {
        	env.put("DefaultUser", user);
        }
        if(password != null) {
        	env.put("DefaultPassword", password);
        }
        env.put("LoadBalancingBoolean", new Boolean(isLoadBalancing()));
        env.put("EnableCompressionBoolean", new Boolean(isEnableCompression()));
        
        JMSConnectorAddress address = new JMSConnectorAddress(env);
        String managementNode = getManagementNode();
        // A management node is only applied when DRA use is enabled and the node name is
        // non-empty. Otherwise the address routes normally.
        if ((isUseDRA()) && (managementNode != null) && managementNode.length() > 0)
        {
        	address.setManagementNode(managementNode);
        }
        server.connect(address, initialConnectTimeout);

        return server;
    }
    
    /**
     * Create a remote connection to the DS
     * 
     * @param server Connection to the MBeanServer
     * @param domain Directory service domain
     * @return Proxy to the remote DS
     * @throws Exception
     */
    private IDirectoryFileSystemService createDSConnection(IRemoteMBeanServer server, String domain) throws Exception
    {
        m_isLocalDS = false;
        // The MBean name is built from the domain; for example, "Domain1" gives "Domain1.DIRECTORY
        // SERVICE:ID=DIRECTORY SERVICE".
        IDirectoryFileSystemService dfs = new DirectoryServiceProxy(server, new ObjectName(domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
        return dfs;
    }

    /**
     * Create an internal DirectoryService instance using an XML config file
     * 
     * @param filename The DS XML configuration file
     * @param decryptPassword for decrypting the configuration; 
     *                        may be null to ignore encryption
     * @return DirectoryService representing the domain
     * @throws Exception
     */
    private IDirectoryFileSystemService createDSConnection(String filename, String decryptPassword) throws Exception
    {
        // Get the domain name from the DS configuration
        // An empty decryption password is treated like null, which means the boot file is read
        // without decryption.
        if (decryptPassword != null && decryptPassword.length() == 0)
        {
            decryptPassword = null;
        }
        IDirElement dsConfig = ContainerUtil.importConfiguration(new File(filename), decryptPassword, "MF_DIRECTORY_SERVICE");
        // If the file has no primary DS configuration, the backup DS configuration is tried
        // instead.
        if (dsConfig == null)
        {
            dsConfig = ContainerUtil.importConfiguration(new File(filename), decryptPassword, "MF_BACKUP_DIRECTORY_SERVICE");
        }
        if (dsConfig == null)
        {
            throw new Exception("Bad Directory Service Configuration - must contain an MF_DIRECTORY_SERVICE or MF_BACKUP_DIRECTORY_SERVICE element.");
        }
        IAttributeSet dsAttributes = dsConfig.getAttributes();
        String hostDir = (String) dsAttributes.getAttribute("HOST_DIRECTORY");

        String domainName = (String) dsAttributes.getAttribute("DOMAIN_NAME");
        Object fsStorageValue = dsAttributes.getAttribute("FILE_SYSTEM_STORAGE");
        
        // The domain name is optional in the boot file; "Domain1" is used when it is absent.
        if (domainName == null)
        {
            // no domain name in the configuration, use the default one
            domainName = "Domain1";
        }

        // Now create the DS from configuration
        if (fsStorageValue == null)
        {    
            throw new Exception("Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE.");
        }
        else if (!(fsStorageValue instanceof IAttributeSet))
        {
            throw new Exception("Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set.");
        }
        
        IAttributeSet fsStorage = (IAttributeSet)fsStorageValue;        
        String hostDirDepricated = (String) fsStorage.getAttribute("HOST_DIRECTORY");        
        String password = (String) fsStorage.getAttribute("PASSWORD");

        Hashtable directoryEnv = new Hashtable();
        directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");

        // A host directory may come from inside FILE_SYSTEM_STORAGE or from the top level. Each
        // one present is passed under its own key, after being made absolute.
        if (hostDirDepricated != null)
        {
            hostDirDepricated = convertToAbsolute(hostDirDepricated, filename);
            directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", hostDirDepricated);
        }
        if (hostDir != null)
        {
            // a relative host directory is resolved against the location
            // of the DS XML file
            hostDir = convertToAbsolute(hostDir, filename);
            directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", hostDir);
        }
        // An empty storage password is left out of the environment, the same as a missing one.
        if((password != null) && (password.length() != 0))
        {
            directoryEnv.put("PASSWORD", password);
        }
        m_isLocalDS = true;
        IDirectoryFileSystemService dfs = new DirectoryServiceFactory(directoryEnv).createDirectoryService(domainName);
        return dfs;
    }
    
    /**
     * A relative host directory is resolved against the folder of the reference file. For example,
     * "data" with "/opt/ds/ds.xml" gives the canonical "/opt/ds/data". An absolute directory is
     * returned as given, without canonicalizing.
     */
    private static String convertToAbsolute(String hostDir, String referenceFile) throws IOException 
    {
        File hostDirFile = new File(hostDir);
        if(!(hostDirFile.isAbsolute()))
        {
            File ref = new File(referenceFile);
            return new File(ref.getAbsoluteFile().getParentFile(), hostDir).getCanonicalPath();
        }
        return hostDir;
    }
    
    private int pingDirectoryService(IDirectoryFileSystemService ds) throws ConfigServiceException
    {
        try
        {
            return ds.getDirectoryServiceVersion();
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-ping-failed", new Object[] {ds.getDomain()}, e);
        }
    }
    
    /**
     * Disconnect from the domain.  This will force flush of cache and release
     * of the connection, if any.
     * 
     * @throws ConfigServiceException if the disconnect fails for some reason
     *  
     */
    public final void disconnect() throws ConfigServiceException
    {
        if (m_dfs != null)
        {
            try
            {
                // Only a local DS that this instance created is closed. A remote DS, or one handed
                // in by the caller, stays open.
                if (m_isLocalDS && m_isOwnedDS)
                {
                    // shutdown the local domain
                    ((IDirectoryService) m_dfs).close();
                }
                // do nothing with the remote ds
            }
            catch (Exception e)
            {
                // If close throws, the method leaves here, before any field below is cleared.
                throw new ConfigServiceException("csu-disconnect-failed", e);
            }
        }
        m_dfs = null;
        

        if (m_configServer != null)
        {
            m_configServer.close();
            m_configServer = null;
        }
        if (m_server != null)
        {
            m_server.disconnect();
            m_server = null;
        }
    }
    
    /** Get the config server */
    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    /** Get the mbean server */
    public IRemoteMBeanServer getMBeanServer()
    {
        return m_server;
    }

    /** Get the domain name */
    public String getDomain()
    {
        return m_dfs.getDomain();
    }

    /** 
     * Get low level access to the DS
     *  
     * @return The backing directory service for this config server utility. 
     * 
     * */
    public IDirectoryFileSystemService getDirectoryService()
    {
        return m_dfs;
    }
    
    /**
     * Remove any bean references that are dangling (reference a non-existant bean)
     * 
     * @throws ConfigServiceException
     *  
     */
    public final void repairDanglingBeanReferences() throws ConfigServiceException
    {
        checkConnected();
        try
        {
            // These system folders are excluded from reference repair and are never changed by it.
            String [] exclusions = {"/mx", "/_MF", "/_MQQoPs", "/_MQACLs"};
            m_dfs.repairReferences(exclusions);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-repair-references-failed", e);
        }
    }
    
    /**
     * Import the given bean as a resource.
     * 
     * @param beanURL The bean to import as specified by a URL.
     * @param overwrite If true the bean will be overwritten, if false
     *                  the bean will not be overwritten
     *                  
     * 
     * @return the Imported bean
     * @throws ConfigServiceException if the import failed
     * 
     */
    public IConfigBean importBean(String beanURL, boolean overwrite) throws ConfigServiceException
    {
        // The name is converted to a URL before parsing, so a plain file path is accepted as well.
        checkConnected();
        try
        {
            String url = Util.name2Url(beanURL);
            ConfigBeanDocument.ConfigBeanIdentity id = ConfigBeanDocument.parseIdentity(url);
            IConfigBean bean = this._importBean(url, id, false, overwrite);
            commitTransaction();
            return bean;
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-failed", new Object[] {beanURL}, e);
        }
    }

    /**
     * Import the given bean as a resource.
     * 
     * @param content The content of the bean as a string to be imported as a resource.     
     * @param overwrite If true the bean will be overwritten, if false
     *                  the bean will not be overwritten
     * 
     * @return the Imported bean
     * @throws ConfigServiceException if the import failed
     * 
     */
    public IConfigBean importBeanContent(String content, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();
        try
        {
            ConfigBeanDocument.ConfigBeanIdentity id = ConfigBeanDocument.parseIdentityContent(content);
            IConfigBean bean = this._importBean(content, id, true, overwrite);
            commitTransaction();
            return bean;
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-content-failed", e);
        }
    }

    /**
     * The bean name must contain a '/', because the parent folder is the text before the last '/'.
     * For example, "/x" gives parent "/" and "/a/b/c" gives "/a/b".
     */
    private final IConfigBean _importBean(String urlOrContent, ConfigBeanDocument.ConfigBeanIdentity id, boolean content, boolean overwrite) throws Exception
    {
        String name = id.m_name;
        String type = id.m_typeName;
        String version = id.m_version;
        
        boolean folderElement = false;
        boolean complexType = false;
        boolean complexTypeChild = false;
        
        // If type is an authn, authz or pim complex type, store element
        // differently.
        if ((type.startsWith("MF_AUTHENTICATION") && !type.equals("MF_AUTHENTICATION_SPI")) ||
            (type.startsWith("MQ_AUTHORIZATION")) ||
            (type.startsWith("PIM_PARTNER")))
        {
            complexType = true;
        }
        else
        {
            // A Default element marks its parent folder as a folder element
            // so the folder gets the meta attributes as well.
            if (name.endsWith(DEFAULT_SUFFIX) && !type.equals("MF_FILE"))
            {
                folderElement = true;
            }
        }
        
        // These exact types are the children inside a complex type folder. Their parent folder is
        // not created here, and it does not get meta attributes.
        if ((type.equals("MF_AUTHENTICATION_GROUP")) ||
            (type.equals("MF_AUTHENTICATION_USER")) ||
            (type.equals("MQ_AUTHORIZATION_ACL")) ||
            (type.equals("MQ_AUTHORIZATION_QOP")) ||
            (type.equals("PIM_PARTNER")))
        {
            complexTypeChild = true;
        }
        
        
        String parentFolder = name.substring(0, name.lastIndexOf('/'));
        if (parentFolder.length() == 0)
        {
            parentFolder = "/";
        }

        // Save path which is original parent folder
        String realParentFolder = new String(parentFolder);
        
        // If complex type element, then need to chop off folder
        // named after it so it is stored as a child of the
        // complext type folder and does not mess up it's meta-attribs.
        if (complexType)
        {
            // Moves one folder level up; for example, "/a/b/c/elem" gives parent "/a/b" instead of
            // "/a/b/c". The unchopped path is kept in realParentFolder for the meta attributes.
            parentFolder = parentFolder.substring(0, parentFolder.lastIndexOf('/'));
        }
        
        // For complex type case, make sure root complex type folder exists.
        if (!complexType || (complexType == true && complexTypeChild == false))
        {
            // Check that parent folder exists. If not create it
            // marked as "impied".
            if (m_configServer.pathExists(parentFolder) == false)
            {
                // A chopped parent can be empty, for example when the element sits at "/x/elem".
                // Nothing is created in that case.
                if (parentFolder != null && parentFolder.length() > 0)
                {
                    m_configServer.createPath(parentFolder, true);
                }
            }
        }
        
        // Every imported bean is tagged with its type and config version, and with its product
        // version when the document has one.
        Map metaAttributes = new HashMap();

        metaAttributes.put(TYPE, type);
        metaAttributes.put(CONFIG_VERSION, version);

        if (id.m_productVersion != null)
        {
            metaAttributes.put(PRODUCT_VERSION, id.m_productVersion);
        }

        IConfigBean bean = null;

        if (content)
        {
            bean = ConfigBeanDocument.parseContent(urlOrContent, m_configServer, overwrite);            
        }
        else
        {
            bean = ConfigBeanDocument.parse(urlOrContent, m_configServer, overwrite);                
        }
        if (!complexType)
        {
            // Apply default meta attributes for non-complex types.
            // Complex types automatically create meta-attribs.
            bean.setMetaAttributes(metaAttributes);
        }
        
        // The bean is stored before the folder meta attributes are set, so the folder already
        // holds its element when it is tagged.
        m_configServer.storeConfigElement(bean);
        
        // For complex type, set parent path meta-attributes
        // so that it looks like a normal element to the system
        // admin tool.
        if ((complexType && !complexTypeChild) || folderElement)
        {
            m_configServer.setMetaAttributes(realParentFolder, metaAttributes);
        }
        
        return bean;
    }
    
    /**
     * Import the bean path as a resource.  One may specify to recursively include a list based on a folder specified by "beanPath".
     * 
     * @param path The folder, or folder location that containing beans to be imported.
     * @param overwrite If true the beans will be overwritten, if false 
     *                  only new beans will be overwritten
     * @throws ConfigServiceException if the import failed
     * 
     */
    public final void importBeanPath(String path, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();
        try
        {
            List list = new ArrayList();
            // All identities are collected before the first import. Files whose identity cannot be
            // parsed are skipped without an error.
            this._getBeanPathIdentities(path, list);
            for(int i = 0; i < list.size() ; i++)
            {
                Object[] item = (Object[]) list.get(i);
                this._importBean((String)item[1], (ConfigBeanDocument.ConfigBeanIdentity) item[0], false, overwrite);
            }
            // Commits once, after every bean is imported. An exception on any bean skips the
            // commit.
            commitTransaction();
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-import-bean-failed", new Object[] {path}, e);
        }
    }

    private void _getBeanPathIdentities(String path, List result) throws Exception
    {
        File file = new File(path);
        if(!file.exists())
        {
            throw new ConfigServiceException(
                    "csu-import-bean-file-not-found",
                    new Object[] { path });
        }
        File[] list = null;
        // A single file path is accepted as well as a folder, but it still has to end in ".xml" to
        // be picked up.
        if(file.isDirectory())
        {
            list = file.listFiles();
        }
        else
        {
            list = new File[]{file};
        }
        // The files of a folder are handled before its subfolders, which are then walked depth
        // first. The order within a folder is whatever listFiles returns. A null listing yields
        // nothing.
        if(list != null)
        {
            for(int i = 0 ; i < list.length; i++)
            {
                if(list[i].isFile() && list[i].toString().endsWith(".xml"))
                {
                    String url = Util.name2Url(list[i].toString());
                    try
                    {
                        ConfigBeanDocument.ConfigBeanIdentity id = ConfigBeanDocument.parseIdentity(url);
                        result.add(new Object[]{id, url});
                    }
                    catch(Exception e)
                    {
                        continue;
                    }
                }
            }
            for(int i = 0; i < list.length; i++)
            {
                if(list[i].isDirectory())
                {
                    this._getBeanPathIdentities(list[i].toString(), result);
                }
            }
        }
    }

    /**
     * Export a given config element
     * 
     * @param beanName - name of config element
     * @return purpse answer: xml string
     */
    public String exportBean(String beanName) throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(beanName);

        IConfigBean bean = null;
        try
        {
            IConfigElement element = m_configServer.loadConfigElement(beanName);
            if (element instanceof IConfigBean)
            {
                bean = (IConfigBean)element;
            }
        }
        catch (Exception e)
        {
            // swallow it, will return null below.
        }

        // Returns null when the element is missing, fails to load, is not a bean, or is a file
        // bean.
        if (bean != null && !(bean instanceof IConfigBeanFile))
        {
            return (m_configServer.exportConfigBean(bean));
        }
        else
        {
            return null;
        }
    }

    private int m_socketConnectTimeout;
    public void setSocketConnectTimeout(int seconds)
    {
    	m_socketConnectTimeout = seconds;
    }
    public int getSocketConnectTimeout()
    {
    	return m_socketConnectTimeout;
    }

    
    /**
     * Shared state for one export run. doConfig exports beans as XML, and doFile exports the raw
     * content of file elements. replaceAll stops further overwrite prompts, and cancel stops the
     * rest of the run. single marks a run on one element that is not a folder.
     */
    private class ExportControl
    {
        boolean doConfig = true;
        boolean doFile = false;
        boolean replaceAll = false;
        boolean cancel = false;
        boolean single = false;
    }

    /**
     * Export a given config element
     * 
     * @param beanName - name of config element
     * @param filename - name of DS file to write
     * @return purpse answer: xml string
     */
    public String exportBean(String beanName, String filename) throws ConfigServiceException
    {
        ExportControl control = new ExportControl();
        // Without a handler, an existing target file is overwritten. File elements are skipped
        // because doFile is false.
        control.doFile = false;
        control.doConfig = true;
        return exportBean(beanName, filename, null, control);
    }

    /**
     * Export a given config element
     * 
     * @param beanName - name of config element
     * @param filename - name of DS file to write
     * @return purpse answer: xml string
     */
    private String exportBean(String beanName, String filename, IFileExistHandler handler, ExportControl control) throws ConfigServiceException
    {
        String xmlRes = null;
        if (filename == null || filename.length() == 0)
        {
            throw new ConfigServiceException("csu-export-filename-invalid", new Object[] { beanName, filename });
   
        }

        Util.validateConfigBeanName(beanName);

        InputStream is = null;
        try
        {
            IConfigElement element = m_configServer.loadConfigElement(beanName);

            if (control.doFile && element instanceof IConfigBeanFile)
            {
                IConfigBeanFile beanFile = (IConfigBeanFile)element;
                is = beanFile.getInputStream();
                if (is == null)
                {
                    is = new ByteArrayInputStream(new byte[0]);
                }
            }
            else if (control.doConfig && element instanceof IConfigBean)
            {
                // Config beans are written with ".xml" added to the target name, while file
                // elements keep their own name. For example, output dir "/tmp/out" and bean "/a/b"
                // give "/tmp/out/a/b.xml".
                filename = filename + ".xml";
                IConfigBean beanConfig = (IConfigBean) element;
                xmlRes = m_configServer.exportConfigBean(beanConfig);
                if (xmlRes != null)
                {
                    is = new ByteArrayInputStream(xmlRes.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        catch (Exception e)
        {
        }

        if (is == null)
        {
            // nothing to export - not an error
            return null;
        }

        try
        {
            // hook up with the filename control
            File file = new File(filename);
            // The handler is only asked when the target exists, a handler is given, and "replace
            // all" has not already been chosen. The handler receives the negation of single.
            if(file.exists() && handler != null && !control.replaceAll)
            {
                int res = handler.fileExists(file, !control.single);
                switch(res)
                {
                // CANCEL stops every remaining export in the run. SKIP skips only this element.
                case IFileExistHandler.CANCEL:
                    {
                        // stop here
                        control.cancel = true;
                        return null;
                    }
                case IFileExistHandler.SKIP:
                    {
                        // just return
                        return null;
                    }
                // OVERWRITE_ALL overwrites this file and every later one without asking again. Any
                // other answer overwrites just this file.
                case IFileExistHandler.OVERWRITE_ALL:
                    {
                        control.replaceAll = true;
                    }
                    break;
                default:
                    {
                        // ok to proceed
                    }
                    break;
                }
            }

            // Ensure directory is present
            File parent = file.getAbsoluteFile().getParentFile();
            if (!parent.exists())
            {
                parent.mkdirs();
            }

            writeToFile(is, file);
            // The return value is the XML only for config beans. File elements return null even
            // after they are written.
            return xmlRes;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-export-cant-write-file", new Object[] { beanName, filename }, e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private boolean isFolder(String logicalPath) throws ConfigServiceException
    {
        checkConnected();

        if (logicalPath.equals("/"))
        {
            return true;
        }
        
        // The parent path keeps its trailing slash; for example, "/a/b" is looked up in the
        // listing of "/a/". It is a folder only if that listing holds exactly "/a/b".
        String parentPath = logicalPath.substring(0,logicalPath.lastIndexOf("/")+1);

        Iterator i = m_configServer.listFolders(parentPath).iterator();

        while (i.hasNext())
        {
            String folder = (String) i.next();
            if (folder.equals(logicalPath))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Do recursive export operation on bean path.
     * 
     * @param path
     * @param outputDir
     * @throws ConfigServiceException
     */
    public final void exportBeanPath(String path, String outputDir) throws ConfigServiceException
    {
        exportBeanPath(path, outputDir, null, true, false);
    }

    /**
     * Do recursive export operation on bean path.
     * 
     * @param path
     * @param outputDir
     * @throws ConfigServiceException
     */
    public void exportBeanPath(String path, String outputDir, IFileExistHandler handler, boolean doConfig, boolean doFile) throws ConfigServiceException
    {
        exportBeanPath(new String[] { path }, outputDir, handler, doConfig, doFile);
    }

    /**
     * Do recursive export operation on bean path and all of its sub-elements.
     * 
     * @param path
     * @param outputDir
     * @throws ConfigServiceException
     */
    public void exportBeanPath(String[] path, String outputDir) throws ConfigServiceException
    {
        exportBeanPath(path, outputDir, null, true, false);
    }

    /**
     * Do recursive export operation on bean path.
     * 
     * @param path
     * @param outputDir
     * @throws ConfigServiceException
     */
    public void exportBeanPath(String[] path, String outputDir, IFileExistHandler handler, boolean doConfig, boolean doFile) throws ConfigServiceException
    {
        checkConnected();

        ExportControl control = new ExportControl();
        control.doConfig = doConfig;
        control.doFile = doFile;
        // single is true only for exactly one path that is not a folder. The handler uses it to
        // tell a lone export from a multi-element run.
        control.single = path.length == 1 && !isFolder(path[0]);

        exportBeanPath(path, outputDir, handler, control);
    }

    private void exportBeanPath(String[] path, String outputDir, IFileExistHandler handler, ExportControl control) throws ConfigServiceException
    {
        for (int i = 0; i < path.length; i++)
        {
            // cancel is checked before every path, so a handler answer of 0 stops all later
            // exports.
            if(control.cancel)
            {
                // done
                return;
            }

            Map metaMap = m_configServer.getMetaAttributes(path[i]);
            // A path whose meta attributes carry an element identity is an endpoint. It is
            // exported on its own, and its children are not walked.
            if ((metaMap != null) && (metaMap.get("_ELEMENT_IDENTITY") != null))
            {
                // path element is an endpoint; output the element immediately
                // so that we don't include any children...then return
                exportBean(path[i], outputDir + path[i], handler, control);
            } else
            {
                _exportBeanPath(path[i], outputDir, handler, control);
            }
        }
    }

    /**
     * Do recursive export operation on bean path.
     * 
     * @param path
     * @param outputDir
     * @throws ConfigServiceException
     */
    private void _exportBeanPath(String path, String outputDir, IFileExistHandler handler, ExportControl control) throws ConfigServiceException
    {
        try
        {
            String[] list = listConfigElements(path);            
            for (int i = 0; i < list.length; i++)
            {
                if(control.cancel)
                {
                    // done
                    return;
                }

                // The listing returns folders with a trailing "/", and those are walked
                // recursively. Every other entry is exported as an element.
                if (list[i].endsWith("/"))
                {
                    exportBeanPath(new String[] { list[i] }, outputDir, handler, control);
                } else
                {
                    exportBean(list[i], outputDir + list[i], handler, control);
                }
            }
        } catch (ConfigServiceException e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new ConfigServiceException("csu-export-cant-write-file", new Object[] { path, outputDir }, e);
        }
    }

    private void writeToFile(InputStream is, File file) throws ConfigServiceException
    {
        FileOutputStream os = null;
        
        // Write out content
        try
        {
            os = new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
            throw new ConfigServiceException("failed to create: " + file);
        }

        try
        {
            // The content is copied in 4096-byte chunks until end of stream. Only the output
            // stream is closed here.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
        }
        catch (IOException e)
        {
            throw new ConfigServiceException("failed during write of export file: " + file);
        }
        finally
        {
            try
            {
                if (os != null)
                {
                    os.flush();
                    os.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Delete the given config element recursively.
     * 
     * @param path
     * @throws ConfigServiceException
     */
    public void deleteBeanPath(String path) throws ConfigServiceException 
    {
        checkConnected();
        deleteBeanPath(m_configServer, path);
        commitTransaction();
    }
    
    /**
     * Delete the given config element recursively.
     * 
     * @param path
     * @throws ConfigServiceException
     */
    public void deleteBeanPath(IConfigServer server, String path) throws ConfigServiceException 
    {
        // Works against any given config server, with no connection check and no commit. The
        // single-argument overload adds both.
        try
        {
            _deleteBeanPath(server, path);
        }
        catch(ConfigServiceException ce)
        {
            throw ce;
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("csu-delete-bean-path-failed", new Object[] {path}, e);
        }
    }

    private final void _deleteBeanPath(IConfigServer server, String path) throws Exception
    {
        // Elements are removed first and subfolders next, depth first. That way the folder is
        // already empty when it is deleted last.
        Set set = server.listConfigElements(path);
        String[] names = (String[]) set.toArray(new String[0]);
        server.removeConfigElements(names);

        set = server.listFolders(path);
        Iterator iter = set.iterator();
        while (iter.hasNext())
        {
            _deleteBeanPath(server, iter.next().toString());
        }

        server.deleteFolder(path);
    }

    /**
     * Export the specified directory element as a Container boot XML configuration.
     * 
     * @param containerConfigElement The container configuration directory element
     *                                 for which to export a boot XML configuration.
     * @param domainName The name of the domain to which the container configuration used 
     *                   to belongs.  This is actually not required just for exporting
     *                   a boot configuration but it is useful in other use cases
     *                   and to remember what the orginal domain name was when exporting
     *                   a container configuration from a directory service.
     * @throws ConfigServiceException if an error occurred while exporting.
     */
    public String exportContainerBootConfiguration(IConfigElement containerConfigElement, String domainName) 
    	throws ConfigServiceException
    {
    	checkConnected();
        return(this.m_configServer.exportContainerBootConfiguration(containerConfigElement, domainName));
    }

    /**
     * Export the specified directory service configuration as a DS boot XML configuration.
     * 
     * @param configElement The directory service configuration element
     *                        for which to export a boot XML configuration.
     * @throws ConfigServiceException if an error occurred.                        
     */
    public String exportDSBootConfiguration(IConfigElement configElement) throws ConfigServiceException
    {
		checkConnected();
		return (this.m_configServer.exportDSBootConfiguration(configElement));
	}

    /**
     * Delete the given config element.
     * 
     * @param beanName - name of config element
     * @throws ConfigServiceException
     */
    public void deleteBean(String beanName) throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(beanName);
        m_configServer.removeConfigElement(beanName);
        commitTransaction();
    }

    /**
     * Import the given configuration document as a type.
     * 
     * @param typeURL The configuration document containing the type definition(s) 
     *                to be imported as a resource.
     * @param namespace The namespace that the type is from.
     * @param overwrite If true the type definition will be overwritten, if false
     *                  the type definition will not be overwritten
     * 
     * @return IConfigType[] An array of the IConfigType documents imported.
     * @throws ConfigServiceException
     */
    public IConfigType[] importType(String typeURL, String namespace, boolean overwrite) throws ConfigServiceException
    {
        checkConnected();

        try
        { 
        	Collection cConfigTypes = ConfigTypeDocument.parse(namespace, typeURL, (ConfigServer)m_configServer, null);
        	Collection cConfigTypeNames = new ArrayList();
        	
        	// ASSUMPTION: ConfigTypeDocument.parse returns the config types
        	// in the same order that the type version elements are encountered
        	// in the configtype elements
            for (Iterator i=cConfigTypes.iterator(); i.hasNext(); )
            {
                IConfigType configType = (IConfigType) i.next();
                String typeName = configType.getName();
                String version = configType.getVersion();
                // This list stays index-aligned with the parsed types. With overwrite false, every
                // entry is null.
                cConfigTypeNames.add(overwrite ? ConfigTypeImpl.convertTypeName2DSName(typeName, version) : null);
            }
        
            IConfigType[] configTypes = (IConfigType[]) cConfigTypes.toArray(new IConfigType[] { });
            String[] configTypeNames = (String[]) cConfigTypeNames.toArray(new String[] { });
            
            ((ConfigServer)m_configServer).storeConfigTypes(configTypes, configTypeNames);
            
            return(configTypes);
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-type-failed", new Object[] { typeURL }, e);
        }
    }

    /**
     * Import the given configuration properties document as a type.
     * 
     * @param typeURL The configuration document containing the type definition(s) 
     *                to be imported as a resource.
     * @param namespace The namespace that the type is from.
     * @param path The path to the properties file.
     * 
     * @throws ConfigServiceException
     */
    public void importTypeProperties(String typeURL, String namespace, String path) throws ConfigServiceException
    {
    	checkConnected();

    	try
    	{ 
    		Iterator configTypes = ConfigTypeDocument.parse(namespace, typeURL, (ConfigServer)m_configServer, path).iterator();
        	
        	// ASSUMPTION: ConfigTypeDocument.parse returns the config types
        	// in the same order that the type version elements are encountered
        	// in the configtype elements
            while (configTypes.hasNext())
            {
                IConfigType configType = (IConfigType) configTypes.next();
                String typeName = configType.getName();
                String version = configType.getVersion();
            
                ((ConfigServer)m_configServer).storeConfigTypes(new IConfigType[] { configType }, new String[] { ConfigTypeImpl.convertTypeName2DSName(typeName, version) });
            }
    	}
    	catch (ConfigServiceException e)
    	{
    		throw e;
    	}
    	catch (Exception e)
    	{
    		throw new ConfigServiceException("csu-import-type-failed", new Object[] { typeURL }, e);
    	}
    }
    
    /**
     * Import the given configuration document as a set of initial values.
     * 
     * @param url The configuration document containing the type definition(s) 
     *                to be imported as a resource.
     * 
     * @return IConfigType The resulting new type with initial values added to it
     * @throws ConfigServiceException
     */
    public IConfigType importInitialValues(String url) throws ConfigServiceException
    {
        IConfigType configType = null;
        
         checkConnected();

        try
        { 
            configType = InitialValuesImpl.attach(m_configServer, url);
        
            ((ConfigServer)m_configServer).storeConfigType(configType);
            return(configType);
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-type-failed", new Object[] { url }, e);
        }
        
    }
    
    /**
     * Get a brand new InitialValues object associated with the given type.
     * @param type The name of the type to associate
     * @param version The version of the type to associate
     * @return IInitialValues object associated with the type
     * @throws Exception if the type is not found or a new type must be created 
     */
    public IInitialValues createInitialValues(String type, String version) throws Exception
    {
        return new InitialValuesImpl(type, version, getConfigServer());
    }

    /**
     * Load type from a saved object.
     * @param file file to read object from
     * @return IInitialValues object with the objects value.
     * @throws Exception if the file is not found or cannot be opened. 
     */
    public IInitialValues loadInitialValues(File file) throws Exception
    {
        return new InitialValuesImpl(file, getConfigServer());
    }

    /**
     * Delete the given configuration document as a type.
     * 
     * @param typeName The configuration type to remove.
     * @throws ConfigServiceException
     */
    public void deleteType(String typeName, String version) throws ConfigServiceException
    {
        checkConnected();
        
        // Only the type name is validated; the version is passed through unchecked.
        Util.validateConfigTypeName(typeName);
        ((ConfigServer)m_configServer).removeConfigType(typeName, version);
    }
    
    /**
     * List the children, both folder and leaf elements of a given path.
     * 
     * @todo switch to Set for return type
     * 
     * @param path path to folder
     * @return String array of folders (ending with "/") followed by elements
     * @throws ConfigServiceException
     */
    public String[] listConfigElements(String path) throws ConfigServiceException
    {
        checkConnected();
        Util.validateConfigBeanName(path);

        ArrayList result = new ArrayList();

        Set set = m_configServer.listFolders(path);
        Iterator iter = set.iterator();
        while (iter.hasNext())
        {
            // Folders get a trailing "/" and come before elements. Export and other callers rely
            // on that suffix to tell the two apart.
            result.add(iter.next().toString() + "/");
        }

        set = m_configServer.listConfigElements(path);
        Iterator elementIter = set.iterator();
        while (elementIter.hasNext())
        {
            result.add(elementIter.next().toString());
        }

        return (String[]) result.toArray(new String[result.size()]);
    }
    
    /**
     * Import the given file to the DS.
     * 
     * @param path The fully qualifed path(folder only) of where to store this file.
     * @param filename The file to store in the DS.
     *  
     * @throws ConfigServiceException if the import failed
     * 
     */
    public void importFile(String path, String filename, boolean overwrite) throws ConfigServiceException
    {
        // Stores the file under the default user given at connect time, and commits afterwards.
        ConfigHelper.importFile(m_configServer, path, filename, m_user, overwrite);
        commitTransaction();
    }
    
    
    /**
     * Dump the contents of the directory service to an XML stream.
     * 
     * @param path path of the directory or element to dump
     * 
     * @return A String representing an XML document from the directory service.
     * @throws ConfigServiceException if the dump failed
     */
    public String dumpDirectoryService(String path) throws ConfigServiceException
    {
        String dump = null;
        try
        {
            // try the directory export first;
            // if the remote operation fails, then try the older way.
            try
            {
                // If the directory export throws, the single-element export is tried for the same
                // path. Only a failure of both is reported.
                dump = ((IDirectoryAdminService) m_dfs).exportDirectoryToXML(path);
            } catch (Exception e1)
            {
                dump = ((IDirectoryAdminService) m_dfs).exportElementToXML(path); 
            }
            return dump;
        } catch (Exception e)
        {
            throw new ConfigServiceException("csu-dump-ds-failed", new Object[] { path }, e);
        }
    }

    /**
     * Dump the contents of the directory service to a file, or to standard out
     * if no file is given.
     * 
     * @param path path of the directory or element to dump
     * @param file file to write to, may be null
     * 
     * @throws ConfigServiceException if the dump failed
     * 
     * @todo should we really have this.
     * 
     */
    public void dumpDirectoryService(String path, String file) throws ConfigServiceException
    {
        String dump = dumpDirectoryService(path);
        try
        {
            Writer writer = null;
            if (file != null)
            { 
                writer = new FileWriter(file);
            } else
            {
                writer = new PrintWriter(System.out);
            }

            // Write out dump
            try
            {
                writer.write(dump);

                // Flush; only a file is closed, standard out stays open
                writer.flush();
            }
            finally
            {
                if (file != null)
                {
                    writer.close();
                }
            }
        } catch (Exception e)
        {
            throw new ConfigServiceException("csu-dump-ds-failed", new Object[] { path }, e);
        }
    }

    /**
     * Populate the directory service from the given stream representing a XML document.
     * This will force a flush of cache and create the new elements in the directory service.
     * 
     * @throws ConfigServiceException if the seed failed
     * 
     * @todo should we really have this.
     */
    public void seedDirectoryService(String file) throws ConfigServiceException
    {
        try
        {
            ((IDirectoryAdminService) m_dfs).importFromXML(readFile(file));
        } catch (Exception e) 
        {
            throw new ConfigServiceException("csu-seed-ds-failed", new Object[] { file }, e);
        }
    }

    /** Import the given file(s) into the DS.  The file or file hierachy will be copied to the DS.
     * If it exists, it will be overwritten; if not it will be created. */
    public void importFiles(String fromFSPath, String toDSPath) throws ConfigServiceException
    {
        try
        {
            SonicFSFileSystem fs = new SonicFSFileSystem(m_dfs, m_user);
            fs.importFiles(fromFSPath, toDSPath);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("import-files failed", new Object[] {fromFSPath, toDSPath}, e);
        }
    }

    /** Copy the given file(s) from the ds pointed to by 'dsPath' into specified container caches.
     * If caches of specified containers previously have these files, the existing
     * files will be replaced.
     * 'dsPath' is the path inside the DS.
     * Like the UNIX 'cp' command, 'dsPath' can be a wildcard filepath.
     * 'allContainers' denotes if all of the containers in the domain shall be affected.
     * 'excludeContainers' denotes if the containers listed in that list of containers
     * shall be an exclusion list for specifying containers NOT to be affected
     * per the above two parameters.  */
    public void copyDSFilesToContainerCaches(String dsPath, boolean allContainers,
                                             boolean excludeContainers, String containerListFilePath)
         throws ConfigServiceException
    {
        try
        {
            SonicFSFileSystem fs = new SonicFSFileSystem(m_dfs, m_user);
            // Entries ending in "/" are folders and are skipped below. Only plain files are
            // copied.
            String[] fileList = fs.list(dsPath, true);
            ArrayList fileListedContainers = getFileListedContainers(containerListFilePath);
            String[] actionList = getContainerList(allContainers, excludeContainers, fileListedContainers);

            IDirElement containerConfigElement;
            String domainName = getDomain();
            ObjectName containerObjectName;
            String containerName;
            String errMessage;
                
            for (int i = 0; i < actionList.length; i++)
            {
                containerConfigElement = null;
                try
                {
                    containerConfigElement = m_dfs.getFSElement(actionList[i], false);
                } catch (Exception e)
                {
                    // swallow it; a warning is printed out below.
                }
                if (containerConfigElement == null)
                {
                    // A listed container with no configuration is reported and skipped. The
                    // remaining containers are still processed.
                    System.out.println("No configuration was found for \"" + actionList[i] + "\"");
                } else
                {
                    containerName = new File(actionList[i]).getName();
                    // The agent MBean name comes from the last path segment; for example,
                    // "/Containers/c1" in "Domain1" gives "Domain1.c1:ID=AGENT".
                    containerObjectName = new ObjectName(domainName + '.' + containerName + ":ID=AGENT");

                    for (int j = 0; j < fileList.length; j++)
                    {
                        if (fileList[j].endsWith("/"))
                        {
                            continue;
                        }
                        try
                        {
                            System.out.println("Copying \"" + fileList[j] + "\" into the cache of container \"" + actionList[i] + "\"");
                            downloadFile(fileList[j], containerObjectName);
                        } catch (Exception e)
                        {
                            errMessage = e.toString();
                            System.out.println("Failed to copy file(s) into the cache of container \"" + actionList[i] + "\": " + errMessage);
                            // The first failed copy stops the remaining files for this container
                            // only. The next container is still tried.
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("copy-ds-files-to-container-caches failed", new Object[] {dsPath}, e);
        }
    }

    /**
     * Needs a remote connection, because m_server is only set by connecting with connector URLs.
     * The container agent itself fetches the file from the DS.
     */
    private void downloadFile(String dsFilePath, ObjectName containerObjectName) throws Exception
    {
        Object[] params = new Object[] {dsFilePath};
        String[] signature = new String[] {"java.lang.String"};
        ((JMSConnectorClient) m_server).invoke(containerObjectName, "downloadFile", params, signature);
    }
    
    
    /** Copy files within the DS, like the 'cp' command in UNIX. */
    public void copyFiles(String fromPath, String toPath) throws ConfigServiceException
    {
        try
        {
            m_dfs.copyFiles(fromPath, toPath);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("copy-files failed", new Object[] {fromPath, toPath}, e);
        }
    }

    /** Create a folder, like the "mkdir" command in UNIX; throws if the folder creation failed */
    public void createFolder(String folderPath) throws ConfigServiceException
    {
        try
        {
            String canonicalFolderPath = getCanonicalPath(folderPath);
            m_dfs.createFolder(canonicalFolderPath);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("create-folder failed", new Object[] {folderPath}, e);
        }
    }

    /** Delete a folder, like the "rmdir" command in UNIX; throws if the folder deletion failed */
    public void deleteFolder(String folderPath) throws ConfigServiceException
    {
        try
        {
            String canonicalFolderPath = getCanonicalPath(folderPath);
            m_dfs.deleteFolder(canonicalFolderPath);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("delete-folder failed", new Object[] {folderPath}, e);
        }
    }

    public void modifyArchivesSearchPath(String newSearchPath, boolean allContainers, boolean excludeContainers, String containerListFilePath) 
        throws ConfigServiceException
    {
        try
        {
            ArrayList fileListedContainers = getFileListedContainers(containerListFilePath);
            String[] actionList = getContainerList(allContainers, excludeContainers, fileListedContainers);
        
            IDirElement containerConfigElement;
            IAttributeSet containerConfigAtts;
            String oldSearchPath;
            for(int i = 0; i < actionList.length; i++)
            {
                // The element is fetched for update, so the change can be written back as a delta.
                containerConfigElement = m_dfs.getFSElement(actionList[i], true);
                containerConfigAtts = containerConfigElement.getAttributes();
                oldSearchPath = (String)containerConfigAtts.getAttribute("ARCHIVE_SEARCH_PATH");
                // Containers that already have this search path are not updated.
                if(oldSearchPath.equals(newSearchPath)) // already the path, ignore it.
                {
                    continue;
                }
                else
                {
                    containerConfigAtts.setStringAttribute("ARCHIVE_SEARCH_PATH", newSearchPath);
                    m_dfs.updateFSElement((IDeltaDirElement) containerConfigElement.doneUpdate());
                }
            }
        }
        catch(Exception e)
        {
            if(e instanceof ConfigServiceException)
            {
                throw (ConfigServiceException) e;
            }
            else
            {
                throw new ConfigServiceException("modify-archive-search-path failed", new Object[] {
                    newSearchPath, new Boolean(allContainers), new Boolean(excludeContainers), containerListFilePath
                    }, e);
            }
        }
    }

    private ArrayList getFileListedContainers(String containerListFilePath) throws Exception
    {
        ArrayList resultList = new ArrayList();

        // A null or empty list path means no containers are listed; it is not an error.
        if(containerListFilePath == null || containerListFilePath.length() == 0)
        {
            //indiciate no container names
            return resultList;
        }
        File listFile = new File(containerListFilePath);
        if(!listFile.exists())
        {
            throw new ConfigServiceException( "\"" + containerListFilePath + "\" does not exist" );
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(listFile)));
        String srcLine, containerPath;
        while(true)
        {
            srcLine = reader.readLine();
            if(srcLine == null)
            {
                break;
            }
            // One container path per line; lines are trimmed and blank lines are skipped.
            containerPath = srcLine.trim();
            if(containerPath.length() == 0)
            {
                continue;
            }
            resultList.add(containerPath);
        }
        reader.close();
        return resultList;
    }

    private String[] getContainerList(boolean modifyAll, boolean excludeContainers, ArrayList specifiedList)
        throws Exception
    {
        // Neither flag set means the file's list is used as given, duplicates included. Both flags
        // set means every container is excluded, so nothing is done.
        if(!excludeContainers && !modifyAll)
        {
            return (String[]) specifiedList.toArray(new String[0]);
        }
        
        if(excludeContainers && modifyAll)
        {
            return new String[0];
        }

        // With either flag alone, every MF_CONTAINER element is found. No attributes are selected,
        // because only the identities are needed.
        Query findContainersQuery = new Query();
        findContainersQuery.setFrom(new FromElementType("MF_CONTAINER"));
        findContainersQuery.setSelect(new Select(new AttributeName[0]) );
        IDirElement[] containerConfigs = m_dfs.getFSElements(findContainersQuery, false);
        HashSet allContainers = new HashSet();
        for(int i = 0; i < containerConfigs.length; i++)
        {
            allContainers.add(containerConfigs[i].getIdentity().getName());
        }
        // The exclude flag works against all containers even when modifyAll is false.
        if(excludeContainers)
        {
            for(int i = 0; i < specifiedList.size(); i++)
            {
                allContainers.remove(specifiedList.get(i));
            }
        }
        // The result comes from a hash set, so it has no set order and no duplicates.
        String[] result = new String[allContainers.size()];
        Iterator iterator = allContainers.iterator();
        int i = 0;
        while(iterator.hasNext())
        {
            result[i] = (String) iterator.next();
            i++;
        }
        return result;
    }

    /** Delete the file(s) in the DS. 'path' can be a wildcard filepath */
    public void deleteFiles(String path) throws ConfigServiceException
    {
        try
        {
            SonicFSFileSystem fs = new SonicFSFileSystem(m_dfs, m_user);
            fs.deleteFiles(path);
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("delete-files failed", new Object[] {path}, e);
        }
    }
    
    /** Rename the FOLDER indicated by "oldPath" with "newPath" */
    public void renameFolder(String oldPath, String newPath) throws Exception
    {
        rename(oldPath, newPath, true);
    }

    /** Rename the FILE indicated by "oldPath" with "newPath" */
    public void renameFile(String oldPath, String newPath) throws Exception
    {
        rename(oldPath, newPath, false);
    }
    
    private void rename(String oldPath0, String newPath0, boolean folder) throws Exception
    {
        // Blank arguments are rejected before the try block, so they are not wrapped in the
        // generic rename failure.
        if (oldPath0 == null || oldPath0.length() == 0)
        {
            throw new ConfigServiceException("rename failed: Cannot rename( >>> blank <<<, " + newPath0 + ")");
        }
        if (newPath0 == null || newPath0.length() == 0)
        {
            throw new ConfigServiceException("rename failed: Cannot rename(" + oldPath0 + ", >>> blank <<<)");
        }
    
        try
        {
            String oldPath = getCanonicalPath(oldPath0);
            String newPath = getCanonicalPath(newPath0);
            
            // Both checks run on canonical paths, so "/a//b/" and "/a/b" count as identical.
            if (oldPath.equals("/") )
            {
                throw new Exception("Cannot rename the root folder");
            }

            if (oldPath.equals(newPath) )
            {
                throw new Exception("Cannot rename : oldPath and newPath are identical");
            }
            
            if(folder)
            {
                m_dfs.renameFolder(oldPath, newPath);
            }
            else
            {
                m_dfs.renameFile(oldPath, newPath);
            }
        }
        catch(Exception e)
        {
            throw new ConfigServiceException("rename failed ", new Object[] {oldPath0, newPath0}, e);
        }
    }
        
    /**
     * The path must start with "/". Repeated slashes are collapsed and a trailing slash is
     * dropped, except for the root. For example, "//a///b/" gives "/a/b" and "///" gives "/".
     */
    private String getCanonicalPath(String path) throws Exception
    {
        if (path.startsWith("/") == false)
        {
            throw new Exception("\"" + path + "\" does not start with /");
        }
        
        StringBuffer sb = new StringBuffer();
        int pathLength = path.length();
        char c;
        boolean prevWasSeparator = false;
        for (int i = 0; i < pathLength; i ++ )
        {
            c = path.charAt(i);
            if( (prevWasSeparator == true) && (c == '/') )
            {
                continue;
            }
            sb.append(c);
            prevWasSeparator = (c == '/');
        }
        String canonical = sb.toString();
        int canonicalLength = canonical.length();
        if(canonicalLength > 1 && canonical.charAt(canonicalLength -1 ) == '/')
        {
            return canonical.substring(0, canonicalLength - 1 );
        }
        return canonical;
    }
        
    private String readFile(String file) throws Exception
    {
        BufferedReader in = null;
        StringWriter out = null;
        
        try
        {
            in = new BufferedReader( new FileReader(file) );
            out = new StringWriter();
            int n = 0;
            char[] buf = new char[1024];
            while((n = in.read(buf, 0, 1024)) != -1)
                out.write(buf, 0, n);
            return out.toString();        
        }
        catch(Exception ex)
        {
            throw new Exception("Error reading file: " + file + ex.getMessage());
        }
        finally
        {
            try
            {
                if(in != null) in.close();
                if(out != null) out.close();
            }
            catch(Exception e)
            {
                // ignore
            }
        }
    }


    /**
     * Set the handler workspace (Eclipse configuration type) to use
     * @param path - path to Eclipse workspace
     */
    public void setDSHandlerWorkspace(String path) throws ConfigServiceException
    {
        try
        {
            // Create the DS workspace entry for the Eclipse workspace.
            // Step 1.  Create it as a file-system element
            IDirElement handlerMap = ElementFactory.createElement("/workspace/mapping/EclipseMap", "Eclipse_Map", "1.0");


            // Step 2.  Specify the Eclipse workspace that will be used by the Eclipse tools
            IAttributeSet topSet = handlerMap.getAttributes();
            topSet.setStringAttribute("ECLIPSE_WORKSPACE_DISK_LOCATION", path);

            // Step 3.  Create the file-system element in the DS.  Assumes that DS connection already established.
            m_dfs.createFSElement(handlerMap);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-set-workspace-failed", new Object[] { path }, e);
        }
    }
    
    /**
     * Add a plugin
     * 
     * @param name - plugin element name
     * @param config - config factory class
     * @param runtime - runtime factory class
     * @param classpath - plugin classpath
     */
    public void addPlugin(String name, String config, String runtime, String classpath) throws ConfigServiceException
    {
        try
        {
            // Plugins are stored under a fixed library folder, one element per plugin name. The
            // same path is used by deletePlugin.
            String path = "/_MFLibrary/plugins/" + name;
            IDirElement element = ElementFactory.createElement(path, "MF_PLUGIN", "1.0", false);

            IAttributeSet attributes = element.getAttributes();
            // Null arguments leave their attribute unset instead of storing an empty value.
            if (config != null)
            {
                attributes.setStringAttribute("CONFIG_PLUGIN_FACTORY_CLASS", config);
            }
            
            if (runtime != null)
            {
                attributes.setStringAttribute("RUNTIME_PLUGIN_FACTORY_CLASS", runtime);
            }
            
            if (classpath != null)
            {
                attributes.setStringAttribute("PLUGIN_FACTORY_CLASSPATH", classpath);
            }
            
            ((IDirectoryAdminService)m_dfs).setElements(new IBasicElement[] { element.doneUpdate() }, new String[]
            { path }, null);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-add-plugin-failed", new Object[] { name }, e);
        }
    }

    /**
     * Delete a plugin 
     * 
     * @param name - plugin element name
     */
    public void deletePlugin(String name) throws ConfigServiceException
    {
        try
        {
            String path = "/_MFLibrary/plugins/" + name;
            ((IDirectoryAdminService)m_dfs).deleteElement(path, null);
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-delete-plugin-failed", new Object[] { name }, e);
        }
    }

    /**
     * A convenience useful for sub-classes that need action connect, or will
     * throw an exception.
     */
    private void checkConnected() throws ConfigServiceException
    {
        // Only the config server is checked. Methods that use m_dfs directly do not call this
        // check.
        if (m_configServer == null)
        {
            throw new ConfigServiceException("csu-not-connected");
        }
    }
    
    /**
     * Hook into the finalize method assuming that if somebody did not close the
     * logical connection we can assume they will leak.  If not, then will get 
     * cleaned up anyway.
     */
    protected void finalize() throws Throwable
    {
        // A utility that was never disconnected still releases its connection, and shuts down an
        // owned local DS, when collected.
        disconnect();
    }
    
    /**
     * Commit hook for subclass overrode.
     * @throws ConfigServiceException
     */
    protected void commitTransaction() throws ConfigServiceException {}

}
