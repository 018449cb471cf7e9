package com.bradetec.mx.config;

/**
 * A named, versioned configuration type; the root attribute description of its beans.
 */
public interface IConfigType extends IAttributeDescription
{
	public String getName();

	public String getVersion();

	public IConfigType getSuper();

	public void setAttributeDescription( String attributeName, IAttributeDescription attributeValue ) throws ConfigServiceException;
}
