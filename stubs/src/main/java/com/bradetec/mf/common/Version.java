/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

/**
 * Version of this stand-in framework.
 */
public class Version
{
	/** Release version reported by the local directory service. */
	public static final String RELEASE_VERSION = "1.0.0";

	/** Human readable version text. */
	public static String getVersionText()
	{
		return "Local directory service stand-in " + RELEASE_VERSION;
	}
}
