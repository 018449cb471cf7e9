/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Binary content attached to an element.
 */
public interface IBlob
{
	/** A new stream over the content, or null when there is none. */
	java.io.InputStream getBlobStream();
}
