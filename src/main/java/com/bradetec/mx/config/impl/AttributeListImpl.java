package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The implementation class corresponding to IAttributeList
 */
public class AttributeListImpl
    extends ArrayList
    implements IAttributeList
{
    // Implementation note:
    //
    // this class automatically wraps the added collections and  
    // changes the collections into childElements of the configElement
    

    /**
     * An identifiable identity.
     */
    protected Object      m_identity = new Object();
    
	/**
	 * Owner config element.
	 */
	protected IConfigElement  m_owner = null;
	
	/**
	 * Parent Attribute Collection (AttributeList or AttributeMap)
	 */
	protected Object          m_parent = null;
	/**
     * If the parent is an AttributeMap, the attributeName is the key for which the
     * AttributeList is associated.
     * If the parent is an AttributeList, the attributeName is the index for which
     * the AttributeList is associated.
     */
    protected String      m_attributeName = null; 
    
	/**
	 * List of child attribute lists.
	 */
	protected HashSet     m_lists = new HashSet();

	/**
	 * List of child attribute maps.
	 */
	protected HashSet     m_maps  = new HashSet();
	
	/**
	 * List of config references.
	 */
	protected IdentityHashMap m_refs  = new IdentityHashMap();
		
    /**
     * The AttributeDescription that describes the contents of 
     * this AttributeList object.
     */
    protected IAttributeDescription m_attrDescription = null;

    /**
     * The remoting engine to the ConfigServer
     */
    protected ConfigServer m_configServer = null;
                
    /**
     * Constructor for configBeans that are implicitly typed.
     * 
     * @param configServer The configServer.
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeListImpl(ConfigServer configServer)
      throws ConfigServiceRuntimeException
    {
        m_configServer = configServer;
    }
        
    /**
     * Constructor which allows initial AttributeDescription setting.
     * 
     * @param attrDescription The attribute description.
     * @throws ConfigServiceRuntimeException if attrDescription has not been defined
     *                                       or there is any other error.
     */
    protected AttributeListImpl(IAttributeDescription attrDescription)
      throws ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;
        // The description must be an AttributeDescriptionImpl; the list takes its server from it.
        m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
    }
    
    /**
     * Constructor which creates an attribute list from a
     * DS attribute list.
     *
     * @param dsList The DS attribute list
     * @param configServer The remoting engine to the ConfigServer
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeListImpl(com.bradetec.mf.common.config.IAttributeList dsList,
      ConfigServer configServer)
      throws ConfigServiceRuntimeException {
        this(dsList, null, configServer);
    }
    
    /**
     * Constructor which creates an attribute list from a
     * DS attribute list and a description.
     *
     * @param dsList The DS attribute list
     * @param attrDescription An optional specification of
     *                        the members of this list.
     * @param configServer The remoting engine to the ConfigServer
     * @throws ConfigServiceRuntimeException
     */
    protected AttributeListImpl(com.bradetec.mf.common.config.IAttributeList dsList,
      IAttributeDescription attrDescription,
      ConfigServer configServer)
      throws ConfigServiceRuntimeException {
        m_attrDescription = attrDescription;
        m_configServer = configServer;

        int count = dsList.getCount();
        for (int i = 0; i < count; i++) {
            Object value = dsList.getItem(i);
            // Each DS item goes through add so it is validated and converted by
            // Util.validateAttributeValue. Nested collections and references become owned children
            // here. m_attrDescription and m_configServer must be set first because add uses both.
            add(i, value);
        }
    }

    /**
     * Returns a DS attribute list object that corresponds with the
     * contents of this object.
     *
     * @param dsList An empty DS attribute list object that
     *               the contents of this object will be copied into.
     * @throws ConfigAttributeException
     */
    public void toDSAttributeList(com.bradetec.mf.common.config.IAttributeList dsList) 
      throws ConfigAttributeException {
        // _get keeps references as ConfigReference so they are written as references, not resolved
        // beans.
        for (int i = 0; i < size() ; i++) {
            addDSListItem(_get(i), dsList);
        }
    }

    /** 
     * helper function to add a collection item
     */
    private void addDSListItem(Object attribute, com.bradetec.mf.common.config.IAttributeList dsList)
       throws ConfigAttributeException {
        try {
            //we use instanceof here to check for types. 
            if(attribute instanceof IAttributeMap) {
                ((AttributeMapImpl)attribute).toAttributeSet(dsList.addNewAttributeSetItem());
            }else if(attribute instanceof IAttributeList) {
                ((AttributeListImpl)attribute).toDSAttributeList(dsList.addNewAttributeListItem());
            }else if(attribute instanceof String) {
                dsList.addStringItem((String)attribute);
            }else if(attribute instanceof Integer) {
                dsList.addIntegerItem((Integer)attribute);
            }else if(attribute instanceof Long) {
                dsList.addLongItem((Long)attribute);
            }else if(attribute instanceof BigDecimal) {
                dsList.addDecimalItem((BigDecimal)attribute);
            }else if(attribute instanceof Date) {
                dsList.addDateItem((Date)attribute);
            }else if(attribute instanceof Boolean) {
                dsList.addBooleanItem((Boolean)attribute);
            }else if(attribute instanceof ConfigReference) {
                // References are stored by element name only; the resolved element is not written.
                dsList.addReferenceItem(
                    new Reference(((ConfigReference)attribute).getElementName()));
            }else if(attribute instanceof byte[]) {
                // A null or any type not listed adds no DS item, so the DS list can end up shorter
                // than this list.
                dsList.addBytesItem((byte[])attribute);
            }
    
        } catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName().append(String.valueOf(this.size())), //add to the end of the collection 
                "al-add-ds-list-item-failed", //$NON-NLS-1$
                e);
        }
    }
        
    /**
     * {@inheritDoc}
     */
    public Object clone() 
      throws ConfigServiceRuntimeException
    {
        return clone(m_configServer);
    }
    

    /**
     * Clones this object but does not tie the clone to this or any other object/element/prototype.
     * User defined map and list ***data*** within the clone are copied as well
     * (as every map and list added to a list is).
     *
     * {@inheritDoc}
     */
    protected Object clone(ConfigServer configServer)
      throws ConfigServiceRuntimeException
    {
    
        AttributeListImpl copy = (AttributeListImpl)super.clone();

        copy.m_configServer = configServer;    // carry over the remoting engine
        // Without a fresh token the copy would equal the original and hash alike. Registering both
        // in one parent's m_lists set would then collapse them into one entry.
        copy.m_identity = new Object();        // our clone gets its own identity

        // show our clone has no relation to anything else.
        copy.m_owner = null;                // don't know its parent element and can't access our user attributes

    	// Fresh sets are needed because super.clone shares the original's collections. Without
    	// them, ownership changes on the copy would alter the original's bookkeeping.
    	copy.m_lists = new HashSet();                        // our clone doesn't see any of our list children
   		copy.m_maps  = new HashSet();    					 // our clone doesn't see any of our map children
        copy.m_refs  = new IdentityHashMap();                // our clone doesn't see any of our refs

    	// The copy's slots still hold our values; they are dropped without detaching them from
    	// us, and the values are added again.
    	copy.removeRange(0, copy.size());
    	for(int i = 0; i < size(); i++){
    	    // add runs each value through validation and setOwnership on the copy. Child maps and
    	    // lists are copied by the validation and, like the references, entered into the copy's
    	    // new sets, with the copy as parent and a null owner. _get is used so references are
    	    // copied as ConfigReference objects, not resolved elements.
    	    copy.add(_get(i));  // direct references to our user collections (_get...)
    	}

        return copy;
    }

    /**
     * {@inheritDoc}
     */
    public void validateComplete()
      throws ConfigAttributeException {
        // A list with no description skips all checks, its children included.
        if (m_attrDescription != null) {
    
            Iterator iterator = null;

            // call validateComplete on the child maps
            iterator = m_maps.iterator();
            // Children are validated first, so an error inside a nested collection is reported
            // before this list's count check.
            while (iterator.hasNext()) {
                ((IAttributeMap)(iterator.next())).validateComplete();
            }

            // call validateComplete on the child lists
            iterator = m_lists.iterator();
            while (iterator.hasNext()) {
                ((IAttributeList)(iterator.next())).validateComplete();
            }

            // We want to get the attribute by the first matching test
            iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
            // Only the first described member is checked; its minOccurs and maxOccurs bound this
            // list's size. A description with no members is itself an error.
            if (iterator.hasNext()) {
                String attrName = (String)iterator.next();
                IAttributeDescription attrDesc = 
                    m_attrDescription.getAttributeDescription(attrName);
                
                Object tmp;
                tmp = attrDesc.getProperty ("mx.config.minOccurs");
                // Bounds are enforced only when given as Long; other types are ignored.
                if (tmp != null && (tmp instanceof Long)) {
                    // if minOccurs is set and we have less than the min count
                    // of entries, this is an error
                    long min = ((Long)tmp).longValue();
                    if (size() < min) {
                        throw new ConfigAttributeException(getAttributeName(),
                          "al-validate-complete-min-entries",
                          new Object[] {new Integer(size()), new Long(min)});
                    }                
                }
    
                tmp = attrDesc.getProperty("mx.config.maxOccurs");
                if (tmp != null && (tmp instanceof Long)) {
                    // if maxOccurring is set and we have more than _and_ the
                    // size is not set to unbounded, then this is an error
                    long max = ((Long)tmp).longValue();
                    // The unbounded marker turns off the maximum check. For example, with
                    // maxOccurs 3 and 4 entries an error is raised unless 3 is the unbounded
                    // value.
                    if (!tmp.equals(IAttributeDescription.LENGTH_UNBOUNDED) 
                      && size() > max) {
                        throw new ConfigAttributeException(getAttributeName(),
                          "al-validate-complete-max-entries",
                          new Object[] {new Integer(size()), new Long(max)});
                    }
                }
            } else {
                throw new ConfigAttributeException(getAttributeName(),
                  "al-validate-complete-invalid-config-type");
            }
        }       
    }

    /**
     * Adds the specified object to the list.
     * If specified attribute has not yet been described or
     * has invalid value an ConfigAttributeException will be thrown.
     *
     * @param attribute Attribute value.
     *
     * @throws ConfigAttributeException
     * 
     * @see com.bradetec.mx.config.IAttributeList#addAttribute(java.lang.Object)
     */
    public void addAttribute(Object attribute)
      throws ConfigAttributeException {
        try {
            add(attribute);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Adds the specified object to the list at a specific index.
     * If specified attribute has not yet been described or
     * has invalid value an ConfigAttributeException will be thrown.
     *
     * @param index Index of list item.
     * @param attribute Attribute value.
     *
     * @throws ConfigAttributeException
     *
     * @see com.bradetec.mx.config.IAttributeList#addAttribute(int, java.lang.Object)
     */
    public void addAttribute(int index, Object attribute)
      throws ConfigAttributeException {
        try {
            add(index, attribute);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
       
    /**
     * Changes the value of a list item.
     *
     * <p><b>Notes:</b>
     * <ul>
     * <li>The replace index must be a valid list item index.</li>
     * <li>If specified attribute has not yet been described or
     * has invalid value an ConfigAttributeException will be thrown.</li>
     * </ul>
     * </p>
     *
     * @param index Index of list item.
     * @param attribute Attribute value
     *
     * @throws ConfigAttributeException
     * 
     * @see com.bradetec.mx.config.IAttributeList#setAttribute(int, java.lang.Object)
     */
    public void setAttribute(int index, Object attribute)
      throws ConfigAttributeException {
        try {
            set(index, attribute);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
       
    /**
     * Changes the value of the list item identified by the path.
     *
     * <p><b>Notes:</b>
     * <ul>
     * <li>The first component of the path must be an index into this list.</li>
     * <li>All but the last component in the path must be maps or lists.</li>
     * <li>If specified attribute has not yet been described or
     * has invalid value an ConfigAttributeException will be thrown.</li>
     * </ul>
     * </p>
     *
     * @param path Path relative to this list.
     * @param attribute Attribute value
     *
     * @throws ConfigAttributeException
     *
     * @see com.bradetec.mx.config.IAttributeList#setAttribute(com.bradetec.mx.config.IConfigPath, java.lang.Object)
     */
    public void setAttribute(IConfigPath path, Object attribute)
      throws ConfigAttributeException{
        try {
            switch(path.size()){
                // An empty path sets nothing and raises no error.
                case 0:
                    //the path has no components
                    break;
                case 1:
                    //the path has exactly one component
                    int index;
                    try {
                        index = Integer.parseInt(path.getFirstComponent());
                    }catch (NumberFormatException e) {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-set-attr-cp-invalid-index",  //$NON-NLS-1$
                            new Object[] {
                                path.getFirstComponent(),
                                getAttributeName()
                            });
                    }
                    setAttribute(index, attribute);
                    break;
                default:
                    //the path has more than one component
                    try {
                        index = Integer.parseInt(path.getFirstComponent());
                    }catch (NumberFormatException e) {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-set-attr-cp-invalid-index",  //$NON-NLS-1$
                            new Object[] {
                                path.getFirstComponent(),
                                getAttributeName()
                            });
                    }
                    // An out-of-range index makes get throw a ConfigServiceRuntimeException. The
                    // outer catch reports it as al-set-attr-cp-failed.
                    Object tmp = getAttribute(index);
                    if (tmp != null) {
                        // The rest of the path is passed to the nested map or list. A scalar at a
                        // non-final step is an error.
                        if (tmp instanceof IAttributeMap) {
                            ((AttributeMapImpl)tmp).setAttribute(path.subPath(1), attribute);
                        }else if (tmp instanceof IAttributeList) {
                            ((AttributeListImpl)tmp).setAttribute(path.subPath(1), attribute);
                        }else {
                            throw new ConfigAttributeException(
                                getAttributeName().append(path),
                                "al-set-attr-cp-path-cmpnt-not-collection",  //$NON-NLS-1$
                                new Object[] {
                                    getAttributeName().append(path.getFirstComponent())
                                });
                        }
                    }else {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-set-attr-cp-path-cmpnt-does-not-exist",  //$NON-NLS-1$
                            new Object[] {
                                getAttributeName().append(path.getFirstComponent())
                            });
                    }
            }
        }catch (ConfigAttributeException e) {
            throw e;
        }catch (Exception e) {
            //not validating anymore so there shouldn't be any other 
            //exceptions, but just in case.
            throw new ConfigAttributeException(
                getAttributeName().append(path),
                "al-set-attr-cp-failed",  //$NON-NLS-1$
                new Object[] {
                    getAttributeName().append(path.getFirstComponent())
                },
                e);
        }
    }
    
    /**
     * Returns the attribute at the specified index. This method is
     * an alias for IAttributeList.get().
     * 
     * @param index Index of list item to return.
     * @return The attribute at the index.
     * 
     * @see com.bradetec.mx.config.IAttributeList#getAttribute(int)
     */
    public Object getAttribute(int index) {
        return get(index);
    }
 
    /**
     * Returns the attribute meta data at the specified index.
     * 
     * @param index Index of list item to return.
     * @return The valid metadata at the index. Resolves and defaults are not included.
     * 
     * @see com.bradetec.mx.config.IAttributeList#getAttributeMetaData(int)
     */
    public IAttributeMetaData getAttributeMetaData(int index) {
        // The result depends only on this list's parent, not on the index.
        if (m_parent instanceof IConfigPrototype) {
            return AttributeMetaData.s_isFromPrototype;
        }else {
            return AttributeMetaData.s_isFromConfigBean;
        }
    }
   
    /**
     * Retrieves the specified attribute.
     *
     * <p><b>Note:</b> All but the last component in the 
     * path list must be maps or lists.</p>
     *
     * @param path List of components to traverse to get the attribute.  Path
     *             is relative to this attribute's collection object.
     *             The first component in the path must be an index.
     * @return The attribute at the specified path or null if the
     *         path includes non-existent collections, a component
     *         of the path is not a valid index in the 
     *         appropriate collection object or if any of the path components
     *         do not correspond with a valid collection.
     *
     * @see com.bradetec.mx.config.IAttributeList#getAttribute(com.bradetec.mx.config.IConfigPath)
     */
    public Object getAttribute(IConfigPath path){
        switch(path.size()){
            case 0:
                //the path has no components
                return null;
            case 1:
                //the path has exactly one component
                int index;
                try {
                    // A non-numeric first component yields null. An out-of-range index is not
                    // caught here; get reports it as a ConfigServiceRuntimeException.
                    index = Integer.parseInt(path.getFirstComponent());
                }catch (NumberFormatException e) {
                    return null;    // the path is not valid
                }
                return getAttribute(index);
            default:
                //the path has more than one component
                try {
                    index = Integer.parseInt(path.getFirstComponent());
                }catch (NumberFormatException e) {
                    return null;    // the path is not valid
                }
                // Reads through get, so a reference at a non-final step resolves to an element.
                // That element is neither map nor list, so the result is null.
                Object tmp = getAttribute(index);
                if (tmp != null) {
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp).getAttribute(path.subPath(1));
                    }else if (tmp instanceof IAttributeList) {
                        return ((AttributeListImpl)tmp).getAttribute(path.subPath(1));
                    }
                }
                return null;
        }
    }
    
    /**
     * Recursively retrieves the attribute metadata of the attribute at the specified path.
     *
     * @param path List of components to traverse to get the attribute.  Path
     *             is relative to this attribute list's collection object.
     *
     * @return The valid metadata at the specified path, or null if the path
     *         cannot be resolved. Resolves and defaults are not included.
     *
     * @see com.bradetec.mx.config.IMxObject#getAttributeMetaData(com.bradetec.mx.config.IConfigPath)
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath path){
        switch(path.size()){
            case 0:
                //the path has no components
                return null;
            case 1:
                //the path has exactly one component
                int index;
                try {
                    // With one component, the first and last are the same index.
                    index = Integer.parseInt(path.getLastComponent());
                }catch (NumberFormatException e) {
                    return null;
                }
                return getAttributeMetaData(index);
            default:
                //the path has more than one component
                Object tmp = getAttribute(path.subPath(0, path.size() - 1));
                if (tmp != null) {
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp).getAttributeMetaData(path.getLastComponent());
                    }else if (tmp instanceof IAttributeList) {
                        try {
                            index = Integer.parseInt(path.getLastComponent());
                        }catch (NumberFormatException e) {
                            return null;
                        }
                        return ((AttributeListImpl)tmp).getAttributeMetaData(index);
                    }
                }
                return null;
        }
    }

    /**
     * Removes the object at the specified index from the list. This method is
     * an alias for IAttributeList.remove(index).
     * 
     * @param index Index of list item to remove.
     * @return The value that was removed.
     * 
     * @throws ConfigAttributeException if the item could not be removed for any reason
     * 
     * @see com.bradetec.mx.config.IAttributeList#removeAttribute(int)
     */
    public Object removeAttribute(int index) throws ConfigAttributeException{    
        try {
            return remove(index);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
   
    /**
     * Removes the specified attribute.
     *
     * @param path Relative path.
     *
     * @return The value that was removed.
     * 
     * @throws ConfigAttributeException if the item could not be removed for any reason
     *
     * @see com.bradetec.mx.config.IAttributeList#removeAttribute(com.bradetec.mx.config.IConfigPath)
     */
    public Object removeAttribute(IConfigPath path) throws ConfigAttributeException{
        try {
            switch(path.size()){
                case 0:
                    //the path has no components
                    return null;
                case 1:
                    //the path has exactly one component
                    int index;
                    try {
                        index = Integer.parseInt(path.getFirstComponent());
                    }catch (NumberFormatException e) {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-remove-attr-cp-invalid-index",  //$NON-NLS-1$
                            new Object[] {
                                path.getFirstComponent(),
                                getAttributeName()
                            });
                    }
                    return removeAttribute(index);
                default:
                    //the path has more than one component
                    try {
                        index = Integer.parseInt(path.getFirstComponent());
                    }catch (NumberFormatException e) {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-remove-attr-cp-invalid-index",  //$NON-NLS-1$
                            new Object[] {
                                path.getFirstComponent(),
                                getAttributeName()
                            });
                    }
                    // get resolves references, so a reference at a non-final step is neither map
                    // nor list. In that case nothing is removed and null is returned.
                    Object tmp = get(index);
                    if (tmp == null) {
                        throw new ConfigAttributeException(
                            getAttributeName().append(path),
                            "al-remove-attr-cp-path-cmpnt-does-not-exist",  //$NON-NLS-1$
                            new Object[] {
                                getAttributeName().append(path.getFirstComponent())
                            });
                    }
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp).removeAttribute(path.subPath(1));
                    }else if (tmp instanceof IAttributeList) {
                        return ((AttributeListImpl)tmp).removeAttribute(path.subPath(1));
                    }
            }
        }catch (ConfigAttributeException e) {
            throw e;
        }catch (Exception e) {
            //not validating anymore so there shouldn't be any other 
            //exceptions, but just in case.
            throw new ConfigAttributeException(
                getAttributeName().append(path),
                "al-remove-attr-cp-failed",  //$NON-NLS-1$
                new Object[] {
                    getAttributeName().append(path.getFirstComponent())
                },
                e);
        }
        // Reached only when the path runs into a non-collection value; nothing was removed.
        return null;
    }
    
    /**
     * Removes the first occurrence of the specified attribute from the list. This method is
     * an alias for IAttributeList.remove(object).
     * 
     * @param attribute The value that should be removed.
     * 
     * @throws ConfigAttributeException if the item could not be removed for any reason
     * 
     * @see com.bradetec.mx.config.IAttributeList#removeAttribute(java.lang.Object)
     */
    public boolean removeAttribute(Object attribute) throws ConfigAttributeException{
        try {
            return remove(attribute);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
       
    /**
     * Adds all objects in the list to the list. This method is
     * an alias for IAttributeList.addAll(collection).
     *  
     * @param attributes An attribute list.
     *
     * @throws ConfigAttributeException
     * 
     * @see com.bradetec.mx.config.IAttributeList#addAttributes(com.bradetec.mf.common.config.IAttributeList)
     */
    public void addAttributes(IAttributeList attributes) throws ConfigAttributeException{
        try {
            addAll(attributes);
        }catch (ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
        
    }
       
    /**
     * Adds all objects in the list to the list at a specific index. This method is
     * an alias for IAttributeList.addAll(index, collection).
     *  
     * @param attributes An attribute list.
     * @param index The position in this list at which to insert the first element from the
     *              specified collection.
     *
     * @throws ConfigAttributeException
     * 
     * @see com.bradetec.mx.config.IAttributeList#addAttributes(int, com.bradetec.mf.common.config.IAttributeList)
     */
    public void addAttributes(int index, IAttributeList attributes) throws ConfigAttributeException{
        try {
            addAll(index, attributes);
        }catch(ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
       
    /**
     * Removes the specified attributes from the list. This method is
     * an alias for IAttributeList.removeAll(collection).
     * 
     * @param attributes The values that should be removed.
     * @return always true.
     * 
     * @throws ConfigAttributeException if the items could not be removed for any reason
     * 
     * @see com.bradetec.mx.config.IAttributeList#removeAttributes(com.bradetec.mf.common.config.IAttributeList)
     */
    public boolean removeAttributes(IAttributeList attributes) throws ConfigAttributeException{
        try {
            return removeAll(attributes);
        }catch(ConfigServiceRuntimeException e) {
            //we KNOW the encapsulated exception is a ConfigAttributeException
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     * Returns the attribute description associated with this object.
     *
     * @return The AttributeDescription describing the contents of this object.
     * 
     * @see com.bradetec.mx.config.IAttributeList#getAttributeDescription()
     */
    public IAttributeDescription getAttributeDescription(){
        return m_attrDescription;
    }

    /**
     * Creates an attribute map for the named member of this list's description,
     * or an undescribed map if this list has no description.
     *
     * {@inheritDoc}
     */
    public IAttributeMap createAttributeMap(String name)
      throws ConfigAttributeException {
        try {
            if(m_attrDescription != null){
                if(name == null){
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-am-is-null",  //$NON-NLS-1$
                        new Object[] {name});
                }
                IAttributeDescription attrDesc = 
                    m_attrDescription.getAttributeDescription(name);
                if(attrDesc == null){
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-am-not-defined",  //$NON-NLS-1$
                        new Object[] {name});
                }
                // With a description, the name must be a described member of map type. Without
                // one, an undescribed map on the same server is returned. In both cases the new
                // map is not added to this list; the caller must add it.
                if(attrDesc.getType() != IAttributeMap.class){
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-am-not-map",  //$NON-NLS-1$
                        new Object[] {name});
                }
                // now create the attribute map 
                return new AttributeMapImpl(attrDesc);
            } else {
                // create a attribute map without attribute description.
                return new AttributeMapImpl(m_configServer);
            }
        }catch (ConfigAttributeException e) {
            throw e;
        }catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName(),
                "al-create-am-failed",  //$NON-NLS-1$
                new Object[] {name},
                e);
        }
    }

    /**
     * Creates an attribute list for the named member of this list's description,
     * or an undescribed list if this list has no description.
     *
     * {@inheritDoc}
     */
    public IAttributeList createAttributeList(String name)
       throws ConfigAttributeException {
        try {
            if (m_attrDescription != null) 
            {
                if (name == null) 
                {
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-al-is-null",  //$NON-NLS-1$
                        new Object[] {name});
                }
                IAttributeDescription attrDesc = 
                    m_attrDescription.getAttributeDescription(name);

                if(attrDesc == null){
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-al-not-defined",  //$NON-NLS-1$
                        new Object[] {name});
                }

                // Same rules as createAttributeMap, but the member must be of list type.
                if(attrDesc.getType() != IAttributeList.class) {
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "al-create-al-not-list",  //$NON-NLS-1$
                        new Object[] {name});
                }

                return new AttributeListImpl(attrDesc);
            } else 
            {
                // create a attribute list without attribute description.
                return new AttributeListImpl(m_configServer);
            }
        }catch(ConfigAttributeException e) {
            throw e;
        }catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName(),
                "al-create-al-failed",  //$NON-NLS-1$
                new Object[] {name},
                e);
        }
    }

    // public methods for superclass

    /**
     * Inserts the specified object at the specified position in this 
     * list. Shifts the object currently at that position (if any) and 
     * any subsequent objects to the right (adds one to their indices).
     *  
     * If specified value has not yet been described or
     * has invalid value an ConfigServiceRuntimeException
     * encapsulating a ConfigAttributeException will be thrown.
     *
     * The index must be valid.
     * 
     * @param index Index at where the specified element is inserted.
     * @param element Element to be inserted.
     * 
     * @throws ConfigServiceRuntimeException if the specified value has not yet been described or has 
     *                 invalid value.
     * 
     * @see List#add(int, Object)
     */
    public final void add(int index, Object element)
      throws ConfigServiceRuntimeException {

        try {
            element = configOwnershipElement(element, index);

            // Validation and ownership run before the insert. A value that fails validation never
            // reaches the list, so the list is unchanged on that failure.
            super.add(index, element);

            if (m_owner != null) {
                // if there's an owner, set it's status to modified
                ((ConfigElementImpl)m_owner).setModified();
            }               
        }catch(ConfigAttributeException e) {
            // List methods cannot throw checked exceptions, so the ConfigAttributeException
            // travels inside a ConfigServiceRuntimeException. The
            // addAttribute/setAttribute/removeAttribute wrappers unwrap it again.
            throw new ConfigServiceRuntimeException(e);
        }catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append(String.valueOf(index)),
                    "al-add-failed",  //$NON-NLS-1$
                    e));
        }

    }
    
   /**
     * Appends the specified value to the end of this list.
     *
     * If specified value has not yet been described or
     * has invalid value an ConfigServiceRuntimeException
     * encapsulating a ConfigAttributeException will be thrown.
     * 
     * @param element Element to be appended to this list.
     * @return true if list changed.
     * 
     * @throws ConfigServiceRuntimeException if the specified value has not
     *                                       yet been described. 
     * 
     * @see List#add(Object)
     */
    public boolean add(Object element) throws ConfigServiceRuntimeException{
        // All additions, including addAll and the DS constructor, go through the final add(int,
        // Object). Every stored value is therefore validated and has its ownership set up.
        add(size(), element);        
        return true;
    }

    /**
     * Inserts all of the elements in the specified Collection into 
     * this list, starting at the specified position. Shifts the 
     * object currently at that position (if any) and any subsequent 
     * objects to the right (increases their indices). The new values 
     * will appear in the list in the order that they are returned by the
     * specified Collection's iterator.
     *
     * @param index Index at where the first element from the
     *                   specified collection is inserted.
     * @param collection Elements to be inserted into this list.
     * @return true if this list changed as a result of the call.
     * 
     * @throws ConfigServiceRuntimeException if the specified value has not
     *                                       yet been described. 
     */
    public boolean addAll(int index, Collection collection)
       throws ConfigServiceRuntimeException {

        // Items are added one by one; a failure part way leaves the earlier items inserted.
        Iterator values = collection.iterator();        
        while(values.hasNext()){
            // index is advanced for each item so items keep the iterator's order. For example,
            // inserting [a, b] at 1 into [x, y] gives [x, a, b, y].
            add(index++, values.next());
        }    

        return true;
    }
    
    /**
     * Appends all of the elements in the specified Collection to the end of this list,
     * in the order that they are returned by the specified Collection's Iterator.
     * <p>If specified value has not yet been described or
     * has invalid value an ConfigServiceRuntimeException
     * encapsulating a ConfigAttributeException will be thrown.</p>
     * 
     * @param collection Elements to be added to this list.
     * @return true if list changed.
     * 
     * @throws ConfigServiceRuntimeException if the specified value has not
     *                                       yet been described.
     * 
     * @see List#addAll(Collection)
     */
    public boolean addAll(Collection collection)
       throws ConfigServiceRuntimeException {
        Iterator values = collection.iterator();        
        while(values.hasNext()){
            add(values.next());
        }
        return true;
    }
 
    /**
     * Removes all of the elements from this IAttributeList.
     * @see List#clear()
     */
    public void clear(){
        // Items are removed one at a time from the front so each one gets removeOwnership and
        // marks the owner modified. A bulk super.clear would leave children still pointing at this
        // list.
        while(true){
            if(isEmpty()){
                break;
            }
            remove(0);
        }
    }
        
    /**
     * This is a non-dsm'd version of the matching get function.
     * This is used internally so the users of this object cannot
     * access the objects we don't want them to access.
     *
     * @param path Path identifying the attribute.
     *
     * @return The object at the path.
     */
    public Object _get(IConfigPath path){
        switch(path.size()){
            case 0:
                //the path has no components
                return null;
            case 1:
                //the path has exactly one component
                int index;
                try {
                    index = Integer.parseInt(path.getFirstComponent());
                }catch (NumberFormatException e) {
                    return null;    // the path is not valid
                }
                return _get(index);
            default:
                //the path has more than one component
                try {
                    index = Integer.parseInt(path.getFirstComponent());
                }catch (NumberFormatException e) {
                    return null;    // the path is not valid
                }
                Object tmp = _get(index);
                if (tmp != null) {
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp)._get(path.subPath(1));
                    }else if (tmp instanceof IAttributeList) {
                        return ((AttributeListImpl)tmp)._get(path.subPath(1));
                    }
                }
                return null;
        }
    }
    
    /**
     * This is a non-dsm'd version of the get function.
     * This is used internally so the users of this object cannot
     * access the objects we don't want them to access.
     *
     * @param index Index to retrieve.
     *
     * @return The object at the given index.
     *
     * @throws IndexOutOfBoundsException
     */
    public Object _get(int index){
        // Returns the stored value as is. ConfigReference entries stay unresolved, which is why
        // the DS conversion, clone and toString use this rather than get.
        return super.get(index);
    }
    
    /**
     * Returns the element at the specified position in this list.
     *@param index The position in this list of the element to return.
     *@return The element at index.
     *@see List#get(int)
     */
    public Object get(int index) {
        try {

            Object obj = super.get(index);

            // Stored references are resolved to their element on read. If access is denied, an
            // identity-only bean stands in. Any other resolution failure yields null instead of an
            // exception.
            if (obj instanceof ConfigReference) {

                try {
                    obj = ((ConfigReference)obj).getConfigElement();
                } catch (ConfigServiceException e) {
                    if (e.getLinkedException() instanceof ManagementPermissionDeniedException) {
                        obj = 
                            IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(
                                m_configServer, 
                                (ConfigReference)obj);
                    } else {
                        // An unresolvable reference reads as null, so a null from get does not
                        // prove the slot holds null.
                        obj = null;
                    }
                }
            }

            return obj;

        }catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append(String.valueOf(index)),
                    "al-get-failed",  //$NON-NLS-1$
                    e));
        }
    }

    /**
     * Returns an iterator over the elements in this
     * list in proper sequence. If a referenced element cannot be
     * resolved, an ConfigServiceRuntimeException encapsulating a
     * ConfigAttributeException will be thrown.
     *
     * @return An iterator over the elements in this list.
     * 
     * @throws ConfigServiceRuntimeException if an element cannot be retrieved.
     * 
     * @see List#iterator()
     */     
    public Iterator iterator() {

        final Iterator iterator = super.iterator();

        return new Iterator() {

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Object next() {
                try {

                    Object obj = iterator.next();

                    // Same resolution rules as get(int), so iteration and indexed reads agree on
                    // what each slot holds.
                    if (obj instanceof ConfigReference) {

                        try {
                            obj = ((ConfigReference)obj).getConfigElement();
                        } catch (ConfigServiceException e) {
                            if (e.getLinkedException() instanceof ManagementPermissionDeniedException) {
                                obj = 
                                    IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(
                                        m_configServer, 
                                        (ConfigReference)obj);
                            } else {
                                obj = null;
                            }
                        }
                    }

                    return obj;
                }catch (Exception e) {
                    throw new ConfigServiceRuntimeException(
                        new ConfigAttributeException(
                            getAttributeName(),
                            "al-get-failed",  //$NON-NLS-1$
                            e));
                }
            }

            public void remove() {
                // Removal through the iterator goes straight to the backing list. It does none of
                // the ownership or modified-status steps that remove(int) performs.
                iterator.remove();
            }
        };
    }
    
    /**
     * Returns the index in this list of the first occurrence of the specified element, 
     * or -1 if this list does not contain this element. More formally, returns the 
     * lowest index i such that (o==null ? get(i)==null : o.equals(get(i))), 
     * or -1 if there is no such index.
     * 
     * @param elem The value to search for
     * @return The zero based index, or -1 if not found
     */
    public int indexOf(Object elem) {
        if (elem == null) {
            // Ensure that o == null returns the index of the first null in
            // the list, otherwise Object.equals(null) would throw a
            // NullPointerException
            for (int i = 0; i < size(); i++) {
                if (get(i) == null) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < size(); i++) {
                // Comparison is against resolved values from get, so searching for a config
                // element finds the slot holding its reference. Each probe may resolve a
                // reference.
                Object item = get(i);
                if (item != null && item.equals(elem)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index in this list of the last occurrence of the specified element,
     * or -1 if the list does not contain this element. More formally, returns the highest index i
     * such that (o==null ? get(i)==null : o.equals(get(i))), or -1 if there is no such index.
     *  
     * @param elem The value to search for
     * @return The zero based index, or -1 if not found.
     */
    public int lastIndexOf(Object elem) {
        // Ensure that o == null returns the index of the last null in
        // the list, otherwise Object.equals(null) would throw a
        // NullPointerException
        if (elem == null) {
            for (int i = size() - 1; i >= 0; i--) {
                if (get(i) == null) {
                    return i;
                }
            }
        } else {
            for (int i = size() - 1; i >= 0; i--) {
                // As in indexOf, an unresolvable reference reads as null and matches nothing.
                Object item = get(i);
                if (item != null && item.equals(elem)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the element at the specified position in this list. 
     * Shifts any subsequent elements to the left and subtracts one 
     * from their indices. The element that was removed from the list 
     * is returned.
     *
     * @param index The element at this index will be removed.
     * @return Returns the element that was removed from the list.
     * 
     * @throws ConfigServiceRuntimeException if an exception occurs setting up
     *                 the node that is being removed.
     * 
     * @see List#remove(int)
     */
    public Object remove(int index)
      throws ConfigServiceRuntimeException {

        try {
            
            // The stored value is detached and the owner marked modified before a reference is
            // resolved for the return value. A resolution failure after this point therefore still
            // leaves the item removed.
            Object obj = super.remove(index);
            
            mOwnerSetModified( obj );
            
            // A removed reference is returned as its config element, matching what get would have
            // returned.
            if (obj instanceof ConfigReference) 
                obj = ((ConfigReference)obj).getConfigElement();
            
            return obj;
        }catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append(String.valueOf(index)),
                    "al-remove-failed",  //$NON-NLS-1$
                    e));
        }
    }

    /**
     * Removes a single instance of the specified element from this list, if it is present 
     * (optional operation). More formally, removes an element e such that (o==null ? e==null : o.equals(e)), 
     * if the list contains one or more such elements. Returns true if the list contained the specified 
     * element (or equivalently, if the list changed as a result of the call). 
     * 
     * @param obj The value to be removed.
     * @return true if found and removed, false if not found
     */
    public boolean remove(Object obj) {
        // Matching uses resolved values, so passing a config element removes the slot holding its
        // reference.
        int index = indexOf(obj);
        if (index < 0) {
            return false;
        }
        remove(index);
        return true;
    }
    
    /**
     * Removes the first occurrence of each element of the specified
     * collection from this list.
     * 
     * @param c The values to be removed.
     * @return always true.
     * 
     * @see List#removeAll(Collection)
     */
    public boolean removeAll(Collection c) {
        Iterator objs = c.iterator();
        while (objs.hasNext()) {
            // Only the first match of each given value is removed. The result is true whether or
            // not anything changed.
            remove(objs.next());
        }
        return true;
    }
    
    /**
     * Retains only the elements in this list that are contained in the specified collection (optional operation)
     * 
     * UNSUPPORTED FUNCTION
     * 
     * @param c The elements to be retained.
     * @return never returns.
     * 
     * @throws UnsupportedOperationException
     *   
     * @see List#retainAll(java.util.Collection)
    */
    public boolean retainAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Replaces the element at the specified position in this list with 
     * the specified object.
     *
     * <p><b>Notes:</b> If specified attribute has not yet been described
     * an ConfigServiceRuntimeException encapsulating a ConfigAttributeException 
     * will be thrown.
     * </p>
     *
     *@param index The position of the object to be replaced.
     *@param element The replacement.
     *@return The original occupant of the specified position.
     * 
     * @throws ConfigServiceRuntimeException if the specified value
     *                                       has not yet been described
     * 
     * @see List#set(int, Object)
     */
    public Object set(int index, Object element)
      throws ConfigServiceRuntimeException {

        try {
            // The new value is validated and owned before it replaces the old one, so a rejected
            // value leaves the slot untouched.
            element = configOwnershipElement(element, index);
        
            Object obj = super.set(index, element);
            
            // Only the replaced value is detached. It is returned as stored, so a replaced
            // reference comes back as a ConfigReference, unlike remove(int).
            mOwnerSetModified( obj );
            
            return obj;
        } catch (ConfigAttributeException e) {
            throw new ConfigServiceRuntimeException(e);
        } catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                    new ConfigAttributeException(
                        getAttributeName().append(String.valueOf(index)),
                        "al-set-failed",  //$NON-NLS-1$
                        e));
        }
    }
    
 
    /**
     * Detaches a value that has left the list and, if there is an owner, marks it modified.
     */
    private void mOwnerSetModified( Object obj ) throws ConfigServiceException
    {
        // detach the old value; if there's an owner, set it's status to modified
        removeOwnership(obj);    
        if (m_owner != null) 
            ((ConfigElementImpl)m_owner).setModified();
    }
        
    /**
     * Validates a value against this list's description, using the target index in the error path.
     * It then makes this list its parent and owner holder. It returns the value to store, which
     * may differ from the one passed in.
     */
    private Object configOwnershipElement(Object element, int index) throws ConfigServiceException
    {
        // validate the object before it is added
        element = Util.validateAttributeValue(
            getAttributeName().append(String.valueOf(index)),
            element,
            m_configServer,
            m_attrDescription);  
        
        setOwnership(element);
        
        return element;
        
    }
    
    public Object[] toArray(){
        Object[] result = new Object[size()];
        populateObjectArray(result);
        return result;
    }
	                                           
	@SuppressWarnings("unchecked") 
    public Object[] toArray(Object[] a) {
	    // A too-small array is replaced by a new one of the same component type and exact size.
	    if (a.length < size())
	        a = (Object[])Array.newInstance(a.getClass().getComponentType(), size());
	    
	    populateObjectArray(a);
	    
	    // Following the List contract, the slot after the last element is set to null. For
	    // example, with a length-5 array and 3 items, a[3] becomes null.
	    if (a.length > size())
	        a[size()] = null;

        return a;
    }

    /**
     * A helper function to populate an object array.
     * 
     * @param a Array of objects to populate
     */
    @SuppressWarnings("unchecked") 
    private void populateObjectArray(Object[] a) {
        for (int i = 0; i < size(); i++) {
            // Elements are filled through get, so references appear as resolved elements or null.
            a[i] = get(i);
        }
    }

    /**
     * Compares this attribute list object with the specified object for
     * equality. If the specified object is also an instance of this
     * class, then it is considered equal if they are the same object.
     * 
     * @param obj the object to compare with (must be an AttributeList
     *            object for the comparison to succeed)
     *            
     * @return true if this is equal to the specified object
     * 
     * @see Object#equals(Object)
     * @see Object#hashCode()
     * @see AttributeMapImpl#hashCode()
     */
    public boolean equals(Object obj) {
        if (obj == null|| !obj.getClass().equals(getClass())) {
            return false;
        } else {
            // Equality is by identity token, not by contents. Two lists holding the same values
            // are unequal unless one shares the other's m_identity, which only happens through
            // clone's super.clone before the token is replaced. HashSet membership in a parent's
            // m_lists, and indexOf(this) in getAttributeName, both rely on this.
            return m_identity == ((AttributeListImpl) obj).m_identity;
        }
    }
    
    /**
     * Returns a hash code value for this attribute list. The hash
     * code value is based on the object's unique identity.
     * 
     * @return a hash code value for this attribute list
     * 
     * @see Object#hashCode()
     * @see AttributeMapImpl#equals(Object)
     */
    public int hashCode() {
        return m_identity.hashCode();
    }
    /**
     * Collects all sub config bean elements into the given set. This 
     * includes any config bean elements referenced in any of the 
     * reference attributes and any elements referenced in 
     * collections (lists and maps).
     * 
     * First adds the local config elements of the direct references
     * to the set (recursing into each newly added element). After that
     * it recursively calls getSubElements on the childElements (lists and maps).
     * 
     * @param subElements The set to which the elements are added.
     * 
     * @throws ConfigServiceException
     */
    protected void getSubElements( Set subElements ) 
      throws ConfigServiceException
    {
        // must be ConfigBeanImpl or PrototypeImpl type objects in set

        Iterator refs = m_refs.keySet().iterator();
        while (refs.hasNext()) 
        {
            ConfigReference ref = (ConfigReference)(refs.next());
            IConfigElement element = ref.getLocalConfigElement();

            // Checking the set before recursing stops endless recursion when elements reference
            // each other. It also skips elements already collected or not available locally.
            if ((element == null) || (subElements.contains(element))) {
                continue;
            }

            // The element is added before its own sub elements are walked. A cycle that comes back
            // to it then sees it in the set.
            subElements.add( element );  

            // add this elements sub elements to the set
            ((ConfigElementImpl)(element)).getSubElements( subElements );
        }

        Iterator maps = m_maps.iterator();
        while (maps.hasNext()) 
        {
            AttributeMapImpl map = (AttributeMapImpl)(maps.next());
            map.getSubElements( subElements );
        }

        Iterator lists = m_lists.iterator();
        while (lists.hasNext()) 
        {
            AttributeListImpl list = (AttributeListImpl)(lists.next());
            list.getSubElements( subElements );
        }
    }    

    //parent/attribute name
    public Object getParent(){    
        return m_parent;
    }

    protected void setParent(String attributeName, Object parent)
      throws ConfigServiceException {
        if (parent == null 
          || parent instanceof AttributeMapImpl 
          || parent instanceof AttributeListImpl){
            // A list made its own parent has its parent cleared, and its attribute name is left as
            // it was.
            if (parent == this){
                m_parent = null;
            } else {
                m_parent = parent;
                m_attributeName = attributeName;
            }
        } else {
            // Only maps, lists or null are accepted as parents.
            throw new ConfigAttributeException(
                getAttributeName().append(attributeName),
                "al-set-parent-failed"
            );
        }
    }
    
    /**
     * Returns the owner of this attribute list.
     * 
     * @return A server valid config element.
     */
    public IConfigElement getOwner(){
        return m_owner;
    }

    /**
     * Sets the owner of this attribute list.
     * 
     * @param configElement A server valid config element.
     */
    protected void setOwner(IConfigElement configElement) 
      throws ConfigServiceException
    {
        // An owner is replaced only when going from null or to null during normal ownership
        // changes.
        if ((m_owner != null) && (configElement != null)) {
            throw new ConfigServiceException("al-set-owner-already-owned", 
                                       new Object[] {
                                           configElement.getName(), 
                                           m_owner.getName()});
        }

        // Ownership spreads to every nested map, list and reference, so a whole subtree moves
        // between config elements in one call.
        Iterator maps = m_maps.iterator();
        while (maps.hasNext()) 
        {
            AttributeMapImpl map = (AttributeMapImpl)(maps.next());
            map.setOwner( configElement );
        }

        Iterator lists = m_lists.iterator();
        while (lists.hasNext()) 
        {
            AttributeListImpl list = (AttributeListImpl)(lists.next());
            list.setOwner( configElement );
        }
        
        Iterator refs = m_refs.keySet().iterator();
        while (refs.hasNext()) 
        {
            ConfigReference ref = (ConfigReference)(refs.next());
            ref.setOwner(configElement);
        }

        // This list's own owner is set only after all children are updated.
        m_owner = configElement;
    }

    private void setOwnership(Object obj)
      throws ConfigServiceException{
        // Children get an empty attribute name because a list locates them by position; see
        // getAttributeName.
        if (obj instanceof AttributeMapImpl) 
        {
            ((AttributeMapImpl)obj).setOwner(m_owner);
            ((AttributeMapImpl)obj).setParent("", this);
            m_maps.add(obj);        
        } else if (obj instanceof AttributeListImpl) 
        {
            ((AttributeListImpl)obj).setOwner(m_owner);
            ((AttributeListImpl)obj).setParent("", this);
            m_lists.add(obj);       
        } else if (obj instanceof ConfigReference) 
        {
            ((ConfigReference)obj).setOwner(m_owner);
            // The identity map keeps two equal references as separate entries, so each is detached
            // on its own when removed.
            m_refs.put(obj, obj);    
        }
    }

    private void removeOwnership(Object obj)
      throws ConfigServiceException {

        if (obj instanceof AttributeMapImpl) 
        {
            ((AttributeMapImpl)obj).setOwner(null);
            ((AttributeMapImpl)obj).setParent("", null);
            // The remove works because equality is by identity token; only this exact child is
            // dropped.
            m_maps.remove(obj);    
                    
        } else if (obj instanceof AttributeListImpl) 
        {
            ((AttributeListImpl)obj).setOwner(null);
            ((AttributeListImpl)obj).setParent("", null);
            m_lists.remove(obj);    

        } else if (obj instanceof ConfigReference) 
        {
            ((ConfigReference)obj).setOwner(null);
            m_refs.remove(obj);
        }
    }
    
    public String toString(){
        return toString(0, false);
    }
    /**
     * Returns a string representation of this attribute list.  This
     * function recursively calls the toString of child AttributeMaps
     * and AttributeLists in order to contain the entire contents.
     * @return A string representation of this object.
     * 
     * @see Object#toString()
     */
    public String toString(int indent, boolean isFromPrototype) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer indentBuf = new StringBuffer();
        for (int i = 0; i < indent; i++){
            // Each nesting level indents four spaces.
            indentBuf.append("    "); //$NON-NLS-1$
        }
        String indentStr = indentBuf.toString();
        for (int i = 0; i < size(); i++) {
            Object attrValue = _get(i);
            String attrSource = null;
            if (isFromPrototype) {
                // The marker shows where the value comes from: ":P" for prototype, ":B" for config
                // bean.
                attrSource = ":P"; //$NON-NLS-1$
            }else {
                attrSource = ":B"; //$NON-NLS-1$
            }
            String className = attrValue.getClass().getName();
            String typeName = className.substring(className.lastIndexOf(".")+1); //$NON-NLS-1$
            if (attrValue instanceof IAttributeMap) {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource +"] =\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                buffer.append(indentStr).append("{\n"); //$NON-NLS-1$
                // Nested collections are printed between braces one level deeper. References print
                // as stored, because _get is used.
                buffer.append(((AttributeMapImpl) attrValue).toString(indent+1, isFromPrototype));
                buffer.append(indentStr).append("}\n"); //$NON-NLS-1$
            }else if(attrValue instanceof IAttributeList){
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource +"] =\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                buffer.append(indentStr).append("{\n"); //$NON-NLS-1$
                buffer.append(((AttributeListImpl) attrValue).toString(indent+1, isFromPrototype));
                buffer.append(indentStr).append("}\n"); //$NON-NLS-1$
            } else {
                // Scalar lines look like "0  [String:B] = text", using the simple class name of
                // the stored value.
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource +"] = " + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    Util.toString(attrValue) + "\n"); //$NON-NLS-1$
            }
        }
        return buffer.toString();
    }
    /**
     * {@inheritDoc}
     */
    public String toXML(){
        StringBuffer buffer = new StringBuffer();
        // the first described name is used as the element name; without a description there
        // is none, and nothing is written
        Iterator descIter = (m_attrDescription == null) ? null : m_attrDescription.getAttributeDescriptionNames().iterator();
        if ((descIter == null) || (!descIter.hasNext())) {
            return null;
        }

        String description = (String)descIter.next();
        // the stored values: a reference is written by its name, also when it can't be resolved
        Iterator iter = super.iterator();
        while (iter.hasNext()) {
            String content = elementToString(description, iter.next());
            if (content != null) {
                buffer.append(content);
            }
        }

        return buffer.toString();
    }

    private String elementToString(String name, Object value){
        String header = "<" + name + ">";  //$NON-NLS-1$//$NON-NLS-2$
        String footer = "</" + name + ">\r\n"; //$NON-NLS-1$//$NON-NLS-2$

        String content = null;
        boolean crContent = false;

        if( value instanceof ConfigBeanImpl ){
          
            // A config bean is written as its name converted by Util.name2Url, not as its
            // contents.
            content = Util.name2Url(((ConfigBeanImpl)value).getName());

        } else if( value instanceof AttributeMapImpl ){
            content = ((AttributeMapImpl)value).toXML();
            // Nested collection content starts on its own line after the opening tag.
            crContent = true;
        } else if( value instanceof AttributeListImpl ){
            content = ((AttributeListImpl)value).toXML();
            crContent = true;
        } else if (!Util.isDefaultValue(name, value, m_attrDescription)) {
            content = Util.toString(value);
        }

        String ret = null;

        // Empty or omitted content yields null, so toXML skips the item. For example, name "item"
        // and value "x" give "<item>x</item>" followed by CRLF.
        if (content != null && content.length() > 0) {
            if (crContent) {
                ret = header + "\r\n" + content + footer; //$NON-NLS-1$
            } else {
                ret = header + content + footer;
            }
        }
        return ret;
    }
    
    /**
     * Returns the attribute name.
     * 
     * @return The attribute name.  Attribute names should use the valid
     *          attribute name character set ([a-z][A-Z]_0-9).
     */
    public IConfigPath getAttributeName(){
        IConfigPath attributeName = null;
        
        if (m_parent != null) {
            if (m_parent instanceof AttributeMapImpl) {
                attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
                // append is used for its effect on the returned path; its result is ignored. For
                // example, a parent path "a" with key "servers" yields "a.servers" in the path's
                // own notation.
                attributeName.append(m_attributeName);
            }else {
                attributeName = ((AttributeListImpl)m_parent).getAttributeName();
                // The position is looked up on each call, not stored. That keeps the path right
                // after inserts and removals shift this list. It relies on identity equals, so a
                // list with equal contents elsewhere in the parent is never matched.
                int index = ((AttributeListImpl)m_parent).indexOf(this);
                attributeName.append(String.valueOf(index));
            }
        }else {
            // With no parent, the path starts empty. Each call to a list with no parent gives a
            // new path object, so callers may append to it.
            attributeName = new ConfigPathImpl();
        }
        
        return attributeName;       
    }
}
