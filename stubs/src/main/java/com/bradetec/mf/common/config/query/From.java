/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * Base of the from clauses of a query.
 */
public abstract class From implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
