/*
 * Layers a nested transaction over a parent TxnConfigServer. It is built on the parent's data
 * store, hands out elements as clones bound to itself, and on commit pushes its work into the
 * parent rather than into storage. Loads check this server's element cache first and otherwise
 * clone the parent's element, carrying over the parent's state through setState. Commit validates
 * every tracked element, replays the recorded DSTransaction actions against the parent, copies
 * element contents across, fires notifications and starts a fresh transaction. Rollback refreshes
 * tracked elements from the parent. Both lock this server first and then the parent.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SubTxnConfigServer extends TxnConfigServer 
{
    /**
     * Parent server: it receives the replayed actions and copied contents on commit, and it is the
     * source that loads and rollback read from.
     */
    TxnConfigServer m_cs;
    
    // elements created in this transaction, keyed by directory element name.
    Map m_createElements    = new HashMap();
    
    /**
     * Package-private. The sub-transaction is constructed on the parent's data store m_ds instead
     * of a store of its own.
     */
    SubTxnConfigServer(TxnConfigServer cs) throws ConfigServiceException
    {
        super(cs.m_ds);
        m_cs = cs;
    }

    @Override
    public void close() throws ConfigServiceException
    {
		super.close();
        
        // The null check lets close run more than once without touching the already released map.
        if (m_createElements != null) {
            m_createElements.clear();
            m_createElements = null;
        }
    }
    
    @Override
    public IConfigElement loadConfigElement(String configElementName) throws ConfigServiceException 
    {
        try {            
            // A cache hit means this transaction already holds its own copy, and that copy must
            // win over the parent's so that local edits stay visible.
            ConfigElementImpl configElement = (ConfigElementImpl) getElementCache().lookup(configElementName, "");
            if (configElement != null) {
                return configElement;
            }

            ConfigElementImpl configElementInParent = 
                (ConfigElementImpl) m_cs.loadConfigElement(configElementName);
    
            // configElement is always null at this point, so the result is either a fresh clone of
            // the parent's element or null when the parent has none.
            return retrieveConfigElement(configElement, configElementInParent);
        }
        catch (ConfigServiceException e) {
			throw new ConfigServiceException("cs-load-ce-failed", new Object[] {configElementName}, e);
        }
    }

    @Override
    public IConfigElement loadLocalConfigElement(String configElementName) throws ConfigServiceException 
    {
        try {            
            // Same path as loadConfigElement, except that the parent is asked only for its local
            // element.
            ConfigElementImpl configElement = (ConfigElementImpl) getElementCache().lookup(configElementName, "");
            if (configElement != null) {
                return configElement;
            }
            
            ConfigElementImpl configElementInParent = 
                (ConfigElementImpl) m_cs.loadLocalConfigElement(configElementName);
    
            return retrieveConfigElement(configElement, configElementInParent);
        }
        catch (ConfigServiceException e) {
			throw new ConfigServiceException("cs-load-ce-failed", new Object[] {configElementName}, e);
        }
    }

    /**
     * Clones the parent's element into this server and registers it under the parent's state, e.g.
     * a MODIFIED parent element becomes MODIFIED here. With no parent element it returns the first
     * argument unchanged.
     */
    private ConfigElementImpl retrieveConfigElement(ConfigElementImpl configElement, 
                                                    ConfigElementImpl configElementInParent) 
        throws ConfigServiceException
    {
        if (configElementInParent != null) {
            configElement = (ConfigElementImpl) configElementInParent.clone(this, configElementInParent.getName()); 
            setState(configElementInParent.getState(), configElement);
        }
        return configElement;
    }
    
    @Override
    public Set loadConfigElements(Query query) throws ConfigServiceException {
        try {
            Set configElements = new HashSet();
    
            // Every element of the parent's result set becomes part of this result, either as a
            // clone or as this server's existing copy.
            Set configElementsInParent = 
                m_cs.loadConfigElements(query);
            Iterator i = configElementsInParent.iterator();
            
            while (i.hasNext()) {
                ConfigElementImpl configElementInParent = (ConfigElementImpl) i.next();
                // An element this server already holds is returned as it is; any other result is
                // a fresh clone bound to this server and carries the parent element's state.
                ConfigElementImpl configElement = (ConfigElementImpl) getElementCache().lookup(configElementInParent.getName(), "");
                if (configElement == null) {
                    configElement = (ConfigElementImpl) configElementInParent.clone(this, configElementInParent.getName()); 
                    setState(configElementInParent.getState(), configElement);
                }
                configElements.add(configElement);
            }
            // elements created or changed here that match the query
            configElements.addAll(loadLocalConfigElements(query));
    
            // Both parts go into one HashSet, so an element reached both ways is collapsed
            // according to its equals.
            return configElements;
        }
        catch (ConfigServiceException e) {
			throw new ConfigServiceException("cs-load-ces-failed", e);
        }
    }
    
    @Override
    public synchronized void commit() throws ConfigServiceException
    {
        try {
            // Locks the parent for the whole commit, in the same this-then-parent order as
            // rollback, so other code synchronizing on the parent waits until the replay and
            // copies finish.
            synchronized (m_cs) {
                // first validate all the new, modified and unmodified elements
                Iterator i = m_newElements.iterator();
                while (i.hasNext()) {
                    // run the validation on the new elements.
                    ConfigElementImpl configElement = (ConfigElementImpl) i.next();
                    configElement.validateComplete();
                }
                i = m_modifiedElements.iterator();
                while (i.hasNext()) {
                    // run the validation on the modified elements.
                    ConfigElementImpl configElement = (ConfigElementImpl) i.next();
                    configElement.validateComplete();
                }

                i = m_unmodifiedElements.iterator();
                while (i.hasNext()) {
                    // run the validation on the unmodified elements.
                    ConfigElementImpl configElement = (ConfigElementImpl) i.next();
                    configElement.validateComplete();
                }
                // Replay the transaction's actions against the parent.
                i = m_txn.getActions().iterator();
                while (i.hasNext()) {
                    DSTransaction.Action action = (DSTransaction.Action) i.next();
                    // Blob attach/detach and element updates are skipped in the replay. Blobs and
                    // contents reach the parent through cloneForParent and copyToParent instead.
                    if (action instanceof DSTransaction.AttachBlob) {
                        // do nothing.
                    } else if (action instanceof DSTransaction.CreateElement) {
                        DSTransaction.CreateElement createElement = (DSTransaction.CreateElement)action;
                        // only elements created in this transaction are stored in the parent
                        ConfigElementImpl configElement = (ConfigElementImpl) m_createElements.get(createElement.m_element.getIdentity().getName());
                        if (configElement != null) {
                            ConfigElementImpl parentConfigElement = cloneForParent(configElement);                            
                            m_cs.storeConfigElement(parentConfigElement);
                        }
                    } else if (action instanceof DSTransaction.CreateFolder) {
                        DSTransaction.CreateFolder createFolder = (DSTransaction.CreateFolder)action;
                        m_cs.createFolder(createFolder.m_folderName);
                    } else if (action instanceof DSTransaction.DeleteElement) {
                        DSTransaction.DeleteElement deleteElement = (DSTransaction.DeleteElement)action;
                        // The parent removes the element by name; this server's own copy is
                        // handled by the elementDeleted calls further down.
                        m_cs.removeConfigElement(deleteElement.m_elementName);                
    				} else if (action instanceof DSTransaction.DeleteFolder) {
						DSTransaction.DeleteFolder deleteFolder = (DSTransaction.DeleteFolder)action;
						m_cs.deleteFolder(deleteFolder.m_folderName);
                    } else if (action instanceof DSTransaction.DetachBlob) {
                        // do nothing.
                        continue;
                    } else if (action instanceof DSTransaction.Rename) {
                        // rename the element in the parent.
                        DSTransaction.Rename rename = (DSTransaction.Rename)action;
                        // The rename is applied to the parent's loaded instance. If the parent
                        // cannot find the old name, the action is dropped.
                        ConfigElementImpl configElement = 
                            (ConfigElementImpl) m_cs.loadConfigElement(rename.m_oldName);
                        if (configElement != null) {
                            configElement.setName(rename.m_newName);
                        }
                    } else if (action instanceof DSTransaction.SetAttributes) {
                        DSTransaction.SetAttributes setAttributes = (DSTransaction.SetAttributes)action;
                        m_cs.setMetaAttributes(setAttributes.m_name, setAttributes.m_attributes);
                    } else if (action instanceof DSTransaction.UpdateElement) {
                        // do nothing.
                    }
                }
                // After the replay, the contents (and blob and changed meta attributes) of each
                // modified and unmodified element are copied into the parent's instance. This
                // happens before the elementStored notifications below.
                Object objs[] = m_modifiedElements.toArray();
                for (int j = 0; j < objs.length; ++j) {
                    // Modified elements are copied first and unmodified ones second, so an element
                    // present in both sets ends with its unmodified copy's contents.
                    copyToParent(j, objs);
                }
                objs = m_unmodifiedElements.toArray();
                for (int j = 0; j < objs.length; ++j) {
                    copyToParent(j, objs);
                }            
    
                objs = m_newElements.toArray();
                for (int j = 0; j < objs.length; ++j) {
                    // Notifications come after all parent updates, so listeners run against a
                    // parent that already holds the transaction's results. New and modified
                    // elements are reported stored, and removed ones are reported deleted.
                    elementStored((ConfigElementImpl)objs[j]);
                }
                objs = m_modifiedElements.toArray();
                for (int j = 0; j < objs.length; ++j) {
                    elementStored((ConfigElementImpl)objs[j]);              
                }
                objs = m_removedElements.toArray();
                for (int j = 0; j < objs.length; ++j) {
                    elementDeleted((ConfigElementImpl)objs[j]);
                }
                // A fresh transaction and an empty create map let this server take the next batch
                // of work without replaying the old actions.
                m_txn = (DSTransaction) m_ds.createTransaction();
                m_createElements.clear();
            }
        }
        catch (Exception e) {
            // Any failure, including a validation error or a parent error partway through the
            // replay, lands here. rollback only reloads local elements from the parent; it does
            // not reverse actions already replayed into it.
            try {                
                // undo the local changes before reporting the failure
                rollback();
            }
            catch (ConfigServiceException ex) {
                // ignore
            }
			// A rollback failure is swallowed, so the caller sees the original commit failure as
			// the cause.
			throw new ConfigServiceException("tcs-commit-failed", e); 
        }
    }

    /**
     * Takes the array and an index rather than the element itself; only objs[j] is used.
     */
    private void copyToParent(int j, Object[] objs) throws ConfigServiceException
    {
        ConfigElementImpl configElement = (ConfigElementImpl)objs[j];
        ConfigElementImpl configElementInParent = (ConfigElementImpl) m_cs.loadConfigElement(configElement.getName());
        // When the parent still has the element, its contents are replaced wholesale, so keys
        // removed locally also disappear in the parent.
        if (configElementInParent != null) {
            // replace the parent's contents with this element's contents
            configElementInParent.clear();
            configElementInParent.putAll(configElement);
            // and its blob and changed meta attributes
            if (configElement.m_blob != null) {
                configElementInParent.setInputStream(configElement.getInputStream());
            }
            if (configElement.isMetaAttributesModified()) {
                configElementInParent.setMetaAttributes(configElement.getMetaAttributes());
            }
        } else if (configElement.getState() == ConfigElementImpl.MODIFIED_STATE) {
            // a modified element no longer in parent is recreated and stored there as a new element.
            m_cs.storeConfigElement(cloneForParent(configElement));
        }
    }

    /**
     * Builds a copy bound to the parent. The blob and any modified meta attributes are set on the
     * copy explicitly, whatever clone itself copies.
     */
    private ConfigElementImpl cloneForParent(ConfigElementImpl configElement) 
        throws ConfigServiceException
    {
        ConfigElementImpl parentConfigElement = 
            (ConfigElementImpl)configElement.clone(m_cs, configElement.getName());
        if (configElement.m_blob != null) {
            parentConfigElement.setInputStream(configElement.m_blob);
        }
        if (configElement.isMetaAttributesModified()) {
            parentConfigElement.setMetaAttributes(configElement.getMetaAttributes());
        }
        return parentConfigElement;
    }
    
    @Override
    public synchronized void rollback() throws ConfigServiceException
    {
        // Only the last parent load failure is kept. Processing continues through all elements, so
        // each one is refreshed or dropped before the error is reported.
        Exception ex = null;
        synchronized (m_cs) {
            // delete all the local and new elements
            Object objs[] = m_localElements.toArray();
            for (int j = 0; j < objs.length; ++j) {
                elementDeleted((ConfigElementImpl)objs[j]);
            }                
            objs = m_newElements.toArray();
            for (int j = 0; j < objs.length; ++j) {
                elementDeleted((ConfigElementImpl)objs[j]);
            }                
            objs = m_modifiedElements.toArray();
            for (int j = 0; j < objs.length; ++j) {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[j];
                ex = rollbackElementInParent(configElement, ex);
            }
            objs = m_unmodifiedElements.toArray();
            for (int j = 0; j < objs.length; ++j) {
                ConfigElementImpl configElement = (ConfigElementImpl)objs[j];
                ex = rollbackElementInParent(configElement, ex);
            }           
            objs = m_removedElements.toArray();
            for (int j = 0; j < objs.length; ++j) {
                // put the removed element back in the cache, then refresh it from the parent.
                ConfigElementImpl configElement = (ConfigElementImpl)objs[j];
                // Re-adding the element to the cache first lets rollbackElementInParent refresh
                // it, or delete it again, like any other tracked element.
                getElementCache().add(configElement.getName(), "", configElement);
                ex = rollbackElementInParent(configElement, ex);
            }           
        }
        // This reset happens outside the parent lock but still under this server's own lock.
        m_txn = (DSTransaction) m_ds.createTransaction();
        m_createElements.clear();
        if (ex != null) {
			throw new ConfigServiceException("tcs-rollback-failed", ex); 
        }
    }
    
    private Exception rollbackElementInParent(ConfigElementImpl configElement, 
                                                   Exception ex) throws ConfigServiceException
    {
        // A failed parent load leaves configElementInParent null, so the element is deleted
        // locally and the failure is returned. For example, passing ex=null with a failing load
        // returns that failure, while a successful load returns ex unchanged.
        ConfigElementImpl configElementInParent = null;
        try {
            configElementInParent = (ConfigElementImpl) m_cs.loadConfigElement(configElement.getName());
        } catch (ConfigServiceException e) {
            ex = e;
        }
        
        // The local copy takes the parent's current contents in place of its own and is then
        // reported as refreshed.
        if (configElementInParent != null) {
            configElement.clear();
            configElement.putAll(configElementInParent);
            elementRefreshed(configElement);
        } else {
            elementDeleted(configElement);
        }    
        return ex;
    }

    @Override
    public void flush() throws ConfigServiceException
    {
        super.flush();
        // Created elements are forgotten after a flush, so a later commit will not store them in
        // the parent again.
        m_createElements.clear();
    }
    
    @Override
    protected void elementCreated(ConfigElementImpl configElement) throws ConfigServiceException 
    {
        super.elementCreated(configElement);
        // Keyed by directory element name; commit looks entries up by the CreateElement action's
        // identity name.
        m_createElements.put(configElement.getDirectoryElementName(), configElement);
    }
    
    private void setState(short state, ConfigElementImpl configElement) throws ConfigServiceException 
    {
        // Translates the parent's state into this server's bookkeeping, e.g. a REMOVED parent
        // element is recorded through elementRemoved here. Any other state value changes nothing.
        switch(state) {
            case ConfigElementImpl.UNMODIFIED_STATE:
                elementRefreshed(configElement);
                break;
            case ConfigElementImpl.MODIFIED_STATE:
                // Only the MODIFIED case sets the state field directly before its callback. The
                // other cases rely on the matching element callback alone.
                configElement.setState(ConfigElementImpl.MODIFIED_STATE);
                elementModified(configElement);                
                break;
            case ConfigElementImpl.REMOVED_STATE:
                elementRemoved(configElement);
                break;
            case ConfigElementImpl.DELETED_STATE:
                elementDeleted(configElement);
                break;
            default:
                break;
        }
    }
}
