package com.bradetec.mx.config;

import java.util.Set;

/**
 * Read access to a (possibly nested) attribute description: its Java type, its properties
 * (facets, default, fixed, occurrences ...), its child descriptions, and validation of values.
 * <p>
 * Cloneable: AttributeDescriptionImpl.clone() relies on Object.clone(), and descriptions are
 * copied whenever they are set into a type (Util.validateAttributeDescriptionValue).
 */
public interface IAttributeDescription extends Cloneable
{
	/** The length of a list without an upper bound */
	public static final Long LENGTH_UNBOUNDED = new Long(-1);

	public Class getType();

	public Object getProperty( String propertyName );

	public Set getPropertyNames();

	public IAttributeDescription getAttributeDescription( String attributeName );

	public IAttributeDescription getAttributeDescription( IConfigPath path );

	/** The child description names, in their order */
	public Set getAttributeDescriptionNames();

	public void validate( Object value ) throws ConfigServiceException;

	/** Converts the text form of a value to its typed value and validates it */
	public Object validate( String content ) throws ConfigServiceException;
}
