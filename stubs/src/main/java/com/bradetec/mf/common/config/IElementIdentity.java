/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Identity of a directory element.
 */
public interface IElementIdentity
{
	/** Full directory path of the element, e.g. "/Containers/c1". */
	String getName();

	/** Element type, e.g. "MF_FILE". */
	String getType();

	/** Modification counter managed by the directory service. */
	long getVersion();

	/** Release version given when the element was made. */
	String getReleaseVersion();

	/** Creation time in milliseconds since the epoch. */
	long getCreationTimestamp();
}
