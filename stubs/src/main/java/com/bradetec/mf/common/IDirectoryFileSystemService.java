/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Directory service: a tree of folders holding elements, with meta attributes on both and blobs
 * on elements. Paths are absolute ("/a/b"). The list maps hold "_FOLDER_NAME" (full path) for a
 * folder or "_ELEMENT_IDENTITY" (IElementIdentity) for an element, plus the stored meta
 * attributes; each call returns fresh maps.
 */
public interface IDirectoryFileSystemService
{
	/** A ping; the number of changes executed so far. */
	int getDirectoryServiceVersion() throws DirectoryServiceException;

	String getDomain();

	/** Saves and releases the service. */
	void close() throws DirectoryServiceException;

	/** A new, empty DSTransaction. */
	IDSTransaction createTransaction();

	/** Executes the actions in order, later ones seeing earlier ones; all or none. */
	void executeTransaction(IDSTransaction t) throws DirectoryServiceException;

	/** The element at the path (a copy whose doneUpdate gives a delta), or null. */
	IDirElement getFSElement(String p, boolean u) throws DirectoryServiceException;

	/** The elements directly inside the folder. */
	IDirElement[] getFSElements(String p, boolean u) throws DirectoryServiceException;

	/** The elements matching the query. */
	IDirElement[] getFSElements(Query q, boolean u) throws DirectoryServiceException;

	/** Creates the element (and missing parent folders). */
	void createFSElement(IDirElement e) throws DirectoryServiceException;

	void updateFSElement(IDeltaDirElement d) throws DirectoryServiceException;

	void deleteFSElement(String p) throws DirectoryServiceException;

	/** Meta attributes of a folder or element as a list map, or null when nothing exists there. */
	HashMap getMetaAttributes(String p) throws DirectoryServiceException;

	/** Creates the folder and missing parents; an existing folder is an error unless ok. */
	void createFolder(String p, boolean ok) throws DirectoryServiceException;

	/** Like mkdir: fails if the folder exists. */
	void createFolder(String p) throws DirectoryServiceException;

	/** Like rmdir: fails unless the folder exists and is empty. */
	void deleteFolder(String p) throws DirectoryServiceException;

	Map[] listFolders(String p) throws DirectoryServiceException;

	/** Every folder except the root. */
	Map[] listAllFolders() throws DirectoryServiceException;

	Map[] listFSElements(String p) throws DirectoryServiceException;

	/** Direct children: folders when sub is set, and elements whose name ends with ext (null: all). */
	Map[] listFSAll(String p, boolean sub, String ext) throws DirectoryServiceException;

	/** All descendants: folders when d is set, elements when f is set (filtered by ext). */
	ArrayList<HashMap> recursiveList(String p, boolean d, boolean f, String ext) throws DirectoryServiceException;

	/** Renames an element, or a folder with its contents. */
	void rename(String o, String n) throws DirectoryServiceException;

	void renameFolder(String o, String n) throws DirectoryServiceException;

	void renameFile(String o, String n) throws DirectoryServiceException;

	/** Copies elements like cp; '*' wildcards are allowed in the last component of f. */
	void copyFiles(String f, String t) throws DirectoryServiceException;

	/** The element's blob, or null when it has none. */
	IBlob getFSBlob(String p, boolean u) throws DirectoryServiceException;

	/** Applies the delta and removes the element's blob. */
	void detachFSBlob(IDeltaDirElement d) throws DirectoryServiceException;

	/** A zip of the named elements' blobs (entries: path without the leading '/'). */
	IBlob getFiles(String[] p) throws DirectoryServiceException;

	/** A zip of the MF_FILE elements under the folder. */
	IBlob getFiles(String p, boolean r, String ext) throws DirectoryServiceException;

	/** Drops references to missing elements, outside the excluded folders. */
	void repairReferences(String[] ex) throws DirectoryServiceException;
}
