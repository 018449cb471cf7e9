/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Applies a complete desired attribute state to a (loaded) element, so that its doneUpdate
 * gives only the differences.
 */
public class MergeUtil
{
	/**
	 * Sets every top-level value of modifications that differs in target, deletes the names
	 * recorded as deleted in modifications, and deletes target names missing from modifications;
	 * with isInstance, names target inherits from its template are kept instead.
	 */
	public static void mergeModifications(IDirElement target, IDirElement modifications, boolean isInstance) throws ConfigException
	{
		AttributeSet t = (AttributeSet)target.getAttributes();
		AttributeSet m = (AttributeSet)modifications.getAttributes();
		for (String name : m.getNames())
		{
			Object value = m.getAttribute(name);
			if (!AttributeSet.sameValue(value, t.getAttribute(name)))
			{
				t.put(name, AttributeSet.copyValue(value, false));
			}
		}
		for (String name : t.getNames())
		{
			if (m.getAttribute(name) == null && !(isInstance && t.getAttributeMetaData(name).isFromTemplate()))
			{
				t.deleteAttribute(name);
			}
		}
		for (String name : m.getDeletedAttributesInThisSubclassed())
		{
			if (m.getAttribute(name) == null)
			{
				t.deleteAttribute(name);
			}
		}
	}

	/** Same as mergeModifications(target, modifications, false). */
	public static void mergeModifications(IDirElement target, IDirElement modifications) throws ConfigException
	{
		mergeModifications(target, modifications, false);
	}
}
