/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

/**
 * Marker type, used only as a parameter type by the project.
 */
public interface INextVersionToken
{
}
