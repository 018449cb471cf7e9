/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * Named, nested map of typed attribute values. Values are String, Integer, Long, BigDecimal,
 * Boolean, Date, byte[], Reference, nested IAttributeSet and IAttributeList. Setting a null value
 * deletes the attribute.
 */
public interface IAttributeSet
{
	/** The value of the attribute, or null when absent. */
	Object getAttribute(String n);

	/** A new map from name to (live) value for this level. */
	HashMap getAttributes();

	/** Metadata of the attribute; never null. */
	IAttributeMetaData getAttributeMetaData(String n);

	/** Names deleted relative to the template of an instance element (or recorded by deleteAttribute); never null. */
	String[] getDeletedAttributesInThisSubclassed();

	/** Creates (or replaces with) an empty nested set and returns it. */
	IAttributeSet createAttributeSet(String n) throws ConfigException;

	/** Creates (or replaces with) an empty nested list and returns it. */
	IAttributeList createAttributeList(String n) throws ConfigException;

	/** Deletes the attribute; deleting an inherited or absent name records it as deleted. */
	void deleteAttribute(String n) throws ConfigException;

	void setStringAttribute(String n, String v) throws ConfigException;

	void setLongAttribute(String n, Long v) throws ConfigException;

	void setIntegerAttribute(String n, Integer v) throws ConfigException;

	void setBooleanAttribute(String n, Boolean v) throws ConfigException;

	void setDecimalAttribute(String n, BigDecimal v) throws ConfigException;

	void setDateAttribute(String n, Date v) throws ConfigException;

	void setBytesAttribute(String n, byte[] v) throws ConfigException;

	void setReferenceAttribute(String n, Reference v) throws ConfigException;
}
