/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * Base of the expressions of a where clause.
 */
public abstract class BooleanExpression implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;
}
