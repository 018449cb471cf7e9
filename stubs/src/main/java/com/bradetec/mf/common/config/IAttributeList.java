/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Ordered list of typed attribute values (the items may be nested sets and lists).
 */
public interface IAttributeList
{
	/** Number of items. */
	int getCount();

	/** Item at the index (a live nested set or list, or a value). */
	Object getItem(int i);

	/** Appends a new empty attribute set and returns it. */
	IAttributeSet addNewAttributeSetItem() throws ConfigException;

	/** Appends a new empty attribute list and returns it. */
	IAttributeList addNewAttributeListItem() throws ConfigException;

	void addStringItem(String v) throws ConfigException;

	void addIntegerItem(Integer v) throws ConfigException;

	void addLongItem(Long v) throws ConfigException;

	void addDecimalItem(BigDecimal v) throws ConfigException;

	void addDateItem(Date v) throws ConfigException;

	void addBooleanItem(Boolean v) throws ConfigException;

	void addReferenceItem(Reference v) throws ConfigException;

	void addBytesItem(byte[] v) throws ConfigException;
}
