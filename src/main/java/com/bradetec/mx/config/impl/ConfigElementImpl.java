package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation Notes : This element caches attributes and does not immediately
 * store the attributes onto the Directory Server.  Up on storing the element a
 * converting mechanism is performed so the object can be pushed onto the directory
 * using the proper format.
 */
public class ConfigElementImpl extends AttributeMapImpl implements IConfigElement
{
    /**
     * Identity element type name for all ConfigElements.
     */
    protected static final String IDENTITY_ELEMENT_TYPE_STRING      = "ConfigElement";
    /**
     * Identity element release version for all ConfigElements.
     */
    protected static final String IDENTITY_ELEMENT_RELEASE_VERSION_STRING = "1.0";    

    /**
     * Each state value is also its index into STATES_DEBUG, so these constants must stay 0..5 and
     * in the same order as that array.
     */
    protected static final short LOCAL_STATE                 = 0;
    protected static final short NEW_STATE                   = 1;
    protected static final short UNMODIFIED_STATE            = 2;
    protected static final short MODIFIED_STATE              = 3;
    protected static final short REMOVED_STATE               = 4;
    protected static final short DELETED_STATE               = 5;
    
    /**
     * Indexed directly by m_state in setState, so a state outside 0..5 would throw there when
     * DEBUG is on.
     */
    protected static final String[] STATES_DEBUG = { "LOCAL", "NEW", "UNMODIFIED", "MODIFIED", "REMOVED", "DELETED" };

    // the (unique) name for this element 
    protected String          m_name                = null;
    
    // the default type of this element
    protected String          m_type                = null;

    // the version of this element
    protected String          m_version             = null;
    
    // (optional) the blob for this element
    protected InputStream     m_blob                = null;
    
    // the creation timestamp for this element
    protected long            m_creationTime        = -1;

    // the version (modification count) of the directory element last read into this element
    protected long            m_dsVersion           = -1;
    
    // tool related information relating to that last tool to manipulate this
    // config element.
    protected Map             m_metaAttributes      = null;
    
    // indicates whether the meta-data for this element has been changes
    protected boolean         m_metaChanged         = false;
    
    // the config elements prototype (ONLY for PI -Config instances)
    protected IConfigPrototype m_configPrototype    = null;
    
    // the name of the corresponding element within the directory server
    protected String          m_dirElementName      = null;

    // the state of this element
    protected short           m_state               = NEW_STATE;
    
    /*
     * This attribute provides an annotation that can assist users in determining
     * the history or intent of changes to configuration store elements. 
     */
    protected String          m_annotation          = null;


    /**
     * Protected Config Element constructor for creating unboud config Elements.
     * IOW, there are many PI Config instances pointing to the same data source.
     *
     */
    protected ConfigElementImpl( ConfigServer configServer )
    {
        // Leaves name, type, owner and state at their defaults and does not register with the
        // config server.
        super( configServer );
    }
    

    /**
     * Protected Config Element constructor (called only by ElementFactory).
     * The default version and element type names are used.
     *
     * @param an element name to be applied to the config element
     * @throws ConfigServiceException if failure occurs 
     */
    protected ConfigElementImpl( String name, ConfigServer configServer ) throws ConfigServiceException
    { 
        this( name, IDENTITY_ELEMENT_TYPE_STRING, IDENTITY_ELEMENT_RELEASE_VERSION_STRING, configServer );
    }
      

    /**
     * Protected Config Element constructor (called only by ElementFactory).
     *
     * @param an element name to be applied to the Config Element
     * @param a type name to be applied to the Config Element
     * @throws ConfigServiceException if failure occurs.
     */
    protected ConfigElementImpl( String name,
                                 String type,
                                 String version,
                                 ConfigServer configServer ) throws ConfigServiceException
    {
    	super(configServer);
        // If the configServer is null.
        if (configServer == null)
        {
            // Throws before the name is validated or anything is registered.
            throw new ConfigServiceException ("ce-init-cs-is-null");
        }

        // An invalid name throws here, before any field is set or elementCreated is called.
        m_name         = validateName( name );
        m_type         = type;
        m_version      = version;

        m_configServer = configServer;
        // A freshly created element owns its own attributes and is its own instance owner.
        m_owner        = this;
        m_instanceOwner = this;
        
        // Registration comes last, so the config server is only handed an element whose name, type
        // and version are already set.
        m_configServer.elementCreated( this );
    }


    /**
     * Make this config element the prototype instance of the given config element.
     *
     * @param name The name of the new config element
     * @param configElement The config element this instance is associated with.
     * @throws ConfigServiceException if failure occurs.
     */
    protected ConfigElementImpl( String name, ConfigElementImpl configElement, boolean isProto ) throws ConfigServiceException
    {
        // Call the super.
        super( configElement );

        // Type and version come from the given element; only the name is new and validated.
        m_name        = validateName( name );
        m_type        = configElement.m_type;
        m_version     = configElement.m_version;

        m_configServer = configElement.m_configServer;
        setOwner( this );

        m_configServer.elementCreated( this );
    }


    /**
     * Protected Config Element constructor (called only by ElementFactory).
     *
     * @param dsElement a Directory Server Element to be used to load
     * the Config Element.
     */
    protected ConfigElementImpl( IDirElement dsElement, ConfigServer configServer ) throws ConfigServiceException
    {
        super( configServer );
        // init is final, so subclasses cannot change how the element is loaded during
        // construction.
        init( dsElement );
    }
   

    /**
     * Initialize this object from a Directory Server element.
     *
     * @param dsElement a Directory Server Element to be used to load
     * the Config Element.
     */
    protected final void init( IDirElement dsElement ) throws ConfigServiceException
    {
        m_owner         = this;
        m_instanceOwner = this;
        // Name and type come from the identity; version is set later in refreshFromDSElement from
        // the release version.
        m_name          = dsElement.getIdentity().getName();
        m_type          = dsElement.getIdentity().getType();

        // Set the state as UNMODIFIED..
        m_state = UNMODIFIED_STATE;

        // Get and set the prototype.
        if ( dsElement.getSuperElementName() != null )
        {
            // The prototype is resolved before the attributes are copied. A super element that is
            // not an IConfigPrototype aborts loading with ce-init-super-is-not-proto, and
            // elementLoaded is never called.
            IConfigElement configElement = m_configServer.loadConfigElement(dsElement.getSuperElementName());
            if (configElement instanceof IConfigPrototype)
                m_configPrototype = (IConfigPrototype) configElement;
            else
                throw new ConfigServiceException ("ce-init-super-is-not-proto");
        }

        // Copy the attributes from the Directory Server element onto
        // this Config Element. If there is a prototype set it the prototype
        refreshFromDSElement( dsElement );

        // Reached only when the refresh succeeded.
        m_configServer.elementLoaded( this );
    }


    /**
     * Refresh this Config Element from a given Directory Server Element.
     *
     * @param dsElement a Directory Server Element to be used initialize this
     * Config Element.
     */
    protected void refreshFromDSElement( IDirElement dsElement ) throws ConfigServiceException
    {
        // refresh() relies on this exact error key to mark the element as removed instead of
        // failing.
        if (dsElement == null)
        {
            throw new ConfigServiceException ("ce-refresh-from-dse-ce-is-null");
        }
        m_configServer.debugPrintln("refreshFromDSElement " +
                dsElement.getIdentity().getName() + " version=" + dsElement.getIdentity().getVersion());

        try
        {
            // Cached attributes are discarded first, so attributes no longer in the directory
            // element do not survive. Clearing m_metaAttributes makes the next getMetaAttributes
            // call fetch them again.
            _clear();
            m_metaAttributes = null;
            // This is the release version, not the identity version printed in the debug line
            // above.
            m_version        = dsElement.getIdentity().getReleaseVersion();
            m_creationTime   = dsElement.getIdentity().getCreationTimestamp(); 
            m_dsVersion      = dsElement.getIdentity().getVersion();

            // Treat the element's attributes as a IAttributeSet.
            // The call to getAttributes on a resolved element only provides
            // the customized elements (item) level attributes.
            IAttributeSet mapSet = dsElement.getAttributes();
            HashMap attributes = mapSet.getAttributes();
            Iterator keysIt = attributes.keySet().iterator();
            
            while (keysIt.hasNext())
            {
                String key = (String) keysIt.next();
                if (key.equals("_MF_SYSTEM_ATTRIBUTES"))
                {
                    IAttributeSet systemAttr = (IAttributeSet)attributes.get("_MF_SYSTEM_ATTRIBUTES");
                    //  Now make sure we set the m_Annotation field.  This allows the Element factory
                    //  to simply copy in the most recent copy of the config from the directory server.
                    String value = (String)systemAttr.getAttribute("TOOL_ANNOTATION");
                    // With no stored annotation, any cached one is dropped and the continue skips
                    // the copy step below for this key.
                    if ( value == null)
                    {
                        if (m_annotation != null)
                        {
                            m_annotation = null;
                        }
                        continue;
                    }
                    else
                    {
                        // addAnnotationToElement stores the text as "<![CDATA[" + text + "]]>".
                        // When the marker is present, the value is assumed to start with it and
                        // end with "]]>". For example, "<![CDATA[note]]>" becomes "note]]>" (7
                        // chars) and then "note".
                        int indx = value.indexOf("<![CDATA[");
                        String annotation = null;
                        if (indx == -1 )
                        {
                            annotation = value;
                        }
                        else
                        {
                            annotation = value.substring("<![CDATA[".length());
                            // A stored value of "<![CDATA[]]>" leaves exactly "]]>", which yields
                            // an empty annotation.
                            annotation = (annotation.length() == "]]>".length() ? "" :
                                annotation.substring(0, annotation.length() - "]]>".length()));
                        }
                        if (!annotation.equals(m_annotation) )
                        {
                            // Only a changed annotation goes through setAnnotation, which marks
                            // the element modified unless it is NEW.
                            this.setAnnotation(annotation.trim());
                        }
                    }
                }
                
                // For list attributes, just add them in, no matter their metadata values.
                // Except for list attributes, we don't add in the attributes inherited from the
                // config element or prototype at this point.
                // ** VERY IMPORTANT : use put() methods otherwise your entry set will have wrong values.
                if ( (mapSet.getAttribute(key) instanceof IAttributeList) || (mapSet.getAttributeMetaData(key).isFromTemplate() == false) )
                {
                    put(key, mapSet.getAttribute(key), false);
                }

            }
            // doing the above will not clear a deleted property 
            // so we need to handle that
            String [] removedAttributes = mapSet.getDeletedAttributesInThisSubclassed();
            // Deletions are recorded as RemovedAttribute markers rather than just left absent, so
            // the removal of the key is kept in this element.
            for (int i=0; i<removedAttributes.length; i+=1)
            {
                put(removedAttributes[i], new AttributeMapImpl.RemovedAttribute(), false);
            }
            
            // Signal an update to the ConfigElement has occurred.
            m_configServer.elementRefreshed( this );
            
        }
        catch (ConfigServiceRuntimeException e)
        {
            //  Need to extract the underlying ConfigServiceException
            throw (ConfigServiceException) e.getLinkedException();
        }
    }

    /**
     * Return a new instance of this element for a clone operation;
     *
     * @return A new instance of this element
     */
    public Object clone()
    {
        // Keeps the directory part of the name up to and including the last '/'. For example,
        // "/a/b/x" becomes "/a/b/<guid>". A name without '/' gives idx -1 and just the GUID.
        int idx = m_name.lastIndexOf('/');
        String name = m_name.substring(0,idx + 1) + ConfigFactory.createGUID();       
        return clone(m_configServer, name);
    }    



    /**
     * Return a new instance of this element for a clone operation;
     *
     * @param configServer the config server the copy is registered with
     * @param name the name of the copy
     * @return A new instance of this element
     */
    protected Object clone(ConfigServer configServer, String name)
    {
        ConfigElementImpl copy = null;
        try
        {
            // Clone our attribute set.
            copy = (ConfigElementImpl) super.clone(configServer);

            //
            // Reset the state for the new element and set the name
            //
            copy.m_name = name;
            // The copy is always NEW, so its doneUpdate creates a new directory element instead of
            // merging into this one's.
            copy.m_state = NEW_STATE;
                        
            // create and give to config managers
            copy.m_blob = null;

            // Disassociate with prototype
            copy.m_configPrototype = null;

            // Make sure we are the owner of ourself...
            copy.setOwner( copy );

            // The copy is registered only after its name, state, blob and prototype are reset.
            configServer.elementCreated( copy );

            // return the new attribute set
            return copy;
        }
        catch (ConfigServiceException e)
        {
            // copy is still null if super.clone failed; removeElement ignores null.
            removeElement(copy, configServer);
            e.printStackTrace(System.err);
            throw new ConfigServiceRuntimeException("ce-clone-failed", e);
        }
    }
    
    /** 
     * Return a new name attached to the same set of attributes
     * This element must be a prototype instance.
     *
     * @param name The name that will identify the new cloned instance.
     * @throws ConfigServiceRuntimeException if failure occurs
     */
    public Object clonePrototypeInstance( String name )
    {
        // Only prototype instances can be cloned this way; getPrototype() is therefore non-null
        // below.
        if (!isPrototypeInstance())
        {
            throw new ConfigServiceRuntimeException ("ce-clone-pi-not-pi");
        }
        ConfigElementImpl copy = null;
        
        try
        {
            // Locks the same config server monitor as getState, setState and setName.
            synchronized (m_configServer)
            {
                // start with the prototype - this cannot be null since
                // the isPrototypeInstance check verifies this condition
                copy = (ConfigElementImpl) getPrototype().newInstance(name);
                // The new instance starts from the prototype, and then only this element's own
                // keys are copied on top.
                Iterator it = _keySet().iterator();
                while (it.hasNext())
                {
                    Object key = it.next();
                    copy.put(key, _get(key));
                }
         
                // return the new attribute set
                return copy;
            }
        }
        catch (ConfigServiceException e)
        {
            removeElement(copy, m_configServer);
            throw new ConfigServiceRuntimeException("ce-clone-pi-failed", e);
        }        
    }

    /**
     * Cleanup after a failed clone. Exceptions are swallowed so the caller sees the original
     * failure, not one from the cleanup.
     */
    private void removeElement(ConfigElementImpl copy, ConfigServer configServer)
    {
        if (copy != null)
        {
            try
            {
                configServer.elementRemoved( copy );
            }
            // silence exceptions during clean up stage
            catch (Exception e) {}
        }
    }

    /**
     * global toString method.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        //Get the classname and strip off the package
        String className = getClass().getName();
        // For a class in the default package, lastIndexOf gives -1 and the full class name is
        // used.
        String typeName = className.substring(className.lastIndexOf(".")+1, className.length());
        buffer.append( getName() + "  [" + typeName + "] =\n");
        buffer.append( "{\n");

        buffer.append( toString (1, false) );

        buffer.append( "}\n");

        return buffer.toString();
    }


    /**
     * Check to see if this bean was removed.
     *
     * @return true if this bean removed; false otherwise
     */
    public boolean isRemoved()
    {
        // A DELETED element counts as removed too.
        return (m_state == REMOVED_STATE) || (m_state == DELETED_STATE);
    }


    /**
     * Set the state of this bean to removed,
     *
     */
    protected void setRemoved() throws ConfigServiceException
    {
        // Only notifies the config server; the state itself is not changed here. An element
        // already REMOVED or DELETED is left alone.
        if ( isRemoved() == false )
        {
            m_configServer.elementRemoved( this );
        }
    }
    
    
    /**
     * Bean was removed but is set as having been DELETED.
     *
     * @return true if this element removed; false otherwise
     */
    public boolean isDeleted()
    {
        return ( m_state == DELETED_STATE );
    }


    /**
     * Check if this bean is flagged as modified.
     *
     * @return true if this bean modifed; false otherwise
     */
    public boolean isModified()
    {
        // A NEW element counts as modified because it has never been stored.
        return m_state == MODIFIED_STATE || m_state == NEW_STATE;
    }


    /**
     * Flag this bean as modifed.
     *
     */
    protected void setModified()
    {
        try
        {
            m_configServer.elementModified( this );
        }
        catch (ConfigServiceException e)
        {
            //Cannot occur in this method.
        }
    }


    /**
     * Check if this bean is new that is not yet registered with
     * the PM.
     *
     * @return true if new and false otherwise.
     */
    public boolean isNew()
    {
        // LOCAL elements also count as new, so doneUpdate takes the create path for them.
        return m_state == NEW_STATE || m_state == LOCAL_STATE;
    }

    /**
     * Check if this bean is in the local state.
     *
     * @return true if local and false otherwise.
     */
    public boolean isLocal()
    {
        return m_state == LOCAL_STATE;
    }
    
    /**
     * Get the state of this element
     *
     * @return state
     */
    protected short getState()
    {
    	synchronized ( m_configServer )
    	{
			return m_state;
    	}
    }
    
    /**
     * Set the state of this element to state
     *
     * @param state
     */
    protected void setState( short state )
    {
    	synchronized ( m_configServer )
    	{
    		// The debug message indexes STATES_DEBUG with both the old and new state, so both must
    		// be within 0..5.
    		if ( ConfigServer.DEBUG && (state != m_state) )
    		{
				m_configServer.debugPrintln("setState for " + getName() 
						+ " from(" + STATES_DEBUG[ m_state ] + ") to(" + STATES_DEBUG[ state ] + ")"); 
    		}
    		
			m_state = state;
    	}
    }
    
	/**
	 * Getter for the element name within the directory server which corresponds
	 * to this instance; if no such name exists then null is returned.
	 * 
	 * @return the corresponding name.
	 */
	protected String getDirectoryElementName()
	{
		return m_dirElementName;
	}

	/**
	 * Setter for the element name within the directory server which corresponds
	 * to this instance.
	 * 
	 * @param name
	 *           the element's name within the directory server.
	 */
	protected void setDirectoryElementName(String name)
	{
		m_dirElementName = name;
	}

    /**
     * Get the unique name assigned to this element.  Cannot be null 
     * or an empty string. Cannot contain any of the following illegal characters:
     *  $ \ & < >
     * 
     *
     * @return the name of this element
     */
    public String getName()
    {
        return m_name;
    }


    /**
     * Set the unique name for this element.  Cannot be null
     * or an empty string. Cannot contain any of the following illegal characters:
     *  $ \ & < >
     *
     * @param name the name to be used.
     * @throws ConfigServiceException 
     */
    public void setName( String name ) throws ConfigServiceException
    {
        try
        {
            synchronized (m_configServer)
            {
                // The name is checked before the config server sees it. m_name changes only after
                // elementRenamed returns, since that call is passed the old name. Any failure is
                // wrapped as ce-set-name-failed and leaves m_name unchanged.
                validateName( name );//ensure the name string is valid
                
                // Get the Config Server to rename this one ..
                m_configServer.elementRenamed( m_name, name, this );

                m_name = name ;
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException ("ce-set-name-failed", e);
        }
    }


    /**
     * Rename this Config Element replacing an 'old' prefix with a 'new'
     * one. No checking of any of the participating elements is performed.
     *
     * @param old the old prefix
     * @param new the new prefix
     */
    protected void rename( String oldPrefix, String newPrefix ) throws ConfigServiceException
    {
        // Replaces only a leading prefix, with no validation and no config server notification.
        // For example, "/old/x" with "/old/" -> "/new/" gives "/new/x". A name without the prefix
        // throws and stays unchanged.
        if ( m_name.startsWith( oldPrefix ) )
        {
            String suffix = m_name.substring( oldPrefix.length() );
            m_name =  newPrefix + suffix;
        }
        else
        {
            throw new ConfigServiceException ("");
        }
    }


    /**
     * Retrieve the contents of the backend BLOB as an input stream.
     * This is typically retrieved once per tool job and checked for
     * availability before caching the BLOB stream.
     *
     * @return an input stream to the BLOB
     * @throws ConfigServiceException 
     */
    public InputStream getInputStream() throws ConfigServiceException
    {
        m_configServer.debugPrintln( "ConfigElementImpl::getInputStream(" + m_name + ")");

        // A cached blob stream with nothing available (or that fails on
        // available()) is fetched again from the config server.
        boolean isReadable = true;
        if (m_blob != null)
        {
            try
            {
                m_blob.available();
                if (m_blob.available() == 0)
                    isReadable = false;
            }
            catch(IOException ie)
            {
                isReadable = false;
            }
        }
        if (m_blob == null || isReadable == false)
        {   
            IBlob blob = m_configServer.getBlob( m_name );
            // If the server has no blob, the cached stream is returned as it is, even if it is
            // used up, or null if nothing was cached.
            if ( blob != null )
            {
                m_blob = blob.getBlobStream();
            }
        }
        // The cached stream itself is returned, so reading it consumes it for later callers too.
        return m_blob;
    }


    /**
     * Set the contents of the backend BLOB element.
     *
      * @param stream an input stream to the BLOB
      * @throws ConfigServiceException 
      */
    public void setInputStream( InputStream stream ) throws ConfigServiceException
    {
        m_configServer.debugPrintln( "ConfigElementImpl::setInputStream(" + m_name + ")");

        try 
        {
            int len;
            // The whole input is buffered in memory, 4096 bytes at a time, until read returns -1.
            // The given stream is not closed.
            byte buffer[] = new byte[ 4096 ];
            ByteArrayOutputStream oStream = new ByteArrayOutputStream( 4096 );
    
            while ( ( len = stream.read( buffer ) ) >= 0 ) 
            {
                oStream.write( buffer, 0, len );
            }
            // m_blob is replaced only after the input was read completely; a read failure leaves
            // the previous blob in place.
            m_blob = new ByteArrayInputStream( oStream.toByteArray() );
            oStream.close();
            
            // Marked modified only after the new blob is stored.
            setModified();
        }
        catch (Exception e)
        {
            throw new ConfigServiceException ("ce-set-input-stream-failed", e);
        }
    }


    public IConfigPath[] getReferences() throws ConfigServiceException
    {
        return m_configServer.getReferences(m_name);
    }


    public boolean isMetaAttributesModified()
   {
        return m_metaChanged;
    }


    /**
     * Load and cache the tool related attributes for this element.
     * 
     * @return the tool meta attributes as a HashMap
     * @throws ConfigServiceException
     */
    public HashMap getMetaAttributes() throws ConfigServiceException
    {
        // Loaded lazily once. If the server yields no meta attributes the cache stays null, and
        // each call asks the server again.
        if ( m_metaAttributes == null )
        {
            m_metaAttributes = Util.splitToolMetaAttributes( m_configServer.getMetaAttributes( m_name ) );
        }
        return m_metaAttributes != null ? Util.mapToHashMap(m_metaAttributes ) : null;
    }
    

    /**
     * Cache the tool related attributes for this element.
     * 
     * @param map
     *           the tool meta attributes to cache
     */
    public void setMetaAttributes( HashMap attributes )
    {
        // Null or empty maps are ignored, so this method cannot clear the meta attributes. The
        // caller's map itself is kept.
        if (attributes == null || attributes.isEmpty())
        {
            return;
        }
        m_metaAttributes = attributes;
        m_metaChanged = true;
        setModified();
    }


    /**
     * Retrieves this element's prototype or null if the prototype does not
     * exist.
     *
     * @return The element's prototype or null if "as is".
     */
    public IConfigPrototype getPrototype()
    {
        return m_configPrototype;
    }


    /**
     * Checks whether this element is a prototype instance or not.
     *
     * @return true if this element is a prototype instance;
     * false otherwise.
     */
    public boolean isPrototypeInstance()
    {
        return ( m_configPrototype != null );
    }


    /**
     * Retrieve the config element i.e. the same as the interface definition.
     *
     * @return the parent config element
     */
    protected IAttributeMap getProtoMap()
    {
        return m_configPrototype;
    }

    /**
     * Creates a completely separate owner of the element.  Will fail if the
     * element is not a prototype instance or if there exists an instance
     * of the element used irregardless of prototype relationships.
     *
     * @throws ConfigServiceException
     *           If an error occurs whilst unsharing element.
     */
    public void unshare() throws ConfigServiceException
    {
        // Only a prototype instance can be unshared.
        if ( !isPrototypeInstance() )
        {
            throw new ConfigServiceException ("ce-unshare-failed");
        }
        m_configServer.unshareConfigElement( this );
    }


    /**
     * Create and return a clone of this element. Before this
     * element is finished it must have doneUpdate() called on it
     * in order to cause the modified information to be saved.
     *
     * @param name The name of the new prototype.
     * @return Config Element Prototype associated with this Element.
     * @throws ConfigServiceException 
     */
    public IConfigPrototype createPrototype( String name ) throws ConfigServiceException
    {
        return new ConfigElementPrototype( name, this );
    }


    /**
     * Flush any cached values out to the directory server and update its element.
     * If this element has been removed then delete it from the directory server
     *
     * @return non-null if an new element that is not attached to this bean
     *         was created or null if nothing was created.
     * @throws ConfigServiceException
     *           If a failure occurs whilst flushing or updating.
     */
    protected IBasicElement doneUpdate () throws ConfigServiceException
    {
        IBasicElement storeThis = null;
        // A null or empty name is rejected before anything is written.
        if ( m_name == null || m_name.length() == 0 )
        {
            throw new ConfigServiceException ("ce-done-update-no-name");
        }
        else if ( isNew() )
        {
            // Create an new element.
            boolean isPrototype = (this instanceof IConfigPrototype);

            // The local DS element this element will be mapped to
            IDirElement localDirElement = null;

            // Keep track if we create this as a merged item..
            boolean overlay = false;

            // Create this element
            if (isPrototypeInstance())
            {
                // The directory element uses m_dirElementName, not m_name, and records the
                // prototype's name as its super element.
                localDirElement = ElementFactory.createInstanceElement(m_dirElementName, m_type, m_version, getPrototype().getName());

                // We need to insert the prototype's attribute's into this attribute set so
                // extended attributes don't clobber the prototypes.
                ((ConfigElementImpl)getPrototype()).toAttributeSet( localDirElement.getAttributes() );

                // Mark this as merged..
                overlay = true;
            }
            else
            {
                localDirElement = ElementFactory.createElement ( m_dirElementName, m_type, m_version, isPrototype );
            }

            // Convert the attributes to attribute set format...
            toAttributeSet ( localDirElement.getAttributes(), overlay);

            // Now flush out the element that was just created ...
            try
            {
                // Annotations are rejected for prototypes and prototype instances. This exception
                // is caught below and wrapped again as ce-done-update-failed.
                if (this.m_annotation!=null && (isPrototypeInstance() || (this instanceof IConfigPrototype)))
                {
                    throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, 
                        new Exception("Annotation are not supported for template and instances"));
                }
                else
                {
                    addAnnotationToElement( localDirElement );
                }
                
                storeThis = localDirElement.doneUpdate();
            }
            catch (Exception e)
            {
                throw new ConfigServiceException ("ce-done-update-failed", new Object[]{m_name}, e);
            }
        }
        else
        {
            // Load the original item...
            IDirElement loadedDirElement = m_configServer.loadDirElement ( m_dirElementName );  //actual name

            // A null result means the directory element no longer exists, so there is nothing to
            // merge into.
            if ( loadedDirElement == null )
            {
                throw new ConfigServiceException ("ce-done-update-element-removed",
                        new Object[]{ m_name });
            }

            // set the new name of the element
            ((Identity)loadedDirElement.getIdentity()).setName( m_name );

            // Convert the attributes into attribute set format
            IDirElement localDirElement = ElementFactory.createElement ( null, null, null );
            // Only this element's attributes go into a blank scratch element. MergeUtil then
            // applies them to the loaded one, told whether this is a prototype instance.
            boolean isInstance = isPrototypeInstance();
            toAttributeSet( localDirElement.getAttributes() );

            // Merge the modifications into this ...
            try
            {
                MergeUtil.mergeModifications ( loadedDirElement, localDirElement, isInstance );

                if (this.m_annotation!=null && (isPrototypeInstance() || (this instanceof IConfigPrototype)))
                {
                    throw new ConfigServiceException("ce-done-update-failed", new Object[]{m_name}, 
                            new Exception("Annotations are not supported for template and instances"));
                }
                else
                {
                    // The annotation is written after the merge, onto the element that is actually
                    // stored.
                    addAnnotationToElement(loadedDirElement);
                }

                storeThis = loadedDirElement.doneUpdate();
            }
            catch ( Exception e )
            {
                throw new ConfigServiceException ("ce-done-update-failed", new Object[]{m_name}, e);
            }
        }
        return storeThis;
    }


    /**
     * Refresh both the BLOB and Attribute Set with data from the
     * backing store.
     *
     * @throws ConfigServiceException 
     */
    public void refresh() throws ConfigServiceException
    {
        try
        {
            m_configServer.refreshElement(this);
            // Reset only after a successful refresh, so the next getInputStream fetches the blob
            // again.
            m_blob = null;
        }
        catch (ConfigServiceException e)
        {
            // Only a missing directory element marks this element as removed; every other failure
            // is rethrown.
            if (e.getErrorKey().equals("ce-refresh-from-dse-ce-is-null"))
            {
                setRemoved();
            }
            else
                throw e;
        }
    }


    /**
     * Get a Collection of all sub-elements (group or item) for this element.
     * If an element contains sub-elements then these sub-elements are recursively
     * found down to item/no sub-element level.
     *
     * @returns a set used to collect sub-elements
     */
    public Set getSubElements() throws ConfigServiceException
    {
        HashSet subElements = new HashSet();
        super.getSubElements( subElements );

        // If prototype exists - add it and its subelements to the collection
        if (m_configPrototype != null)
        {
            // The prototype and its sub-elements are collected recursively along with this
            // element's own.
            subElements.add(m_configPrototype);
            subElements.addAll(m_configPrototype.getSubElements());
        }
        return subElements;
    }

    /**
     * Returns the Directory path of the element for the given name of the 
     * ConfigElement. If one does not exist, it returns null.
     *
     */
    public String getDSDirectory()
    {
        // Returns the name up to and including the last '/'. For example, "/a/b/x" gives "/a/b/";
        // a name without '/' gives "".
        return ( m_name != null ? m_name.substring( 0, m_name.lastIndexOf( "/" ) + 1 ) : null );
    }


    /**
     * Retrieve the owning Config Server.
     *
     * @return the owning Config Server that originally loaded this element.
     */
    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }
    
    
    /**
     * Validate the name parameter for legality.
     *
     * @param name the name <code>String</code> to validate
     * @return the name <code>String</code> validated
     */
    protected static String validateName( String name )
        throws ConfigServiceException
    {
        String error = null;
    
        // Every check runs and the last failing one sets the message. For example, "/a<&" reports
        // '&'.
        if ((name != null) && (name.length() > 0))
        {
            // Make sure it starts with a / character
            if (name.charAt( 0 ) != '/')
            {
                error = "Name does not begin with a '/'";
            }
    
            // Make sure that the name does not start with the "$" character
            if (name.indexOf( "$" ) == 0)
            {
                // Only a leading '$' is checked; such a name already fails the '/' check, and this
                // message replaces that one.
                error = "Cannot contain '$'";
            }
    
            // Make sure that we don't have the "\" character in the name
            if (name.indexOf( "\\" ) >= 0)
            {
                error = "Cannot contain '\\'";
            }
    
            // Make sure that we don't have the "::" string in the name
            if (name.indexOf( "::" ) >= 0)
            {
                error = "Cannot contain '::'";
            }
            
            // Make sure that we don't have the ".*." string in the name
            if (name.indexOf( ".*." ) >= 0)
            {
                error = "Cannot contain '.*.'";
            }
    
            // Make sure that we don't have the ".#." string in the name
            if (name.indexOf( ".#." ) >= 0)
            {
                error = "Cannot contain '.#.'";
            }
    
            // Make sure that we don't have the "<" character in the name
            if (name.indexOf( "<" ) >= 0)
            {
                error = "Cannot contain '<'";
            }
    
            // Make sure that we don't have the ">" character in the name
            if (name.indexOf( ">" ) >= 0)
            {
                error = "Cannot contain '>'";
            }        
    
            // Make sure that we don't have the "&" character in the name
            if (name.indexOf( "&" ) >= 0)
            {
                error = "Cannot contain '&'";
            }
        }
        else
        {
            // Covers both null and the empty string.
            error = "Cannot be an empty string";
        }
        if ( error != null )
        {
            throw new ConfigServiceException( "Name is invalid: " + error );
        }
        return name;
    }

    
    public IConfigPath getAttributeName()
    {
        return new ConfigPathImpl (m_name);
    }
    

    public long getCreationTime()
    {
        return m_creationTime;
    }

    public void setAnnotation( String value )
    {
        m_annotation = value;
        // A NEW element is already treated as modified, so only stored elements are flagged.
        if (getState() == NEW_STATE)
            return;
        setModified();
    }

    public String getAnnotation()
    {
        return m_annotation;
    }
    
    private void addAnnotationToElement(IDirElement element) throws ConfigException
    {
        // First - replace the proprietary attributes..
        IAttributeSet systemAttributes = (IAttributeSet) element.getAttributes().getAttribute( "_MF_SYSTEM_ATTRIBUTES" );
        if (systemAttributes==null)
        {
            // The system attribute set is created when the element lacks one.
            systemAttributes = element.getAttributes().createAttributeSet("_MF_SYSTEM_ATTRIBUTES");
        }
        if (m_annotation == null )
        {
            systemAttributes.deleteAttribute("TOOL_ANNOTATION");
        }
        else
        {
            // The CDATA wrapper added here is stripped again by refreshFromDSElement.
            systemAttributes.setStringAttribute ("TOOL_ANNOTATION", "<![CDATA[" + m_annotation + "]]>");
        }
    }
}
