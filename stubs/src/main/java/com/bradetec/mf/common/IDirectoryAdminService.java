/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Administrative side of the directory service.
 */
public interface IDirectoryAdminService
{
	String getDirectoryServiceReleaseVersion() throws DirectoryServiceException;

	/** XML of the folder subtree or element at the path. */
	String exportDirectoryToXML(String p) throws DirectoryServiceException;

	/** XML of the element at the path. */
	String exportElementToXML(String p) throws DirectoryServiceException;

	/** Creates or replaces the folders and elements of the XML. */
	void importFromXML(String x) throws DirectoryServiceException;

	/** In one step: deletes the named elements that exist, then stores the elements or deltas; o is not used. */
	void setElements(IBasicElement[] e, String[] n, Object o) throws DirectoryServiceException;

	/** Deletes the element; o is not used. */
	void deleteElement(String p, Object o) throws DirectoryServiceException;
}
