package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.NotEqualExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Transacted config server. Every change is queued on m_txn and written by commit(). Each element
 * sits in at most one of the five lists, and its state follows it: LOCAL_STATE for local elements
 * not yet in the transaction, NEW_STATE for new elements in the transaction, then UNMODIFIED_STATE,
 * MODIFIED_STATE and REMOVED_STATE. Deleted elements are set to DELETED_STATE and dropped from all
 * lists. Every transition calls removeElementFromLists first to keep one list per element.
 */
public class TxnConfigServer extends ConfigServer 
{
    protected List m_localElements      = new ArrayList();
    protected List m_newElements        = new ArrayList();
    protected List m_unmodifiedElements = new ArrayList();
    protected List m_modifiedElements   = new ArrayList();
    protected List m_removedElements    = new ArrayList();
    protected DSTransaction m_txn       = null;

    /**
     * @param ds the directory file system service to use
     * @throws ConfigServiceException if there are operational issues
     */

    public TxnConfigServer(IDirectoryFileSystemService ds) throws ConfigServiceException 
    {
        // The first transaction is created here; commit, rollback and flush each replace it
        // afterwards.
        super(ds, true, false);
        m_txn = (DSTransaction)m_ds.createTransaction();
    }

    /**
     * closes this object.
     */
    public void close() throws ConfigServiceException
    {
        super.close();
        if (m_localElements != null)
        {
            m_localElements.clear();
            m_localElements = null;
        }
        if (m_newElements != null)
        {
            m_newElements.clear();
            m_newElements = null;
        }
        if (m_unmodifiedElements != null)
        {
            m_unmodifiedElements.clear();
            m_unmodifiedElements = null;
        }
        if (m_modifiedElements != null)
        {
            m_modifiedElements.clear();
             m_modifiedElements = null;
        }
        if (m_removedElements != null)
        {
            m_removedElements.clear();
            m_removedElements = null;
        }
        if (m_txn != null)
        {
            if (m_txn.getActions() != null)
            {
                m_txn.getActions().clear();
            }
            m_txn = null;
        }            
    }
    
    /**
    * determine if this server supports the transacted behavior
    * @return boolean TRUE if this is transacted,
    */
    public boolean isTransacted()
    {
        return true;
    }

    /**
     * determine if this is a writeable connection to the directory system
     * @return boolean
     */
    public boolean isWriteable()
    {
        return true;
    }

    
    /**
     * loads all config elments that match the provided query. if subelements
     * of the elements that match the query should be loaded, should be
     * specified in the query along with the root creteria
     *
     * @param query the query to use
     *
     * @return loaded config elements
     *
     * @throws ConfigServiceException if there are operational issues
     */
    protected Set loadLocalConfigElements(Query query) throws ConfigServiceException {

        // Evaluates the query against the element cache only, so uncommitted elements are visible
        // to queries.
        Set cache = m_elementCache.getObjects();
        
        Set res = new HashSet();

        From from = query.getFrom();
        Where where = query.getWhere();

        // from part
        Set fromSet = new HashSet();
        if (from instanceof FromFolder)
        {
            String fromFolder = ((FromFolder)from).getFolderName();
            // A folder query matches direct children only: for "/a" (compared as "/a/"), "/a/b"
            // matches and "/a/b/c" does not.
            if (!fromFolder.endsWith("/"))
                fromFolder += '/';

            Iterator iCache = cache.iterator();
            while (iCache.hasNext())
            {
                IConfigElement eCache = (IConfigElement)iCache.next();
                if ( eCache.getName().startsWith( fromFolder) )
                {
                    String subString = eCache.getName().substring( fromFolder.length());
                    if (subString.indexOf('/') == -1)
                    {
                        fromSet.add( eCache);
                    }
                }
            }
        }
        else if (from instanceof FromElementType)
        {
            String type = ((FromElementType)from).getType();

            Iterator iCache = cache.iterator();
            while (iCache.hasNext())
            {
                IConfigElement eCache= (IConfigElement)iCache.next();
                // Only beans carry a config type, so other cached elements never match a type
                // query.
                if ((eCache instanceof IConfigBean)
                    && ((IConfigBean)eCache).getConfigType().getName().equals( type))
                {
                    fromSet.add( eCache);
                }
            }
        }
        else
        {
            throw new ConfigServiceException("TxnConfigServer doesn't support the '"+from.getClass().getName()+"' query construct");
        }

        // where part and merge
        Iterator iFrom = fromSet.iterator();
        while (iFrom.hasNext())
        {
            IConfigElement eCache = (IConfigElement)iFrom.next();

            if (isLocalWhere( eCache, where) == true)
            {
                debugPrintln("Local Query Matched = "+eCache.getName());
                res.add( eCache);
            }
        }

        return res;
    }


    /**
     * All expressions are AND-ed and evaluation stops at the first false one. A null where clause
     * yields false, so a query without a where clause matches no cached element.
     */
    private boolean isLocalWhere(IConfigElement element, Where where) throws ConfigServiceException {
        boolean res = false;

        if (where != null)
        {
            res = true;
            BooleanExpression[] exp = where.getAndChain();
            for (int i=0; i < exp.length; i++)
            {
                if (exp[i] instanceof EqualExpression && !(exp[i] instanceof NotEqualExpression))
                {
                    if (evaluateEqualExpression((EqualExpression)exp[i], element, false) == false)
                    {
                        res = false;
                        break;
                    }
                }
                else if (exp[i] instanceof NotEqualExpression)
                {
                    if (evaluateEqualExpression((EqualExpression)exp[i], element, true) == false)
                    {
                        res = false;
                        break;
                    }
                }
                else
                {
                    throw new ConfigServiceException("TxnConfigServer doesn't support the '"+where.getClass().getName()+"' query construct");
                }
            }
        }

        return res;
    }        
    
    
    /**
     * Returns false when the attribute is missing, is an array, or is not exactly the class of the
     * compared value. A not-equal test therefore also fails in those cases. Example: an Integer 5
     * attribute against a Long 5 operand matches neither equal nor not-equal.
     */
    protected boolean evaluateEqualExpression(EqualExpression expression, IConfigElement element, boolean negate)
    {      
        IConfigPath path = ConfigFactory.createConfigPath(expression.getFirstOperand().toString());
 
        Object wValue = expression.getSecondOperand();
        Object oValue = element.getAttribute(path);

        if (oValue != null && oValue.getClass() == wValue.getClass() && !oValue.getClass().isArray())
        {
            debugPrintln("Local Query Compare '"+element.getName()+"', path="+path+", "+wValue+" = "+oValue);

            boolean res = oValue.equals(wValue);

            // When the classes match, the equal test passes on equality and the not-equal test
            // passes on inequality.
            if( !negate && !res) return( false);
            if( negate && res)
                return( false);
            else
                return( true);
        }

        return false;
    }
            

    /**
     * loads all config elments that match the provided query. if subelements
     * of the elements that match the query should be loaded, should be
     * specified in the query along with the root creteria
     *
     * @param query the query to use
     *
     * @return loaded config elements
     *
     * @throws ConfigServiceException if there are operational issues
     */
    public synchronized Set loadConfigElements(Query query) throws ConfigServiceException {

        Set res = null;
        
        try
        {
            res = super.loadConfigElements(query);
        }
        catch(Exception e)
        {
            debugPrintln("loadConfigElements failed on remote query: "+e.getMessage());
            res = new HashSet();
        }
        
        res.addAll( loadLocalConfigElements(query));
        return res;
    }


    /**
     * returns a set of names (of type java.lang.String) of the elements
     * that match the where clause in the query
     *
     * @param query the query to use
     *
     * @return a Set of Strings. Each string represents an ElementName
     *
     * @throws ConfigServiceException iff processing of query failed
     */
    public Set listConfigElements(Query query) throws ConfigServiceException
    {
        Set res = null;
        
        try
        {
            res = super.listConfigElements(query);
        }
        catch(Exception e)
        {
            debugPrintln("listConfigElements failed on remote query: "+e.getMessage());
            res = new HashSet();
        }
        
        for (Iterator i=loadLocalConfigElements(query).iterator(); i.hasNext(); ) {
            res.add(((IConfigElement)i.next()).getName());
        }        
        return res;
    }


    /**
    * creates the specified path, including creating any necessary parents.
    * @param path the folder path to create
    * @exception ConfigServiceException when there are operational issues
    */
    public void createPath(String path) throws ConfigServiceException
    {
        createFolder( path, null, true, false);
    }


    /**
    * creates the specified path, with an additional boolean declaring whether
    * existing folders / paths will cause errors
    * @param path the folder path to create
    * @param existingOK set to true if its OK to process paths where the
    * folder may already exist
    * @exception ConfigServiceException when there are operational issues
    */
    public void createPath(String path, boolean existingOK) throws ConfigServiceException
    {
        createFolder( path, null, true, existingOK);
    }
    


    /**
     * create a folder with the specified name. Parent folders will also be created if necessary.
     * NOTE: if you wish to update the Meta Attributes for this folder, use setMetaAttributes
     * @see #setMetaAttributes
     * @param folderName the name of the folder to create
     * @see #setMetaAttributes
     * @exception ConfigServiceException when there are operational issues
    */
    public void createFolder(String folderName) throws ConfigServiceException {
        createFolder(folderName, null, true, true);
    }

    /**
     * create a folder with the specified name. Parent folders will be created if necessary.
     * NOTE: if you wish to update the Meta Attributes for this folder, use setMetaAttributes
     * @see #setMetaAttributes
     * @param path the path of the folder to create
     * @param metaAttributes the metaAttributes to update for the newly created folder
     * @param createParentFolders create all parent folders if they don't already exist
     *
     * @exception ConfigServiceException when there are operational issues
     */
    public void createFolder(String path, Map metaAttributes, boolean createParentFolders) throws ConfigServiceException 
    {
        createFolder(path, metaAttributes, createParentFolders, true);
    }

    /**
     * The path must start with '/'; an empty path fails in charAt with
     * StringIndexOutOfBoundsException. Each prefix is queued in turn: "/a/b/c" yields "/a",
     * "/a/b", "/a/b/c". Intermediate folders are always created with existing allowed, and only
     * the last uses existingOK. Empty segments are skipped by the tokenizer, so "//a" is treated
     * as "/a", and "/" queues nothing.
     */
    protected void createFolder(String path, Map metaAttributes, boolean createParentFolders, boolean existingOK) throws ConfigServiceException
    {
        if (path.charAt(0) != '/')
            throw new ConfigServiceException("cs-create-path-invalid-path", new Object [] {path});

        try
        {
            StringTokenizer st      = new StringTokenizer( path, String.valueOf( '/'));
            StringBuffer    buffer  = new StringBuffer();

            while ( st.hasMoreTokens() ) {

                buffer.append('/');
                buffer.append(st.nextToken());

                boolean exist = (st.hasMoreTokens()) ? true : existingOK;
                // Without createParentFolders only the final path is queued.
                if ((createParentFolders) || (!st.hasMoreTokens()))
                {
                    String subPath = buffer.toString();
                    // add the create iff we don't have one in the txn list already
                    if( isCreateFolderAllowed( m_txn, subPath, exist))
                        m_txn.addCreateFolder( subPath, exist);
                }
            }

            if ((metaAttributes != null) && (!metaAttributes.isEmpty()) )
                setMetaAttributes(path, metaAttributes);
        }
        catch( NoSuchElementException e)
        {
            throw new ConfigServiceException("cs-create-path-failed", new Object [] {path}, e);
        }
    }
    
    /**
    * deletes a folder and all of its contents from the config store
    * @param folderName the name of the folder to delete
    * @exception ConfigServiceException when there are operational issues
    */
    public void deleteFolder(String folderName) throws ConfigServiceException
    {
        // Queued only; the folder and its contents are removed at commit.
        m_txn.addDeleteFolder(folderName);
    }



    /**
     * stores a single config element. This will throw an
     * ConfigServiceException if the element belongs to a different configuration
     * server.
     *
     * @param configElement the config element to store
     *
     * @throws ConfigServiceException if there are operational issues
     */
    public void storeConfigElement(IConfigElement configElement) throws ConfigServiceException
    {
        if (((ConfigElementImpl)configElement).m_configServer != this)
            throw new ConfigServiceException("cs-store-ces-wrong-cs", new Object[] {configElement.getName()});

        // Sub-elements in LOCAL_STATE are queued as well, and first, so that a new prototype exists
        // when its instance is created.
        Set subElements = ((ConfigElementImpl)configElement).getSubElements();
        for (Iterator i = subElements.iterator(); i.hasNext();) {
            ConfigElementImpl subElement = (ConfigElementImpl)i.next();
            if (subElement.getState() == ConfigElementImpl.LOCAL_STATE) {
                elementAddedToTxn( subElement);
            }
        }

        if (((ConfigElementImpl)configElement).getState() == ConfigElementImpl.LOCAL_STATE)
        {
            elementAddedToTxn((ConfigElementImpl) configElement);
        }
    }


    /**
     * stores multiple config elments at a time. This is an optimization to
     * configuration storage. Control the size of the arrays so that network
     * bandwidth do not throw the stored delete calls etc
     *
     * @param configElements the config elements to store
     * @param deleteElements names of the elements to delete
     *
     * @throws ConfigServiceException if there are operational issues
     */

    public void storeConfigElements(IConfigElement[] configElements, String[] deleteElements) throws ConfigServiceException {
        
        for (int i=0; i<configElements.length; i++)
        {
            storeConfigElement( configElements[i]);
        }

        if (deleteElements != null)
        {
            for (int i=0; i<deleteElements.length; i++)
            {
                removeConfigElement( deleteElements[i]);
            }
        }
    }


    /**
     * removes a config element from the data store
     *
     * @param configElementName the name of the element to remove
     * @throws ConfigServiceException if there are operational issues
     */

    public void removeConfigElement(String configElementName) throws ConfigServiceException {
         elementRemoved(configElementName);
    }


    /**
     * removes multiple config elments at a time. This is an optimization to
     * configuration storage. Control the size of the arrays so that network
     * bandwidth do not throw the stored delete calls etc
     * @param configElementNames the names of the config elements to delete
     * @throws ConfigServiceException if there are operational issues
     *
     */

    public void removeConfigElements(String[] configElementNames) throws ConfigServiceException {

        for (int i=0; i<configElementNames.length; i++)
        {
            elementRemoved( configElementNames[i]);
        }
    }


    /**
     * allows the server to be informed that this config
     * element has been renamed.
     *
     * @param oldName the old name of the element
     * @param newName the new name of the element
     *
     * @throws ConfigServiceException if there are operational issues
     */

    public void rename(String oldName, String newName) throws ConfigServiceException {
        ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup( oldName, "");

        if ( configElement != null )
        {
            configElement.setName( newName);
        }
        else
        {
            m_txn.addRename( oldName, newName);
            renameCacheElements( oldName, newName);
        }
    }


    /**
     * sets the MetaAttributes for an entity. MetaAttributes are not required to have values, which in fact,
     * allows a single call update to delete all Meta Attributes from an entity
     *
     * @param path the path of the entity to update. This is the absolute path to the entity
     * (not including the physical store that contains the DS).
     * @param metaAttributes the MetaAttributes to set
     *
     * @throws ConfigServiceException if there are operational issues
     */

    public void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException {

        if( metaAttributes == null)
            throw new ConfigServiceException("tcs-set-meta-attrs-is-null", new Object[] {path});

        m_txn.addSetAttributes( path, Util.mapToHashMap(Util.combineToolMetaAttributes(metaAttributes)));
    }


    // this is a little checky but saves us from trying to maintain the same delta data
    // ourselves. Prolly better to do this inline when we just pass the CreateElement
    // to the transaction.
    void insertCreateElement(String name, IDirElement delta, Map meta, InputStream blob, boolean isInstance) throws ConfigServiceException
    {
        try
        {
            ArrayList actions = m_txn.getActions();

            for (int i = 0; i < actions.size(); i++)
            {
                DSTransaction.Action action = (DSTransaction.Action) actions.get(i);

                if ((action instanceof DSTransaction.CreateElement && ((DSTransaction.CreateElement)action).m_element.getIdentity().getName().equals(name)) ||
                    (action instanceof DSTransaction.AttachBlob    && ((DSTransaction.AttachBlob)action).m_element.getIdentity().getName().equals(name)))
                {
                    if( blob != null)
                    {
                        actions.set(i, m_txn.createAttachBlob( delta, blob));
                    }
                    else
                    {
                        actions.set(i, m_txn.createCreateElement(delta));
                    }

                    if (meta != null)
                        m_txn.addSetAttributes(delta.getIdentity().getName(), Util.mapToHashMap(Util.combineToolMetaAttributes(meta)));

                    return;
                }
            }
        }
        catch( Exception ex)
        {
            throw new ConfigServiceException("tcs-insert-create-element-failed", ex);
        }
        throw new ConfigServiceException("tcs-insert-create-element-failed");
    }

    /**
    * commits any changes back to the data source. This is special for the transacted store
    * @exception ConfigServiceException when there are operational issues
    */
    public synchronized void commit() throws ConfigServiceException
    {
        // Order matters here. New elements first replace their queued create actions with their
        // final state. Modified elements then append their updates. Only after that is the action
        // list reordered and executed. The list bookkeeping is updated only after
        // executeTransaction returns, so a failed commit leaves every element in its list for
        // rollback. Any failure triggers rollback, whose own error is swallowed so the commit
        // error is the one reported.
        Iterator it;
        Object[] objs;
        ConfigElementImpl configElement;

        printLists();
        try
        {
            /* save any modiifed new elements to the txn */
            it = m_newElements.iterator();

            while ( it.hasNext())
            {
                configElement = (ConfigElementImpl)it.next();
                configElement.validateComplete();

                InputStream blob = configElement.m_blob;
                IDirElement delta = (IDirElement)configElement.doneUpdate();
                Map meta = (configElement.isMetaAttributesModified() ? configElement.getMetaAttributes() : null);

                insertCreateElement( delta.getIdentity().getName(), delta, meta, blob, configElement.isPrototypeInstance());
            }

            /* now save any modifications to the elements in the list */
            it = m_modifiedElements.iterator();
            while (it.hasNext())
            {
                addToTxn( (ConfigElementImpl)it.next());
            }


            /* now lets implement this list */
            DSTransaction txn = adjustOrdering(m_txn);
            debugTxn(txn);
            m_ds.executeTransaction(txn);

            /* now mark the stored elements as unmodified and drop the removed ones */
            objs = m_newElements.toArray();
            for (int i=0; i<objs.length; i++)
            {
                elementStored((ConfigElementImpl)objs[i]);
            }

            objs = m_modifiedElements.toArray();
            for (int i=0; i<objs.length; i++)
            {
                elementStored((ConfigElementImpl)objs[i]);
            }
            // Removed elements are dropped from the cache, and a fresh transaction replaces the
            // drained one.
            transitionRemovedElement();
        }
        catch (Exception e)
        {
            try {rollback();} catch (ConfigServiceException e1) {}
            throw new ConfigServiceException("tcs-commit-failed", e);
        }
    }

    /**
     * With a blob, the ATTACH action carries the delta instead of a separate UPDATE. Meta
     * attributes follow as their own action.
     */
    private void addToTxn( ConfigElementImpl element) throws ConfigServiceException, IOException
    {
        element.validateComplete();
        IDeltaDirElement delta = (IDeltaDirElement)element.doneUpdate();
        if( element.m_blob != null) // did we blob update?
        {
            m_txn.addAttachBlob( delta, element.m_blob);
        }
        else
        {
            m_txn.addUpdateElement( delta, true);
        }

        if (element.isMetaAttributesModified())
        {
            Map metaAttributes = Util.combineToolMetaAttributes(element.getMetaAttributes());
            m_txn.addSetAttributes(element.getName(), Util.mapToHashMap(metaAttributes));
        }
    }


    /**
    * rolls back any changes back to the data source. This is special for the transacted store
    * @exception ConfigServiceException when there are operational issues
    */
    public synchronized void rollback() throws ConfigServiceException
    {
        // Local and new elements are deleted. Modified, unmodified and removed elements are
        // refreshed, and removed ones are put back into the cache first. Every element is
        // attempted, and only the last failure is reported after the new transaction is in place.
        Exception ex = null;

        /* lets drop local and new elements and rollback modified elements */
        Object[] objs = deleteElements();

        for (int i = 0; i < objs.length; i++)
        {
            try {((ConfigElementImpl)objs[i]).refresh();} catch (Exception e) {ex = e;}
        }

        /* lets rollback un-modifiedelements */
        objs = m_unmodifiedElements.toArray();
        for (int i=0; i<objs.length; i++)
        {
            try {((ConfigElementImpl)objs[i]).refresh();} catch (Exception e) {ex = e;}
        }

        /* lets rollback removed elements */
        objs = m_removedElements.toArray();
        for (int i=0; i<objs.length; i++)
        {
            ConfigElementImpl configElement = (ConfigElementImpl)objs[i];
            this.getElementCache().add( configElement.getName(), "", configElement);

            try {configElement.refresh();} catch (Exception e) {ex = e;}
        }

        /* lets create a new txn */
        m_txn = (DSTransaction)m_ds.createTransaction();

        if( ex != null)
            throw new ConfigServiceException("tcs-rollback-failed", ex);
    }


    /**
    * flushes any local changes and returns each to their unmodified state. This means that local
    * creates are deleted, and modified objects are refreshed from persistance
    * @exception ConfigServiceException when there are operational issues
    */
    public synchronized void flush() throws ConfigServiceException
    {
        Object[] objs = deleteElements();
        deleteData(objs, m_unmodifiedElements);
        transitionRemovedElement();
    }

    /**
     * Deletes local and new elements and returns a snapshot of the modified ones for the caller.
     */
    private Object[] deleteElements() throws ConfigServiceException
    {
        Object[] objs = m_localElements.toArray();
        deleteData(objs, m_newElements);
        objs = m_modifiedElements.toArray();
        return objs;
    }

    /**
     * Deletes the elements of the array, then those of whichever list the caller passes.
     */
    private void deleteData(Object[] objs, List list)
            throws ConfigServiceException
    {
        doElementDeleted(objs);
        objs = list.toArray();
        doElementDeleted(objs);
    }

    private void transitionRemovedElement() throws ConfigServiceException
    {
        Object[] objs = m_removedElements.toArray();
        doElementDeleted(objs);
        m_txn = (DSTransaction)m_ds.createTransaction();
    }

    private void doElementDeleted(Object[] objs) throws ConfigServiceException {
        for (int i=0; i<objs.length; i++)
        {
            elementDeleted((ConfigElementImpl)objs[i]);
        }
    }


    /**
    * creates a child configuration server. Use the close() method to release resources when
    * finished.
    *
    * @return the created subtransaction server
    *
    * @throws ConfigServiceException if there are operational issues
    */
    public IConfigServer subtransaction() throws ConfigServiceException
    {
        return new SubTxnConfigServer( this);
    }


    /**
     * A local element is cached but has no action in the transaction until it is stored.
     */
    protected void elementCreated(ConfigElementImpl configElement) throws ConfigServiceException {
        getElementCache().add( configElement.getName(), "", configElement);
        configElement.setDirectoryElementName( configElement.getName());
        removeElementFromLists(configElement);
        m_localElements.add(configElement);
        configElement.setState( ConfigElementImpl.LOCAL_STATE);
    }


    /**
     * The create is queued with the element's current state. commit replaces it via
     * insertCreateElement, so later edits are not lost.
     */
    protected void elementAddedToTxn(ConfigElementImpl configElement) throws ConfigServiceException {
        configElement.setDirectoryElementName( configElement.getName()); // for prototypes
        m_txn.addCreateElement( (IDirElement)configElement.doneUpdate());
        removeElementFromLists(configElement);
        m_newElements.add( configElement);
        configElement.setState( ConfigElementImpl.NEW_STATE);
    }


    protected void elementLoaded(ConfigElementImpl configElement) throws ConfigServiceException {
        getElementCache().add( configElement.getName(), "", configElement);
        removeElementFromLists(configElement);
        m_unmodifiedElements.add( configElement);
        configElement.setDirectoryElementName( configElement.getName());
        configElement.setState( ConfigElementImpl.UNMODIFIED_STATE);
    }


    protected void elementStored(ConfigElementImpl configElement) throws ConfigServiceException {
        removeElementFromLists(configElement);
        configElement.setState( ConfigElementImpl.UNMODIFIED_STATE);
        configElement.setDirectoryElementName( configElement.getName());
        configElement.m_blob = null;
        m_unmodifiedElements.add( configElement);
    }


    protected void elementRefreshed(ConfigElementImpl configElement) throws ConfigServiceException
    {
        removeElementFromLists(configElement);
        configElement.setState( ConfigElementImpl.UNMODIFIED_STATE);
        m_unmodifiedElements.add( configElement);
    }


    /**
     * New elements stay in their list; only stored elements move to modified.
     */
    protected void elementModified(ConfigElementImpl configElement) throws ConfigServiceException {
        if (!configElement.isNew())
            markModified( configElement);
    }

    /**
     * The cache is re-keyed before anything is queued. A stored element becomes modified and its
     * rename is queued. A new element in NEW_STATE queues the rename after its create. A
     * LOCAL_STATE element queues nothing, because its create is built from the current name when
     * it is stored.
     */
    protected void elementRenamed( String oldName, String newName, ConfigElementImpl configElement) throws ConfigServiceException
    {
        try
        {
            getElementCache().add( newName, "", configElement);
            getElementCache().remove( oldName, "");

            if (!configElement.isNew())
            {
                markModified( configElement);
                m_txn.addRename( oldName, newName);
            }
            // a new element only needs the rename once it has been added to the txn
            else if (configElement.getState() == ConfigElementImpl.NEW_STATE)
            {
                m_txn.addRename( oldName, newName);
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("tcs-element-renamed-failed", e);
        }
    }


    private void markModified(ConfigElementImpl configElement) {
        removeElementFromLists( configElement);
        configElement.setState( ConfigElementImpl.MODIFIED_STATE);
        m_modifiedElements.add( configElement);
    }

    /**
     * Leaves the cache and is queued for deletion; rollback can restore it from m_removedElements.
     */
    protected void elementRemoved(ConfigElementImpl configElement) throws ConfigServiceException {

        removeElementFromLists(configElement);
        getElementCache().remove( configElement.getName(), "");
        configElement.setState( ConfigElementImpl.REMOVED_STATE);
        m_removedElements.add( configElement);
        m_txn.addDeleteElement( configElement.getName());
    }


    /**
     * The delete is queued by name even when the element is not cached.
     */
    protected void elementRemoved( String configElementName)
        throws ConfigServiceException
    {
        // Lets try to promote to an element so that it can be notified to others.
        // Otherwise, just delete based on the string name
        ConfigElementImpl configElement =
            (ConfigElementImpl)getElementCache().lookup( configElementName, "");

        if ( configElement != null ) {
            removeElementFromLists( configElement );
            getElementCache().remove(configElementName, "");
            configElement.setState( ConfigElementImpl.REMOVED_STATE);
            m_removedElements.add( configElement);
        }

        m_txn.addDeleteElement( configElementName);
    }

    /**
     * Local removal only; no delete action is queued.
     */
    protected void elementDeleted( String configElementName) throws ConfigServiceException {
        ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
        if ( configElement != null ) {
            removeElementFromLists( configElement );
            getElementCache().remove( configElementName, "");
            configElement.setState( ConfigElementImpl.DELETED_STATE);
        }
    }

    protected void elementDeleted(ConfigElementImpl configElement) throws ConfigServiceException {
            removeElementFromLists( configElement );
            getElementCache().remove( configElement.getName(), "");
            configElement.setState( ConfigElementImpl.DELETED_STATE);
    }

    void removeElementFromLists(ConfigElementImpl configElement) {
        /* lets start of by removing it self from any of the lists */
        m_localElements.remove( configElement);
        m_newElements.remove( configElement);
        m_modifiedElements.remove( configElement);
        m_unmodifiedElements.remove( configElement);
        m_removedElements.remove( configElement);
    }

    /**
     * Prints nothing unless DEBUG is set.
     */
    private void debugTxn(DSTransaction txn)
    {
        if( !DEBUG)
            return;
        List list = txn.getActions();
        for (int i = 0; i < list.size(); i++)
        {
            DSTransaction.Action action = (DSTransaction.Action)list.get(i);
            System.err.println( getActionString(action));
        }
    }


    /**
     * Walks backwards, so the most recent action naming the folder decides. A delete of the
     * folder, or a rename away from it, permits a new create. An earlier create of it, or a rename
     * to it, permits another create only when okIfExisting is false. Example: with
     * CREATE_FOLDER(/a) queued, a second createFolder("/a") with existingOK true adds nothing. No
     * matching action permits the create.
     */
    private boolean isCreateFolderAllowed( DSTransaction txn, String folder, boolean okIfExisting)
    {
        List list = txn.getActions();

        // walk backwards so the latest action on the folder decides
        for (int i = list.size()-1; i >= 0; i--)
        {
            DSTransaction.Action action = (DSTransaction.Action)list.get(i);

            if ( action instanceof DSTransaction.DeleteFolder )
            {
                if (((DSTransaction.DeleteFolder)action).m_folderName.equals(folder)) {
                    return true;
                }
            }
            else if ( action instanceof DSTransaction.CreateFolder )
            {
                if (((DSTransaction.CreateFolder)action).m_folderName.equals(folder))
                {
                    return !okIfExisting;
                }
            }
            else if ( action instanceof DSTransaction.Rename )
            {
                if (((DSTransaction.Rename)action).m_oldName.equals(folder)) {
                    return true;
                }
                else if (((DSTransaction.Rename)action).m_newName.equals(folder))
                {
                    return !okIfExisting;
                }
            }
        }
        return true;
    }

    private String getActionString(DSTransaction.Action action)
    {
        StringBuffer sb = new StringBuffer();

        if ( action instanceof DSTransaction.CreateElement )
        {
            DSTransaction.CreateElement createElement = (DSTransaction.CreateElement)action;
            sb.append("CREATE").append("(");
            sb.append(createElement.m_element.getIdentity().getName());
            sb.append(")");
            sb.append(".").append(createElement.m_element.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.DeleteElement )
        {
            DSTransaction.DeleteElement deleteElement = (DSTransaction.DeleteElement)action;
            sb.append("DELETE").append("(");
            sb.append(deleteElement.m_elementName);
            sb.append(")");
        }
        else if (action instanceof DSTransaction.AttachBlob )
        {
            DSTransaction.AttachBlob attachBlob = (DSTransaction.AttachBlob)action;
            sb.append("ATTACH").append("(");
            sb.append(attachBlob.m_element.getIdentity().getName());
            sb.append(")");
            sb.append(".").append(attachBlob.m_element.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.DetachBlob )
        {
            DSTransaction.DetachBlob detachBlob = (DSTransaction.DetachBlob)action;
            sb.append("DETACH").append("(");
            sb.append(detachBlob.m_delta.getIdentity().getName());
            sb.append(")");
            sb.append(".").append(detachBlob.m_delta.getIdentity().getVersion());
        }
        else if (action instanceof DSTransaction.UpdateElement )
        {
            DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;
            sb.append("UPDATE").append("(");
            sb.append(updateElement.m_element.getIdentity().getName());
            sb.append(")");
            sb.append(".").append(updateElement.m_element.getIdentity().getVersion());
        }
        else if ( action instanceof DSTransaction.CreateFolder )
        {
            DSTransaction.CreateFolder createFolder = (DSTransaction.CreateFolder)action;
            sb.append("CREATE_FOLDER").append("(");
            sb.append(createFolder.m_folderName);
            sb.append(", existingOk = ").append(createFolder.m_existingOk);
            sb.append(")");
        }
        else if ( action instanceof DSTransaction.DeleteFolder )
        {
            DSTransaction.DeleteFolder deleteFolder = (DSTransaction.DeleteFolder)action;
            sb.append("DELETE_FOLDER").append("(");
            sb.append(deleteFolder.m_folderName);
            sb.append(")");
        }
        else if ( action instanceof DSTransaction.Rename )
        {
            DSTransaction.Rename rename = (DSTransaction.Rename)action;
            sb.append("RENAME").append("(");
            sb.append(rename.m_oldName).append(" > ").append(rename.m_newName);
            sb.append(")");
        }
        else if ( action instanceof DSTransaction.SetAttributes )
        {
            DSTransaction.SetAttributes setAttributes = (DSTransaction.SetAttributes)action;
            sb.append("SET_ATTRIBUTES").append("(").append(setAttributes.m_name).append(")");
        }
        else if ( action instanceof DSTransaction.SubclassElement )
        {
            DSTransaction.SubclassElement subclassElement = (DSTransaction.SubclassElement)action;
            sb.append("SUBCLASS").append("(");
            sb.append(subclassElement.m_delta.getIdentity().getName());
            sb.append(")");
            sb.append(".").append(subclassElement.m_delta.getIdentity().getVersion());
        }
        return sb.toString();
    }

    /**
     * The output stream is fetched before the DEBUG check, but nothing is printed unless DEBUG is
     * set.
     */
    private void printLists()
    {
        PrintStream out = System.err;

        if( !DEBUG)
            return;

        out.println("-- TRANSACTED SERVER STATE ------------------------------");
        Iterator it = m_localElements.iterator();
        if (it.hasNext())
            out.println("LOCAL:");
        while (it.hasNext())
        {
            ConfigElementImpl ce = (ConfigElementImpl)it.next();
            out.println("    "+ ce.getName());
        }

        it = m_newElements.iterator();
        if (it.hasNext())
            out.println("NEW:");
        while (it.hasNext())
        {
            ConfigElementImpl ce = (ConfigElementImpl)it.next();
            out.println("    "+ ce.getName());
        }

        it = m_modifiedElements.iterator();
        if (it.hasNext())
            out.println("MODIFIED:");
        while (it.hasNext())
        {
            ConfigElementImpl ce = (ConfigElementImpl)it.next();
            out.println("    "+ ce.getName());
        }

        it = m_removedElements.iterator();
        if (it.hasNext())
            out.println("REMOVED:");
        while (it.hasNext())
        {
            ConfigElementImpl ce = (ConfigElementImpl)it.next();
            out.println("    "+ ce.getName());
        }

        out.println("---------------------------------------------------------");
    }



    private DSTransaction adjustOrdering( DSTransaction txn) throws Exception
    {
        DSTransaction res = (DSTransaction) m_ds.createTransaction();
        List actions = txn.getActions();

        try
        {
            while( !actions.isEmpty())
            {
                DSTransaction.Action action = (DSTransaction.Action) actions.remove( 0);

                if( action instanceof DSTransaction.UpdateElement )
                {
                    DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement)action;

                    IConfigBean aBean = loadConfigBean( updateElement.m_element.getIdentity().getName(), true);

                    // place updates of prototype instances before the update of their prototype
                    int i = -1;
                    if( aBean != null && aBean.isPrototypeInstance())
                    {
                        i = getPrototypeIndex( res.getActions(), aBean.getPrototype().getName());
                    }

                    if( i == -1)
                    {
                        res.addAction( action);
                    }
                    else
                    {
                        debugPrintln( "TXN: adjusting instance '"+(aBean==null ? null : aBean.getName())+"' order to "+i);
                        res.addAction( i, action);
                    }
                }
                else
                {
                    res.addAction( action);
                }

            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return res;
    }

    /**
     * Index of the first UPDATE of the named element, or -1 when none is queued.
     */
    private int getPrototypeIndex( List list, String prototypeName)  {
        for (int i = 0; i < list.size(); i++) {
            DSTransaction.Action action = (DSTransaction.Action) list.get(i);
            if ( action instanceof DSTransaction.UpdateElement )
            {
                DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement) action;
                if( updateElement.m_element.getIdentity().getName().equals( prototypeName))
                    return i;
            }
        }
        return -1;
    }

    /**
     * For an update or attach of a prototype instance whose prototype has an update queued in
     * m_txn and is modified, raises the instance's version by one, for example 7 to 8. The actions
     * are otherwise copied in order, and the passed transaction is not drained.
     */
    private DSTransaction adjustVersioning( DSTransaction txn) throws Exception
    {
        DSTransaction res = (DSTransaction) m_ds.createTransaction();

        // we look at each action, but we know that we need to update elements and update the
        // version numbers of the objects

        for ( Iterator i = txn.getActions().iterator(); i.hasNext();)
        {
            DSTransaction.Action action = (DSTransaction.Action) i.next();

            if( action instanceof DSTransaction.UpdateElement )
            {
                DSTransaction.UpdateElement updateElement = (DSTransaction.UpdateElement) action;
                IConfigBean bean = loadConfigBean( updateElement.m_element.getIdentity().getName(), true);
                if( bean.isPrototypeInstance() && getPrototypeIndex(m_txn.getActions(), bean.getPrototype().getName()) != -1)
                {
                    if( bean.getPrototype().isModified())
                    {
                        IElementIdentity ei = updateElement.m_element.getIdentity();
                        ((ElementIdentity)ei).setVersion(((ElementIdentity)ei).getVersion()+1L);
                    }
                }
            }
            else if( action instanceof DSTransaction.AttachBlob )
            {
                DSTransaction.AttachBlob attachBlob = (DSTransaction.AttachBlob) action;
                IConfigBean bean = loadConfigBean( attachBlob.m_element.getIdentity().getName(), true);
                if( bean.isPrototypeInstance() && getPrototypeIndex(m_txn.getActions(), bean.getPrototype().getName()) != -1)
                {
                    if( bean.getPrototype().isModified())
                    {
                        IElementIdentity ei = attachBlob.m_element.getIdentity();
                        ((ElementIdentity)ei).setVersion(((ElementIdentity)ei).getVersion()+1L);
                    }
                }
            }
            res.addAction( action);
        }
        return res;
    }

}
