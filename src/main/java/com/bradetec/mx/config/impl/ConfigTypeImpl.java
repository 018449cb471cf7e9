package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements a config type used by ConfigBean.
 *
 * @see com.bradetec.mx.config.impl.ConfigServer to see how ConfigTypes
 * live in the directory service.
 */
public class ConfigTypeImpl extends AttributeDescriptionImpl implements IConfigType
{
	protected String m_name = "";
	protected String m_version = "";
    protected IConfigType 	   m_super = null;
    protected InputStream 	   m_inputStream = null;

    protected boolean m_isRemoved = false;
    protected boolean m_isNew = true;
    protected boolean m_isModified = false;

	protected static final String TYPE_NAME_PREFIX   = "/mx/configTypes/";
    protected static final String SUPER_VERSION_ATTRIBUTE = "superVersion";
    protected static final String SUPER_ATTRIBUTE    = "super";
    protected static final String IDENTITY_ELEMENT_TYPE_STRING = "MAConfigBeanTypeType";
    protected static final String INITIAL_VALUES = "initialValues";

    protected String m_initialValues = null;
	//
	// Constructor
	//
	protected ConfigTypeImpl(String name, String version, ConfigServer configServer)
	    throws ConfigServiceException
	{
	    super(configServer);
		try
		{
			m_name = name;
			m_version = version;
	        addConfigElementCheckingName();
		}
		catch (Exception e)
		{
			// Any failure, including one from the cache, is reported under the single
			// "ct-init-failed" key.
			throw new ConfigServiceException( "ct-init-failed", e );
		}
	}

	//
	// Constructor
	//
	protected ConfigTypeImpl(IDirElement el, ConfigServer configServer)
	throws ConfigServiceException
	{
		try
		{
			init(el, configServer);
	        addConfigElementCheckingName();
	    }
		catch (Exception e)
		{
			throw new ConfigServiceException( "ct-init-failed", e );
		}
	}


    private void addConfigElementCheckingName() throws ConfigServiceException
    {
        // Types are cached under name and version. An unnamed type stays out of the cache until
        // setName gives it a name.
        if (! m_name.equals(""))
            m_configServer.getTypeCache().add(m_name,m_version,this);
    }


	//
	// Initializer
	//
	protected final void init(IDirElement dirElement, ConfigServer configServer)
	throws ConfigServiceException
	{
        super.init(dirElement.getAttributes(), configServer);
        // A type read from the directory is already stored, so it counts as neither new nor
        // modified.
        m_isNew = false;
		m_isModified = false;

		String dsName = dirElement.getIdentity().getName();
        m_version = dirElement.getIdentity().getReleaseVersion();
        
		// Strips the prefix and version, e.g. "/mx/configTypes/2.0/Broker" with version "2.0"
		// gives "Broker".
		m_name = convertDSName2TypeName( dsName, m_version );

		// Overwritten on every init, so a refresh also clears values that are no longer stored.
		m_initialValues = (String)dirElement.getAttributes().getAttribute( INITIAL_VALUES );

        // look for a super type
        String superName;
        String superVersion;
        // The super type is loaded only when both its name and version are stored. Otherwise
        // m_super keeps its current value, which also holds when this runs again on refresh.
        if ((superName = (String)dirElement.getAttributes().getAttribute( SUPER_ATTRIBUTE )) != null &&
        	(superVersion = (String)dirElement.getAttributes().getAttribute( SUPER_VERSION_ATTRIBUTE)) != null)
        {
            m_super = configServer.loadConfigType( superName, superVersion );
        }
	}

	//
	// Keep this instance up to date with the element from the DS
	//
    void refreshFromDSElement(IDirElement configTypeDSElement, ConfigServer configServer)
    throws ConfigServiceException
    {
    		// refresh() recognises a deleted type by this exact error key, so changing the key
    		// turns deletions into thrown errors.
    		if (configTypeDSElement == null)
    			throw new ConfigServiceException("ct-refresh-from-dse-ce-is-null");

    		// no "merge" yet, just reinitialize from the DS element
    		init(configTypeDSElement, configServer);
    }

	//
	// Return a string representation of the object
	//
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		/*
		 * Add the name of the config type
		 */
		String className = getClass().getName();
		// Keeps the class name after the last dot, giving a header such as "Broker:2.0
		// [ConfigTypeImpl] =".
		String typeName = className.substring( className.lastIndexOf( "." ) + 1 );
		buffer.append( getName() + ":" + getVersion() + "  [" + typeName + "] =\n" );

		buffer.append( "{\n" );
		buffer.append( toString( 1 ) );
		buffer.append( "}\n" );

		return buffer.toString();

	} // toString()



	//
	// Implementation of clone
	//
	public Object clone()
	{
		try
		{
       			// The copy drops the name, so it is not tied to this type's cache entry. It also
       			// counts as new, so its doneUpdate creates a separate element.
       			ConfigTypeImpl copy = (ConfigTypeImpl) super.clone();
       			copy.m_inputStream = null;
	       		copy.m_name = "";
	       		copy.m_isNew = true;
       			
				return copy;
		} 
		catch (Exception e)
		{
			
			throw new ConfigServiceRuntimeException("ct-clone-failed", e);
		}
	}
	
	
	
	
	
	//
	// getRemoved - is this an orphan object?
	//
    public boolean isRemoved()
    {
        return m_isRemoved;
    }

	//
	// setRemoved - mark the container as "disconnected" and remove in cache
	//
    protected void setRemoved() throws ConfigServiceException
    {
        // After the first call the cache is left alone.
        if (isRemoved())
            return;
        if (m_name != null && ! m_name.equals(""))
            m_configServer.getTypeCache().remove(m_name,getVersion());
        m_isRemoved =true;
    }

	//
	// isModified - check the modified flag
	//
    public boolean isModified()
    {
        // A type that was never stored reports modified even when nothing was set.
        return (m_isModified || m_isNew);
    }
	
	//
	// setModified - force a modified flag to this guy
	//
    protected void setModified()
    {
        m_isModified = true;
    }

	//
	// isNew - check whether this type has not been stored yet
	//
	public boolean isNew()
	{
        return m_isNew;
	}

	//
	// get the name of the ConfigServer type (note it's not the DS name)
	//
	public String getName()
	{
		return m_name;
	}
	
	//
	// get the version of the ConfigServer type (note it's not the DS name)
	//
	public String getVersion()
	{
		return m_version;
	}
	


	/** return a DS suitable name for this config type */
	public String getDSName()
	{
    	return convertTypeName2DSName( m_name, getVersion() );
	}

	//
	// refresh - reload from the DS, marking this type removed when it no longer exists there
	//
	public void refresh() throws ConfigServiceException
	{
		try
		{
			m_configServer.refreshType(this);
		}
		catch (ConfigServiceException e)
		{
			// Only the missing-element key marks this type removed; every other failure propagates
			// to the caller.
			if (!e.getErrorKey().equals("ct-refresh-from-dse-ce-is-null"))
			{
				throw e;
			}
			setRemoved();
		}
	}

	//
	// setName - rename the type and move its cache entry
	//
	public void setName(String name) throws ConfigServiceException
	{
		try
		{
			// The new cache entry is added before the old one is removed, so if the add throws,
			// the old entry and m_name stay as they were. The current name keeps its entry.
			if (!isNullOrEmpty(name))
			{
				m_configServer.getTypeCache().add(name, m_version, this);
			}
			if (!isNullOrEmpty(m_name) && !m_name.equals(name))
			{
				m_configServer.getTypeCache().remove(m_name, m_version);
			}
			// A null or blank name is still assigned, which leaves the type out of the cache.
			m_name = name;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException( "ct-set-name-failed", e );
		}
	}

	//
	// setVersion - change the version and move its cache entry
	//
	public void setVersion(String version) throws ConfigServiceException
	{
		try
		{
			// An unnamed type has no cache entry to move, so only the field changes.
			if (!isNullOrEmpty(m_name))
			{
				m_configServer.getTypeCache().add(m_name, version, this);
				if (!m_version.equals(version))
				{
					m_configServer.getTypeCache().remove(m_name, m_version);
				}
			}
			m_version = version;
		}
		catch (Exception e)
		{
			throw new ConfigServiceException( "ct-set-version-failed", e );
		}
	}

	public static boolean isNullOrEmpty(String str)
	{
		// Whitespace-only strings count as empty.
		return str == null || str.trim().isEmpty();
	}


	//
	// getSuper - return the super instance
	//
    public IConfigType getSuper()
    {
    		return m_super;
    }

    //
    // set the super type for this config type
    //
    protected void setSuper(IConfigType baseConfigType)
    throws ConfigServiceException
    {
        m_super = baseConfigType;
    }

	public void setInitialValues( String initialValues )
	{
		setInitialValues(initialValues,true);
	}
	
	void setInitialValues(String initialValues, boolean modify)
	{
		m_initialValues = initialValues;
		// With modify false the values are set without marking the type modified.
		if (modify)
		{
			setModified();
		}
	}

	public boolean hasInitialValues()
	{
		return m_initialValues != null;
	}
	
	public void applyInitialValuesTo( IConfigBean newBean ) throws ConfigServiceException
	{
		InitialValuesImpl.apply( newBean, m_initialValues );
	}

	//
	// Write attributes from the type cfg information to AttributeSet 
	//
	public void toAttributeSet(IAttributeSet attrSet)
	{
		super.toAttributeSet(attrSet);

		// The super type is written as a name and version pair, and init restores it only when
		// both are present.
		if (m_super != null)
        {
			try
			{
                attrSet.setStringAttribute(SUPER_ATTRIBUTE, m_super.getName());
                attrSet.setStringAttribute(SUPER_VERSION_ATTRIBUTE, m_super.getVersion());
			}
			catch (Exception e)
			{
				throw new ConfigServiceRuntimeException( "ct-to-attr-set-failed", e );
			}
		}		

		if (m_initialValues != null)
		{
			try
			{
				attrSet.setStringAttribute( INITIAL_VALUES, m_initialValues );
			}
			catch (Exception e)
			{
				throw new ConfigServiceRuntimeException( "ct-to-attr-set-failed", e );
			}
		}		
	}

	//
	// doneUpdate - save any changes within the cache
	//
	public IBasicElement doneUpdate() throws ConfigServiceException
	{
		IBasicElement storeThis = null;
		// Stored elements are addressed by name, so an unnamed type cannot be saved.
		if (m_name == null || m_name.length() == 0)
            throw new ConfigServiceException("ce-done-update-no-name");
		
		// create a new element
		if (isNew())
		{
            IDirElement localDirElement =
                ElementFactory.createElement(convertTypeName2DSName( m_name, m_version ), IDENTITY_ELEMENT_TYPE_STRING, m_version);

			// write system attributes and indexing info
			toAttributeSet(localDirElement.getAttributes());

            // doneUpdate the element
			try
			{
				storeThis = localDirElement.doneUpdate();
			}
			catch (Exception e)
			{
				throw new ConfigServiceException( "ce-done-update-failed", e );
			}

			// otherwise modify one
		} 
		else
		{
            // Changes are written to a writable clone and merged back into the loaded element, so
            // only the differences are stored.
            IDirElement loadedDirElement = m_configServer.loadDirTypeElement(convertTypeName2DSName( m_name, m_version ));
            IDirElement localDirElement  = (IDirElement)loadedDirElement.createWritableClone();

			// write local attributes to DS attributes
			toAttributeSet(localDirElement.getAttributes());

			// merge into config element, marking the element as being modified
			try
			{
				MergeUtil.mergeModifications(loadedDirElement, localDirElement);
				storeThis = loadedDirElement.doneUpdate();
			}
			catch (Exception e)
			{
				throw new ConfigServiceException( "ce-done-update-failed", e );
			}
		}
		
		// Flags are cleared only after the store succeeded. A failure leaves the type new or
		// modified, so a retry takes the same path.
		m_isModified = false;
		m_isNew = false;

		// done!
		return storeThis;
	}



	//
	// Provides access to the next version of this class based on the update token provided.
	// Config types have no next version, so this always returns null.
	protected IDirElement getNextVersion(INextVersionToken token)
	{
		return null;
	}


	//
	// Config types have no sub elements; returns an empty Set
	//
    public Set getSubElements() throws ConfigServiceException
    {
        // A new set is returned on each call, so changes made by a caller do not carry over.
        return new HashSet();
    }

	/**
	 * returns the DS directory where
	 * config types of this version are stored
	 */
    public String getDSDirectory()
    {
    		// This is the DS name minus the type name: convertTypeName2DSName(n, v) is this
    		// directory followed by n.
    		return TYPE_NAME_PREFIX + getVersion() + "/";
    }

	/**
	 * turn a type name into a DS name
	 */
    public static String convertTypeName2DSName(String typeName, String version)
    {
    		return TYPE_NAME_PREFIX + version + "/" + typeName;
    }
	/**
	 * turn a DS name into a type name
	 */
    public static String convertDSName2TypeName(String dsName, String version)
    {
        String prefix = TYPE_NAME_PREFIX + version + "/";
        // Precondition: dsName begins with the prefix for this version. Only the prefix length is
        // used, so a shorter name throws StringIndexOutOfBoundsException.
        return dsName.substring( prefix.length() );
    }
    
	public IConfigServer getConfigServer() 
	{
		return m_configServer;
	}

}
