package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.math.BigDecimal;
import java.util.ListIterator;
import java.util.Set;

import org.apache.xerces.impl.dv.InvalidDatatypeFacetException;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSFacets;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.dv.util.HexBin;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.datatypes.XSDateTime;

/**
 * Config attribute description implementation.
 * @see IConfigType#setAttributeDescription
 * @see IConfigType#getAttributeDescription
 * @see IAttributeDescription
 */
public class AttributeDescriptionImpl
    implements IAttributeDescription
{
/*
    Documentation of "type", "description" and "attributeDescriptions" attributes.

    m_description - A human readable description the attribute.

    m_type - The default Java type of the attribute.  The may be one of the
    following:
	
	    java.lang.Boolean
	    java.math.BigDecimal
	    java.lang.Integer
	    java.lang.Long
	    java.lang.String
	    [B
	    java.util.Date
	
	    com.bradetec.mx.config.IAttributeList
        com.bradetec.mx.config.IAttributeMap
	    com.bradetec.mx.config.IConfigElement
	    com.bradetec.mx.config.IConfigType
	
	    m_type is null when no type was stored, indicating that the
	    attribute may be of any of the types listed above.
	
	    NOTE: a null type (implying that the type of the attribute
	    can be anything) does NOT preclude the attribute from having
	    associated attribute descriptions (m_attributeDescriptions).
*/
	
	/**
	 * Properties for this description.  Note that property name
     * strings must adhere to the pattern:
     * "[reserved prefix].[catagory].[name]"
     * where "[reserved prefix]" is any of the
     * following and "[name]" is the name
     * of the property.		
     *
     * <li>ws for WS-Man specific properties.
     *
     * <li>mx for mx specific properties.
     *
     * @see PropertyMapImpl#setProperty		
	 */
    protected PropertyMapImpl          m_properties           = null;

	/**
	 * Attribute descriptions contained in this attribute description.
	 */
	protected AttributeDescriptionMapImpl m_attributeDescriptions = null;

	/**
	 * A human readable description of the attribute.
	 */
	protected String            m_description = null;
	
	/**
	 * The data type (Java class) that this attribute is expected to contain.
	 */
	protected Class             m_type = null;
    
    /**
     * The owner of this attribute description. <code>null</code> if not
     * owned by a type.
     */
    protected IConfigType       m_owner = null;
    
    /**
     * The precompiled form of a xsd:simpleType definition built from m_properties.
     * This is the most efficient way to validate a value because it
     * is precompiled.
     */
    protected XSSimpleType      m_xsSimpleType = null;

    /**
     * Associated server.
     */
    protected ConfigServer      m_configServer = null;

    protected static final String ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE = "attributeDescriptions";
    protected static final String TYPE_ATTRIBUTE = "type";
    protected static final String DESCRIPTION_ATTRIBUTE = "description";
    protected static final String PROPERTIES_ATTRIBUTE = "properties";

    
    /**
     * Constructor for internal subclasses use.
     */
    protected AttributeDescriptionImpl()
    {
    }
    
    /**
     * Create attribute with no type nor values.
     */
    protected AttributeDescriptionImpl(ConfigServer configServer)
    {
        // No serialized source here, so both maps start empty and m_type stays null until setType
        // is called.
        m_configServer = configServer;
        
        // create empty ***read/write*** attribute descriptions
        m_attributeDescriptions = new AttributeDescriptionMapImpl(m_configServer);
        
        // create empty ***read/write*** properties
        m_properties = new PropertyMapImpl(m_configServer);
    }

    /**
     * Create from internal AttributeSet serialized format.
     */
    protected AttributeDescriptionImpl(
        IAttributeSet description,
        ConfigServer configServer)
    {
        init(description, configServer);
    }

    /**
     * Initialize internal state.
     */
    protected final void init(
        IAttributeSet dsAttributeSet,
        ConfigServer  configServer)
    {
        try
        {
            m_configServer = configServer;
            
            // get child "attributeDescriptions" or create empty if missing
            IAttributeSet attributeDescrs = (IAttributeSet)dsAttributeSet.getAttribute(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
            if (attributeDescrs == null)
            {
                attributeDescrs = dsAttributeSet.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE);
            }
            // init ***read/write*** attribute descriptions 
            m_attributeDescriptions = new AttributeDescriptionMapImpl(attributeDescrs, m_configServer);
            
            // get child "properties" or create empty if missing
            IAttributeSet properties = (IAttributeSet)dsAttributeSet.getAttribute(PROPERTIES_ATTRIBUTE);
            if (properties == null)
            {
                properties = dsAttributeSet.createAttributeSet(PROPERTIES_ATTRIBUTE);
            }
            // init ***read/write*** properties
            m_properties = new PropertyMapImpl(properties, m_configServer);

            // get "description" or null
            m_description = (String)dsAttributeSet.getAttribute(DESCRIPTION_ATTRIBUTE);
            
            // get "type" or null if any type
            String typeValue = (String)dsAttributeSet.getAttribute(TYPE_ATTRIBUTE);
            if (typeValue != null)
            {
                // The stored value is a class name as written by toAttributeSet with getName(), so
                // byte arrays round-trip as "[B". An unknown class name ends up as ad-init-failed.
                m_type = Class.forName(typeValue);
            }
        }
        catch(Exception e)
        {
            // Any failure while loading, including a child of an unexpected class, surfaces as an
            // unchecked ad-init-failed, so constructors declare no checked exceptions.
            throw new ConfigServiceRuntimeException("ad-init-failed", e);
        }
    }
      
    public String toString()
    {
        return toString(0);
    }

    public String toString(int indent)
    {
        StringBuffer buffer = new StringBuffer();
        
        // tab index
        StringBuffer indentBuf = new StringBuffer();
        // Each indent level is four spaces. Nested properties and attributes are printed at
        // indent+2, one level deeper than their "properties =" or "attributes =" header.
        for (int i = 0; i < indent; i++)
        {
            indentBuf.append("    ");
        }
        String indentStr = indentBuf.toString();

        // type title; a description of any type (no type) is titled "any"
        String className = (getType() == null) ? "any" : getType().getName();
        // Keeps the text after the last dot, e.g. "java.lang.Integer" gives "Integer". "[B" and
        // "any" have no dot, so lastIndexOf returns -1 and the whole name is kept.
        String typeName = className.substring(className.lastIndexOf(".") + 1);
        buffer.append("[" + typeName + "] =\n");
        buffer.append(indentStr).append("{\n");

        // description
        if (getDescription() != null)
        {
            buffer.append(indentStr).append("    ").append("description = " + getDescription() + "\n");
        }

        // properties
        if (!m_properties.isEmpty())
        {
            buffer.append(indentStr).append("    ").append("properties =\n");
            buffer.append(indentStr).append("    ").append("{\n");
            buffer.append(m_properties.toString(indent+2));
            buffer.append(indentStr).append("    ").append("}\n");
        }

        
        // attributes
        if (getAttributeDescriptions().size() > 0)
        {
            buffer.append(indentStr).append("    ").append("attributes =\n");
            buffer.append(indentStr).append("    ").append("{\n");
            buffer.append(getAttributeDescriptions().toString(indent+2));
            buffer.append(indentStr).append("    ").append("}\n");
        }

        buffer.append(indentStr).append("}\n");

        return buffer.toString();
    }

    /**
     * Perform a deep copy of this object.
     * @return the deep copied object.
     */
    public Object clone()
    {
        try
        {
            AttributeDescriptionImpl copy = (AttributeDescriptionImpl)super.clone();
            // super.clone() copies the fields shallowly, so the copy shares description, type and
            // server. The owner is cleared so the copy can be attached to another type.
            copy.m_owner = null;
            // Both maps are cloned so that edits to the copy's properties or children do not reach
            // this description.
            copy.m_properties = (PropertyMapImpl)m_properties.clone();
            copy.m_attributeDescriptions = (AttributeDescriptionMapImpl)m_attributeDescriptions.clone();
            
            // m_xsSimpleType does not support clone(), allow just to recreate it on demand.
            copy.m_xsSimpleType = null;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new ConfigServiceRuntimeException("ad-clone-failed", e);
        }
    }

    /**
     * Get the description of this attribute.  This is a human readable description
     * of the attribute.  Meta-data such as units this attribute is expressed
     * in should be described here.
     * @return A human readable description of the attribute.
     * @see #setDescription
     */
    public String getDescription()
    {
        return m_description;
    }
    
    /**
     * Set the description of this attribute.  This is a human readable description
     * of the attribute.  Meta-data such as units this attribute is expressed
     * in should be described here.
     * @param description The human readable string describing this attribute.
     * @see #getDescription
     */
    public void setDescription(String description)
    {
        m_description = description;
    }
    
    /**
     * Get the type of this attribute.
     * The type can be one of the following: java.lang.Boolean,
     * java.math.BigDecimal, java.lang.Integer, java.lang.Long,
     * java.lang.String, [B, java.util.Date, IAttributeList,
     * IAttributeMap, IConfigElement, IConfigType.
     * @return The Class that this attribute is expected to hold objects of or
     * null indicating that this attribute may take on any type.
     * @see #setType
     */
    public Class getType() 
    {
        return m_type;
    }

    /**
     * set the type of this attribute.
     * The type can be one of the following: java.lang.Boolean,
     * java.math.BigDecimal, java.lang.Integer, java.lang.Long,
     * java.lang.String, [B, java.util.Date, IAttributeList,
     * IAttributeMap, IConfigElement.
     * @param type The Class that this attribute is expected to hold objects of;
     * must not be null.
     * @see #getType
     */
    public void setType(Class type)
    {
        if (type == null)
        {
            // A null type is rejected here. It arises only from init, when no type was stored,
            // meaning any type.
            throw new ConfigServiceRuntimeException("ad-set-type-is-null");
        }
        m_type = type;
    }

    /**
     * Get a property.  Property names must adhere to the pattern:
     * "[reserved prefix].[catagory].[name]"
     * where "[reserved prefix]" is either WS or mx and "[name]"
     * is the name of the property.
     * @param propertyName The name of the property to get.
     * @return The property value or null if no property with the given
     * name.
     */    
    public Object getProperty(String propertyName)
    {
        if (m_properties != null)
        {
            return m_properties.getProperty(propertyName);
        }
        return null;
    }
    
    /**
     * Set a property.  Property names must adhere to the pattern:
     * "[reserved prefix].[catagory].[name]"
     * where "[reserved prefix]" is either WS or mx and "[name]"
     * is the name of the property.
     * @param propertyName The name of the property to set.
     * @param propertyValue The value of the property.
     * @exception ConfigServiceException Thrown if value can't be set.
     */    
    public void setProperty(String propertyName, Object propertyValue) throws ConfigServiceException
    {
        if (m_properties != null)
        {
            m_properties.setProperty(propertyName, propertyValue);
            // the compiled type follows the properties: built again on next use
            m_xsSimpleType = null;
            
            // tree has been modified
            if (m_owner != null)
            {
                ((ConfigTypeImpl)m_owner).setModified();
            }
        }
    }

    /**
     * Remove a property.  Property names must adhere to the pattern:
     * "[reserved prefix].[catagory].[name]"
     * where "[reserved prefix]" is either WS or mx and "[name]"
     * is the name of the property.
     * @param propertyName The name of the property to remove.
     * @return The value of the removed property.
     * @exception ConfigServiceException Thrown if the property can't be
     * removed.
     */    
    public Object removeProperty(String propertyName) throws ConfigServiceException
    {
        if (m_properties != null)
        {
            Object obj =  m_properties.removeProperty(propertyName);
            m_xsSimpleType = null;
            
            // tree has been modified
            if (m_owner != null && obj != null)
            {
                ((ConfigTypeImpl)m_owner).setModified();
            }
            
            return obj;
        }
        return null;
    }
        
    /* (non-Javadoc)
     * @see com.bradetec.mx.config.IAttributeDescription#getPropertyNames()
     */
    public Set getPropertyNames()
    {
        return m_properties.getPropertyNames();    
    }
    
    /**
     * Get the collection of attribute descriptions that belong to this attribute.
     * @return Get this IAttributeDescription's contained IAttributeDescriptions.
     */
    public AttributeDescriptionMapImpl getAttributeDescriptions()
    {
        return m_attributeDescriptions;
    }
    
    /**
     * Get a contained attribute description with the given name.
     * @param attributeName The name of the contained IAttributeDescription to get.
     * @return The specified IAttributeDescription or null if no
     * IAttributeDescription exists with the given name.
     */
    public IAttributeDescription getAttributeDescription(String attributeName)
    {
        return m_attributeDescriptions.getAttributeDescription(attributeName);
    }
    
    /**
     * Set a contained attribute description with the given name.
     * @param attributeName The name of the contained IAttributeDescription to set.
     * @param attributeValue The contained attribute description to add to
     * this attribute description.
     */
    public void setAttributeDescription(String attributeName, IAttributeDescription attributeValue) throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription(attributeName, attributeValue);
    }
    
    /**
     * Remove an attribute description.
     * @param attributeName The name of the attribute description remove.
     * @return The removed attribute description or null if no attribute description
     * was found with the given name.
     * @throws ConfigServiceException
     */
    public IAttributeDescription removeAttributeDescription(String attributeName)
        throws ConfigServiceException
    {
        return m_attributeDescriptions.removeAttributeDescription(attributeName);
    }
        
    /**
     * Get a collection of contained IAttributeDescription names.
     * @return The names of all the contained IAttributeDescriptions that belong
     * to this IAttributeDescription as a Java Set of String objects.
     */
    public Set getAttributeDescriptionNames()
    {
        return m_attributeDescriptions.getAttributeDescriptionNames();
    }

    /**
     * Get the IAttributeDescription corresponding to the location in an IAttributeDescription
     * described by the starting IAttributeDescription and an IConfigPath.
     * @param path A path to a IAttributeDescription in an IConfigType
     * @return The sub IAttributeDescription at the specified location of this attributeDescription
     * or null if no IAttributeDescription exists.
     * @see #setAttributeDescription(IConfigPath, IAttributeDescription)
     * @see #removeAttributeDescription(IConfigPath)
     */
    public IAttributeDescription getAttributeDescription(IConfigPath path)
    {
        return m_attributeDescriptions.getAttributeDescription(path);
    }
    
    /**
     * Set the IAttributeDescription object corresponding to the location of this 
     * attribute description described by the starting attribute description and an IConfigPath.
     * @param path A path to an IAttributeDescription object to write within an IAttribute.
     * @param attributeValue The new IAttributeDescription to set at the specified location
     * of this attribute description.
     * @see #getAttributeDescription(IConfigPath)
     * @see #removeAttributeDescription(IConfigPath)
     */
    public void setAttributeDescription(IConfigPath path, IAttributeDescription attributeValue)
        throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription(path, attributeValue);
    }

    /**
     * Removed an IAttributeDescription at the specified location described by the 
     * starting attribute description and an IConfigPath.
     * @param path A path to a IAttributeDescription object to remove within an IAttribute.
     * @return The removed object or null if no object was removed.
     * @see #getAttributeDescription(IConfigPath)
     * @see #setAttributeDescription(IConfigPath, IAttributeDescription)
     */
    public IAttributeDescription removeAttributeDescription(IConfigPath path)
        throws ConfigServiceException
    {
        return m_attributeDescriptions.removeAttributeDescription(path);
    }

    /**
     * Check validity of an attribute value.  
     * @param value The attribute value to check.
     * @throws ConfigServiceException If value is not a valid
     * member of this type.
     */
    public void validate(Object value) throws ConfigServiceException
    {
        // retrieve simple type
        retrieveSimpleType();
        
        // null attribute value
        if (value == null)
        {
            // The simple type is built before this check. A description without
            // "mx.config.simpleTypeName" therefore fails with that error even for a null value.
            throw new ConfigAttributeException(null, "config-attr-val-is-null");
        }
        
        // nested IAttributeList attribute lists can't be validated at this level
        // have to be verified at leaf level.
        if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
        {
            // A map or list has no single simple value. Its elements are checked against the
            // descriptions of its leaves instead.
            throw new ConfigAttributeException(null, "config-attr-val-can-not-validate", new Object[]{value,m_type.getName()});
        }

        // ConfigReference
        else if (value instanceof ConfigReference)
        {
            // A ConfigReference skips the isInstance check below and is accepted only where the
            // type is IConfigElement or any type (null).
            if (m_type != null && m_type != IConfigElement.class)
            {
                throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", new Object[]{value,IConfigElement.class.getName(),m_type.getName()});
            }
        }

        // value object type; any type (null) takes any value
        else if (m_type != null && !m_type.isInstance(value))
        {
            throw new ConfigAttributeException(null, "config-attr-val-incorrect-type", new Object[]{value,value.getClass().getName(),m_type.getName()});
        }

        try
        {
            // run validation
            ValidatedInfo validatedinfo = new ValidatedInfo();
            // The value is checked in its string form against the compiled facets. Facet
            // violations are rethrown as ConfigTypeException, keeping the Xerces key and
            // arguments.
            m_xsSimpleType.validate(Util.toString(value), new ValidationState(), validatedinfo);
        }
        catch (InvalidDatatypeValueException e)
        {
            // reraise as type mismatch
            throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
        }
    }

    /**
     * Convert content to an attribute value.  
     * @param content The string representation of an attribute value.
     * @return the converted value
     * @throws ConfigServiceException If value is not a valid
     * member of this type.
     */
    public Object validate(String content) throws ConfigServiceException
    {
        // retrieve simple type
        retrieveSimpleType();
        
        // null attribute value
        if (content == null)
        {
            // Like validate(Object), this builds the simple type first, so a missing simple type
            // name is reported before a null content.
            throw new ConfigServiceException("ad-validate-content-is-null", new Object[]{content});
        }
        
        // nested IAttributeList/IAttributeMap attribute lists can't be validated at this level
        // have to be verified at leaf level.
        if (m_type == IAttributeMap.class || m_type == IAttributeList.class)
        {
            // Lists and maps cannot be produced from a single string.
            throw new ConfigServiceException("ad-validate-content-invalid-type");
        }
        
        try
        {
            // run validation
            Object value = m_xsSimpleType.validate(content, new ValidationState(), new ValidatedInfo());
            
            // convert object
            if (getType() == Integer.class)
            {
                // intValue() drops any fraction and keeps only the low 32 bits. For example "12.9"
                // gives 12 and "4294967297" gives 1.
                BigDecimal bd = new BigDecimal(value.toString()); 
                value = new Integer(bd.intValue());
            }
            else if (getType() == Long.class)
            {
                BigDecimal bd = new BigDecimal(value.toString()); 
                // longValue() likewise drops any fraction and keeps only the low 64 bits.
                value = new Long(bd.longValue());
            }
            else if (getType() == BigDecimal.class)
            {
                value = new BigDecimal(value.toString());
            }
            else if (getType() == IConfigElement.class)
            {
                // The validated string is passed through Util.url2Name and wrapped as a reference
                // bound to this server.
                value = new ConfigReference(Util.url2Name((String)value), m_configServer);
            }
            else if (getType() == byte[].class)
            {
                // Hex text becomes raw bytes, two digits per byte. For example "0AFF" gives {0x0A,
                // (byte)0xFF}.
                value = HexBin.decode(value.toString());
            }
            else if (getType() == java.util.Date.class)
            {
                // The dateTime type's actual value is an XSDateTime; a text without time zone is
                // read in the local one (as ConfigTypeDocument reads default values).
                value = ((XSDateTime)value).getXMLGregorianCalendar().toGregorianCalendar().getTime();
            }
    
            return value;
        }
        catch (InvalidDatatypeValueException e)
        {
            // reraise as ConfigTypeException
            throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
        }
    }

    /**
     * Retrieve precompiled xsd:simpleType form of this IAttributeDescription if not done yet.
     */
    private void retrieveSimpleType() throws ConfigServiceException
    {
        // Built on first use and then reused until a property is set or removed (or in a clone).
        if (m_xsSimpleType == null)
        {
            m_xsSimpleType = buildSimpleType();
        }
    }

    public void toAttributeSet(IAttributeSet attrSet)
    {
        try
        {
            // description
            attrSet.setStringAttribute(DESCRIPTION_ATTRIBUTE, getDescription());
            
            // type
            if (getType() != null)
            {
                attrSet.setStringAttribute(TYPE_ATTRIBUTE, getType().getName());
            }

            // add properties
            IAttributeSet attributeProperties = attrSet.createAttributeSet(PROPERTIES_ATTRIBUTE);
            m_properties.toAttributeSet(attributeProperties);

            // add child attribute descriptions
            m_attributeDescriptions.toAttributeSet(
                attrSet.createAttributeSet(ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE));
        }
        catch(Exception e)
        {
            throw new ConfigServiceRuntimeException("ad-to-attr-set-failed", e);
        }
    }


    /**
     * Build xsd:simpleType for compiled validation.
     */
    protected XSSimpleType buildSimpleType() throws ConfigServiceException
    {
        try
        {
            // propety map source
            PropertyMapImpl properties = m_properties;

            // build name restriction of base attribute type name to atomic validation.
            Object tmp = properties.getProperty("mx.config.simpleTypeName");
            // Without a base type name no simple type can be built, so neither validate method can
            // succeed for this description.
            if (tmp == null)
            {
                throw new ConfigServiceException("ad-build-simple-type-not-atomic");
            }
            String simpleTypeName = (String)tmp;
            
            // restriction base
            XSSimpleType baseType = SchemaDVFactory.getInstance().getBuiltInType(simpleTypeName);
            // An anonymous restriction of the built-in base type. It carries no facets until
            // applyFacets below.
            XSSimpleType simpleType = SchemaDVFactory.getInstance().createTypeRestriction(null, null, XSConstants.DERIVATION_NONE, baseType, null);
          
            // build restriction facets
            Object property = null;
            XSFacets facets = new XSFacets();
            // Bit mask of the facets actually supplied. applyFacets reads only the XSFacets fields
            // whose FACET_* bit is set here, so each field assignment must be paired with its bit.
            short presentFacets = XSSimpleType.FACET_NONE;
            
            if ((property = properties.getProperty("mx.config.whiteSpace")) != null)
            {
                // Numeric facet properties must be stored as Long and are narrowed here. A value
                // of another class fails the cast and is reported as ad-build-simple-type-failed.
                facets.whiteSpace = ((Long)property).shortValue();
                presentFacets |=  XSSimpleType.FACET_WHITESPACE;
            }
            if ((property = properties.getProperty("mx.config.length")) != null)
            {
                facets.length = ((Long)property).intValue();
                presentFacets |=  XSSimpleType.FACET_LENGTH;
            }
            if ((property = properties.getProperty("mx.config.minLength")) != null)
            {
                facets.minLength = ((Long)property).intValue();
                presentFacets |=  XSSimpleType.FACET_MINLENGTH;
            }
            if ((property = properties.getProperty("mx.config.maxLength")) != null)
            {
                facets.maxLength = ((Long)property).intValue();
                presentFacets |=  XSSimpleType.FACET_MAXLENGTH;
            }
            if ((property = properties.getProperty("mx.config.totalDigits")) != null)
            {
                facets.totalDigits = ((Long)property).intValue();
                presentFacets |=  XSSimpleType.FACET_TOTALDIGITS;
            }
            if ((property = properties.getProperty("mx.config.fractionDigits")) != null)
            {
                facets.fractionDigits = ((Long)property).intValue();
                presentFacets |=  XSSimpleType.FACET_FRACTIONDIGITS;
            }
            
            // Each list entry must be a map holding "mx.config.regex.pattern".
            if ((property = properties.getProperty("mx.config.pattern")) != null)
            {
                AttributeListImpl enumerationDesc = (AttributeListImpl)property;
                ListIterator iterator = enumerationDesc.listIterator();
                while (iterator.hasNext())
                {
                    AttributeMapImpl regexDesc = (AttributeMapImpl)iterator.next();
                    if (facets.pattern == null)
                    {
                        facets.pattern = (String)regexDesc.getAttribute("mx.config.regex.pattern");   
                    }
                    else
                    {
                        // Several regex entries are joined into one pattern string, any of them
                        // matching. For example "a+" and "[0-9]" give "a+|[0-9]" (a blank would be
                        // part of the pattern).
                        facets.pattern += "|" + (String)regexDesc.getAttribute("mx.config.regex.pattern");
                    }
                }
                
                presentFacets |=  XSSimpleType.FACET_PATTERN;
            }
            // Entries must be Strings. They are collected in list order, and an empty list still
            // sets the enumeration bit with no Vector.
            if ((property = properties.getProperty("mx.config.enumeration")) != null)
            {
                AttributeListImpl enumerationDesc = (AttributeListImpl)property;
                ListIterator iterator = enumerationDesc.listIterator();
                while (iterator.hasNext())
                {
                    String enumeration = (String)iterator.next();   
                    if (facets.enumeration == null)
                    {
                        facets.enumeration = new java.util.Vector();
                    }
                    facets.enumeration.add(enumeration);
                }
                presentFacets |=  XSSimpleType.FACET_ENUMERATION;
            }
            
            // Bounds are passed as text, so a Long, BigDecimal or String property all work. The
            // base type parses them when the facets are applied.
            if ((property = properties.getProperty("mx.config.maxInclusive")) != null)
            {
                facets.maxInclusive = property.toString();
                presentFacets |=  XSSimpleType.FACET_MAXINCLUSIVE;
            }
            if ((property = properties.getProperty("mx.config.maxExclusive")) != null)
            {
                facets.maxExclusive = property.toString();
                presentFacets |=  XSSimpleType.FACET_MAXEXCLUSIVE;
            }
            if ((property = properties.getProperty("mx.config.minExclusive")) != null)
            {
                facets.minExclusive = property.toString();
                presentFacets |=  XSSimpleType.FACET_MINEXCLUSIVE;
            }
            if ((property = properties.getProperty("mx.config.minInclusive")) != null)
            {
                facets.minInclusive = property.toString();
                presentFacets |=  XSSimpleType.FACET_MININCLUSIVE;
            }

            // compile simple type
            ValidationContext validationContext = new ValidationState();
            // Facets are checked against the base type and against each other here. An
            // inconsistent set, such as minLength above maxLength, throws
            // InvalidDatatypeFacetException, which is rethrown as ConfigTypeException.
            simpleType.applyFacets(facets, presentFacets, XSSimpleType.FACET_NONE, validationContext);
            
            return simpleType;
        }
        catch (InvalidDatatypeFacetException e)
        {
            // rethrow customized as configtype exception
            throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
        }
        catch (Exception e)
        {
            // build failed
            throw new ConfigServiceException("ad-build-simple-type-failed", e);
        }
    }

    protected void setOwner(IConfigType type)
        throws ConfigServiceException
    {
        // Giving it to the type that already owns it again (as a refresh of the type does) is no
        // new owner.
        if (m_owner != null && type != null && m_owner != type)
        {
            throw new ConfigServiceException("ad-set-owner-already-owned", new Object[]{type.getName(), m_owner.getName()});
        }

        // Ensure that the contained attributes are configured to have the
        // new owner.
        m_attributeDescriptions.setOwner(type);

        m_owner = type;
    }
}
