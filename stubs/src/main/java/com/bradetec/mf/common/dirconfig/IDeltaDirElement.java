/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.dirconfig;

/**
 * Changes to a loaded element, made by IDirElement.doneUpdate. Its identity holds the element's
 * name and the version the changes are based on.
 */
public interface IDeltaDirElement extends com.bradetec.mf.common.config.IBasicElement
{
}
