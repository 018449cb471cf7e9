/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;

/**
 * Directory element.
 */
public interface IDirElement extends IBasicElement
{
	/** The live, modifiable attribute set. */
	IAttributeSet getAttributes();

	/** Name of the template of an instance element, or null. */
	String getSuperElementName();

	/** True for a template (super) element that instance elements can name. */
	boolean isTemplate();

	/**
	 * Ends the changes: a new element returns itself (an IDirElement); an element handed out by
	 * the directory service returns an IDeltaDirElement of the changes since it was loaded.
	 */
	IBasicElement doneUpdate() throws ConfigException;

	/** A deep, modifiable, independent copy (an IDirElement). */
	IBasicElement createWritableClone();
}
