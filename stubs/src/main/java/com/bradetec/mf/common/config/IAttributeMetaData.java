/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Metadata of one attribute in an attribute set.
 */
public interface IAttributeMetaData
{
	/** True when the value is inherited from the template of an instance element. */
	boolean isFromTemplate();
}
