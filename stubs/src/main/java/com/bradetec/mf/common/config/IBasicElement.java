/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Common supertype of directory elements and their deltas.
 */
public interface IBasicElement
{
	/** Identity of the element (name, type, versions, creation time). */
	IElementIdentity getIdentity();
}
