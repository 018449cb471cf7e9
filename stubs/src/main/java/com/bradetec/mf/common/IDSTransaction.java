/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Directory transaction (always a DSTransaction); see IDirectoryFileSystemService.executeTransaction.
 */
public interface IDSTransaction
{
	void addDeleteElement(String n);

	/** Attach content: to a new element (create plus attach) or to a delta (update plus attach). */
	void addAttachBlob(IBasicElement e, java.io.InputStream s) throws java.io.IOException;

	void addCreateElement(IDirElement e);

	/** Replaces the meta attributes of the folder or element at the path. */
	void addSetAttributes(String p, java.util.HashMap m);
}
