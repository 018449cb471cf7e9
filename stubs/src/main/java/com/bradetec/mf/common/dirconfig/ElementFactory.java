/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.DirElement;
import com.bradetec.mf.common.config.impl.ElementIdentity;

/**
 * Makes new (not yet stored) elements, with version 0 and the current time as creation time.
 * Null arguments are allowed (a scratch element).
 */
public class ElementFactory
{
	public static IDirElement createElement(String name, String type, String releaseVersion)
	{
		return createElement(name, type, releaseVersion, false);
	}

	/** With isTemplate true, the element is a template that instance elements can name. */
	public static IDirElement createElement(String name, String type, String releaseVersion, boolean isTemplate)
	{
		return new DirElement(newIdentity(name, type, releaseVersion), new AttributeSet(), null, isTemplate);
	}

	/**
	 * Makes an instance of the named template. Fill it with the complete attributes (the
	 * template's plus its own); when stored, values equal to the template's are kept as
	 * inherited and template names missing here are kept as deleted.
	 */
	public static IDirElement createInstanceElement(String name, String type, String releaseVersion, String templateName)
	{
		return new DirElement(newIdentity(name, type, releaseVersion), new AttributeSet(), templateName, false);
	}

	private static ElementIdentity newIdentity(String name, String type, String releaseVersion)
	{
		return new ElementIdentity(name, type, releaseVersion, 0, System.currentTimeMillis());
	}
}
