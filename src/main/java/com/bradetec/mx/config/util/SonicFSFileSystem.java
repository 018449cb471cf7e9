package com.bradetec.mx.config.util;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.impl.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.management.ObjectName;

/**
 * Provides the browsing/manipulation of MF files and folders.
 *
 */
public class SonicFSFileSystem
{
	public static final String SCHEME = "sonicfs";
	/**
	 * Stateless, so one shared instance serves every sort.
	 */
	public static final Comparator<SonicFSFile> COMPARATOR = new AlphaComparator();
	
	/**
	 * Attribute names written on every file element that createFile makes.
	 */
	protected static final String CREATION_TIME		= "CREATION_TIME";
	protected static final String LAST_MODIFIED_TIME	= "LAST_MODIFIED_TIME";
	protected static final String SIZE					= "SIZE";
	protected static final String CREATED_BY			= "CREATED_BY";
	protected static final String PERMISSIONS 			= "PERMISSIONS";
	protected static final String HIDDEN 				= "HIDDEN";
	/**
	 * Used both as the element type and inside the TOOL_ATTRIBUTES marker "TYPE=MF_FILE".
	 */
	protected static final String FILE_TYPE				= "MF_FILE";
	protected static final String TOOL_ATTRIBUTES		= "TOOL_ATTRIBUTES";

	protected IDirectoryFileSystemService m_dfs;
	protected String m_user;

	 /**
	  * The path-separator character, always <code>'/'</code>.
	  */
	public static final char separatorChar = '/';

	/**
	 * The path-separator character, represented as a string
	 * for convenience.  This string contains a single character, namely
	 * <code>{@link #separatorChar}</code>.
	 */
	public static final String separator = "/";

	/**
	 * Constructor given an existing IDirectoryFileSystemService
	 *
	 * @param dfs		IDirectoryFileSystemService
	 * @param user		User account
	 */
	public SonicFSFileSystem(IDirectoryFileSystemService dfs, String user)
	{
		m_dfs = dfs;
		m_user = user;
	}

	/**
	 * Constructor given an existing JMSConnectorClient
	 *
     * @param connector JMSConnectorClient
     * @param domain DomainName
	 * @param user		User account
     *
	 * @throws SonicFSException thrown if fails to connect to DS.
	 **/
	public SonicFSFileSystem(JMSConnectorClient connector, String domain, String user) throws SonicFSException
	{
        try {
            // Example: domain "Domain1" gives "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE".
            m_dfs      = new DirectoryServiceProxy( connector, new ObjectName( domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE") );

            // check connectivity to the server
            m_dfs.getDirectoryServiceVersion();

            m_user = user;
        }
        catch (Exception e) {
            // A bad domain name, an unreachable server or a failed version call all surface as
            // this one exception.
            throw new SonicFSException( "Failed to connect to Directory Service", e );
        }
	}

	public void close() throws SonicFSException {
		try {
			// This closes the service object that is also handed out by getDirectoryService.
			m_dfs.close();
		} catch (Exception e) {
			throw new SonicFSException( "Failed to close the DIrectory Service " + e.getMessage(), e );
		}
	}

	/**
	* Return this SonicFSFileSystem's IDirectoryFileSystemService
	*
	* @return	IDirectoryFileSystemService
	*/
	public IDirectoryFileSystemService getDirectoryService( )
	{
		return m_dfs;
	}

	/**
	* Return the User account
	*
	* @return	User account
	*/
	public String getUser( )
	{
		return m_user;
	}

	/**
	 * Return the name of the root directory
	 */
	public String getRoot( )
	{
		return "/";
	}

	/**
	 * Return the root directory file
	 */
	public SonicFSFile getRootFile( )
	{
		return SonicFSFile.createDirectory(getRoot());
	}

	/**
	 * Returns a list of all elements with starting with the path prefix and
	 * if listSubFolders is true also contains the elements in any sub-directories.
	 * @param path The path prefix
	 * @param listSubFolders if true, the sub-directories are listed recursively
	 *
	 * @return the list of all relative paths
	 */
	public String[] list( String path, boolean listSubFolders ) throws SonicFSException {
		return list(path, listSubFolders, true, null);
	}

	/**
	 * return list of folders and/or files
	 * @param path root path
	 * @param recurse true for recursing
	 * @param showDirs true for returning folder entries
	 * @param extension required file name suffix
	 * @return array of matching folder and/or file names
	 * @throws SonicFSException
	 */
	public String[] list( String path, boolean recurse, boolean showDirs, String extension) throws SonicFSException
	{
		// A '*' in the last component lists each matching entry of its folder.
		String[] matches = matchWildcard(path);
		if (matches != null) {
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < matches.length; i++) {
				result.addAll(Arrays.asList(list(matches[i], recurse, showDirs, extension)));
			}
			return result.toArray(new String[result.size()]);
		}

		// A path that names a file lists as itself alone.
		if (isFile(path)) {
			return new String[] { path };
		}

		path = SonicFSFile.getCanonicalDirPath(path);

		if(!recurse){
			// In non-recursive mode showDirs is passed as the include-subfolders flag.
			return list(path, extension, showDirs);
		}

		ArrayList<HashMap> childrenMaps = new ArrayList<HashMap>();

		ArrayList<String> result = new ArrayList<String>(childrenMaps.size());

		boolean isFile = isFile(path);

        // either include directory in result set or this is a file name (not folder)
        if(showDirs || isFile)
            result.add(path);

		try {
			childrenMaps = m_dfs.recursiveList(path, showDirs, true, extension);
		} catch (DirectoryServiceException dirE) {
			throw new SonicFSException( "Unable to list the contents of folder " + path, dirE );
		}

		for( HashMap map : childrenMaps )
		{
			String folderName = (String)map.get("_FOLDER_NAME");
			IElementIdentity id = (IElementIdentity)map.get("_ELEMENT_IDENTITY");

			// Folder entries are kept only when showDirs is set and the folder is real. Every
			// other entry is tested as a file.
			if(folderName != null && showDirs && isRealFolder(map)){
				result.add(folderName + separatorChar);
				continue;
			}
			String name = getValidFileName(map);
			if (null != name){
				// The recursive listing returns full element names, while the non-recursive one
				// returns only the last path segment.
				result.add(id.getName());
			}
		}
		Collections.sort(result);
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Return a list of all files and folders starting with the provided path.
	 *
	 * @param path	The path
	 *
	 * @return a list of Strings representing the files and folders
	 *
	 * @throws SonicFSException if the specified path is not a valid directory
	 *
	 */
	public String[] list( String path ) throws SonicFSException
	{
		return list(path, null, true);
	}

	/**
	 * Return a list of files and folder names found in the given path that match the given extension.
	 */
	private String[] list(String path, String fileExtension, boolean includeSubfolders) throws SonicFSException
	{
		String usePath = path;
		// The only retry is for exactly "/workspace/", which is tried again without the trailing
		// separator.
		if( !isDirectory(usePath) ){
			// try again without the trailing separator
			if(usePath.equals("/workspace/"))
				usePath = "/workspace";
			if( !isDirectory(usePath) )
				throw new SonicFSException( "'" + path + "' is not a valid directory" );
		}

	try{
			String name = null;
			List<String> result = new ArrayList<String>();
			Map[] maps = m_dfs.listFSAll( usePath, includeSubfolders, fileExtension);
			for(int i = 0; i < maps.length; i++ ){
				name = (String)maps[i].get("_FOLDER_NAME");
				if (name != null){
					if ( isRealFolder(maps[i]) ){
						// Keeps only the last path segment, and folders get a trailing separator.
						// Example: "/a/b" becomes "b/".
						result.add( name.substring( name.lastIndexOf(separatorChar) + 1 ) + separatorChar);
					}
				}else{
					name = getValidFileName(maps[i]);
					if (null != name){
						result.add( name.substring( name.lastIndexOf(separatorChar) + 1 ) );
					}
				}

			}
			Collections.sort(result);
			return result.toArray(new String[result.size()]);
	}catch(Exception e){
		throw new SonicFSException( "Failed to list '" + path + "' - "  + e.getMessage(), e );
	}
	}


	/**
	 * Return a list of files and folders found in the provided path as
	 * a list of SonicFSFile(s).
	 * This differs from the list() in that it returns the date/time/size
	 * information as well.
	 *
	 * @param path	The path
	 *
	 * @return a list of SonicFSFile objects representing the files and folders
	 *
	 * @throws SonicFSException if the specified path is not a valid directory
	 *
	 */
	public SonicFSFile[] listDetails( String path ) throws SonicFSException
	{
		// Folders come from listFolders and files from getFSElements filtered to MF_FILE. Both are
		// sorted together by full name.
		checkIsDirectory(path);

		try{
			List<SonicFSFile> result = new ArrayList<SonicFSFile>();

			Map[] maps = m_dfs.listFolders( path );
			addSonicFSFiles(maps, result);

			IDirElement[] elements = m_dfs.getFSElements(path, false);
			for( int i = 0; i < elements.length; i++ ){
				if( elements[i].getIdentity().getType().equals(FILE_TYPE) ) {
					result.add(SonicFSFile.createFile(elements[i]));
				}
			}
			Collections.sort(result, COMPARATOR);
			return result.toArray( new SonicFSFile[result.size()] );
		}catch(Exception e){
			throw new SonicFSException( "Failed to listDetails '" + path + "' - "  + e.getMessage(), e );
		}
	}


	/**
	 * List all directories at the specified path.
	 *
	 * @param path	The path
	 *
	 * @return a list of Strings representing the directories.
	 *
	 * @throws SonicFSException if the specified path is not a valid directory
	 * @throws SonicFSException if any error occurred retriving the folder contents.
	 *
	 */
	public String[] listFolders( String path ) throws SonicFSException
	{
		checkIsDirectory(path);

		try{
			Map[] maps = m_dfs.listFolders( path );
			List<String> res = new ArrayList<String>(maps.length);
			for( int i = 0; i < maps.length; i++ ){
				if (isRealFolder(maps[i])){
					res.add( (String)maps[i].get("_FOLDER_NAME") + separatorChar );
				}
			}
			Collections.sort(res);
			return res.toArray(new String[res.size()]);
		}catch(Exception e){
			throw new SonicFSException( "Failed to list '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * List all directories at the specified path as a list of SonicFSFile objects.
	 *
	 * @param path	The path
	 *
	 * @return a list of SonicFSFile objects representing the directories.
	 *
	 * @throws SonicFSException if the specified path is not a valid directory
	 * @throws SonicFSException if any error occurred retriving the folder contents.
	 *
	 */
	public SonicFSFile[] listFolderDetails(String path) throws SonicFSException
	{
		checkIsDirectory(path);

		try{
			Map[] maps = m_dfs.listFolders( path );
			List<SonicFSFile> res = new ArrayList<SonicFSFile>(maps.length);
			addSonicFSFiles(maps, res);
			Collections.sort(res, COMPARATOR);
			return res.toArray( new SonicFSFile[res.size()] );
		}catch(Exception e){
			throw new SonicFSException( "Failed to listFolderDetails '" + path + "' - "  + e.getMessage(), e );
		}
	}

	private void checkIsDirectory(String path) throws SonicFSException {
		if( !isDirectory(path) ){
			throw new SonicFSException( "'" + path + "' is not a valid directory" );
		}
	}

	private void addSonicFSFiles(Map[] maps, List<SonicFSFile> res) {
		for( int i = 0; i < maps.length; i++ ){
			if (isRealFolder(maps[i]))
				res.add( SonicFSFile.createDirectory((String)maps[i].get("_FOLDER_NAME")) );
		}
	}

	/**
	 * List all directories but does not return any sub-folders
	 * of folders that are not real folders.
	 *
	 * @return a list of SonicFSFile objects representing the directories.
	 *
	 * @throws SonicFSException if any error occurred retriving the folder contents.
	 *
	 */
	public SonicFSFile[] listAllFolderDetails( ) throws SonicFSException
	{
		try{
			Map[] maps = m_dfs.listAllFolders( );
			List<SonicFSFile> res = new ArrayList<SonicFSFile>(maps.length);
			List<String> remove = new ArrayList<String>();
			for(int i = 0; i < maps.length; i++){
				String name = (String)maps[i].get("_FOLDER_NAME");
				if (isRealFolder(maps[i])){
					res.add(SonicFSFile.createDirectory(name));
				}else{
					// Names of folders that are not real are collected so their subfolders can be
					// dropped too.
					remove.add(name);
				}
			}

			// drop the folders lying below folders that are not real folders
			removeDanglingSubFolders(res, remove);
			Collections.sort(res, COMPARATOR);
			return res.toArray( new SonicFSFile[res.size()] );
		}catch(Exception e){
			throw new SonicFSException( "Failed to listAllFolderDetails - " + e.getMessage(), e );
		}
	}

	/**
	 * List all directories but does not return any sub-folders
	 * of folders that are not real folders.
	 *
	 * @return a list of Strings representing the directories.
	 *
	 * @throws SonicFSException if any error occurred retriving the folder contents.
	 *
	 */
	public String[] listAllFolders( ) throws SonicFSException
	{
		try{
			Map[] maps = m_dfs.listAllFolders( );
			List<String> res = new ArrayList<String>();
			List<String> remove = new ArrayList<String>();
			for(int i = 0; i < maps.length; i++){
				String name = (String)maps[i].get("_FOLDER_NAME");
				if (isRealFolder(maps[i])){
					// The trailing separator is added so folder names match the form returned by
					// listFolders.
					if( !name.endsWith(separator) ){
						name += separator;
					}
					res.add(name);
				}else{
					remove.add(name);
				}
			}

			// drop the folders lying below folders that are not real folders
			removeDanglingSubFolders(res, remove);
			Collections.sort(res);
			return res.toArray(new String[res.size()]);
		}catch(Exception e){
			throw new SonicFSException( "Failed to listAllFolders - " + e.getMessage(), e );
		}
	}


	/**
	 * Return a SonicFSFile of the given path
	 *
	 * @param path	the path of the folder or file to obtain the details for
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile getDetails( String path ) throws SonicFSException
	{
		// "" and "/" both resolve to the root directory without a server call.
		if( path.length() == 0 || (path.length() == 1 && path.charAt(0) == '/')){
			return SonicFSFile.createDirectory("/");
		}

		try{
			Map meta = m_dfs.getMetaAttributes( path );

			// need to check if this is a folder foo/A/B/C
			// empty meta attributes are also treated as a folder
			if( meta == null ){
				throw new Exception( "'" + path + "' does not exist" );
			}
			else if( meta.isEmpty() || meta.get( "_FOLDER_NAME" ) != null ){
				return SonicFSFile.createDirectory(path);
			}else if( meta.get( "_ELEMENT_IDENTITY" ) == null ){
				throw new Exception( "'" + path + "' is not a valid file" );
			}
			else{
				IDirElement element = m_dfs.getFSElement( path, false );
				if ( (element != null) && element.getIdentity().getType().equals(FILE_TYPE) ){
					return SonicFSFile.createFile(element);
				}
				else{
					throw new Exception( "'" + path + "' is not a valid file" );
				}
			}
		}catch (Exception e){
			throw new SonicFSException( "Failed to get details for '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Return a detailed SonicFSFile of the given path,
	 * throws an exception if if path is a directory
	 *
	 * @param path	the path of the file to obtain the details for
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile getFileDetails( String path ) throws SonicFSException
	{
		SonicFSFile file = getDetails(path);

		if (file.isDirectory()) {
			throw new SonicFSException( "'" + path + "' is a directory" );
		}

		return file;
	}

	/**
	 * Return an array of SonicFSFile for the given paths
	 * @param path	the path of the files to obtain the details for
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile[] getDetails( String[] path ) throws SonicFSException
	{
		List<SonicFSFile> result = new ArrayList<SonicFSFile>();
		for(int i = 0; i < path.length; i++) {
			result.add( getDetails(path[i]) );
		}

		return result.toArray( new SonicFSFile[result.size()] );
	}

	/**
	 * Returns true if the path corresponds to a MF folder or a MF file
	 *
	 */
	public boolean exists(String path) {
	    // Any failure, including a lost connection, is reported as false. Each of these checks
	    // costs a server round trip.
	    try {
	         getDetails(path);
	         return true;
	    } catch (Exception e) {
	        return false;
		 }
	}

	/**
	 * Returns true if the path corresponds to a MF file, false otherwise
	 *
	 */
	public boolean isFile(String path) {
		try {
	        SonicFSFile file = getDetails(path);
	        return file.isFile();
	    } catch (Exception e) {
	        return false;
		 }
	}

	/**
	 * Returns true if the path corresponds to a MF folder, false otherwise
	 *
	 */
	public boolean isDirectory(String path) {
		try {
	        SonicFSFile file = getDetails(path);
	        return file.isDirectory();
	    } catch (Exception e) {
	        return false;
		 }
	}

	/**
	 * Creates a file system folder at the specified path
	 * @param path The full path name of the folder to create
	 *
	 * @return the newly created folder
	 * @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile createDirectory( String path ) throws SonicFSException
	{
		try{
			m_dfs.createFolder( path, true );
			return SonicFSFile.createDirectory(path);
		}catch( Exception e ) {
			throw new SonicFSException( "Failed to create directory '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Creates a file system folder at the specified path
	 * @param baseFolder The parent folder.
	 * @param newSubFolderName The subfolder name
	 *
	 * @return the newly created folder
	 * @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile createDirectory( SonicFSFile baseFolder, String newSubFolderName ) throws SonicFSException
	{
		if( !baseFolder.isDirectory() ){
			throw new SonicFSException("Failed to create folder : baseFolder is not a folder");
		} else {
			SonicFSFile newFolder = SonicFSFile.createDirectory(baseFolder.getFullName() + separator + newSubFolderName);
			try{
				m_dfs.createFolder(newFolder.getFullName(), true);
				return newFolder;
			}catch( Exception e ) {
				throw new SonicFSException("Failed to create directory '" + newFolder + "' - "  + e.getMessage(), e );
			}
		}
	}

	/**
	 * Creating a path of folders.
	 *
	 * @param path	The folders to create
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void createDirectoryPath( String path) throws SonicFSException
	{
		try{
			// StringTokenizer skips empty tokens, so "//a//b" creates "/a" and then "/a/b", parent
			// first.
			StringTokenizer st = new StringTokenizer( path, "/" );
			StringBuffer buffer = new StringBuffer();

			while( st.hasMoreTokens() ) {
				buffer.append( "/" ).append( st.nextToken() );
				m_dfs.createFolder( buffer.toString(), true );
			}
		}catch( Exception e ) {
			throw new SonicFSException( "Failed to create directory path '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Deletes the particular folder specified.
	 *
	 * @param path the folder to delete
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void deleteDirectory( String path ) throws SonicFSException
	{
		try{
			m_dfs.deleteFolder( path );
		}catch(Exception e) {
			throw new SonicFSException( "Failed to delete directory '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Deletes the particular folder specified together with its files
	 * and subfolders.
	 *
	 * @param path the folder to delete
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public void deleteDirectoryPath( String path ) throws SonicFSException
	{
		// Order matters: the MF files in this folder go first in one transaction, then each
		// subfolder recursively, and the folder itself last, once its contents are gone. Only
		// elements tagged as MF files are deleted here.
		try{
			Map[] maps = m_dfs.listFSElements( path );

			IDSTransaction txn = m_dfs.createTransaction();

			for(int i = 0; i < maps.length; i++){
				String name = getValidFileName(maps[i]);
				if (null != name){
					txn.addDeleteElement( name );
				}
			}
			m_dfs.executeTransaction( txn );

			maps = m_dfs.listFolders( path );
			for( int i = 0; i < maps.length; i++ ){
				String name = (String)maps[i].get( "_FOLDER_NAME" );
				// _FOLDER_NAME is passed on as is, as the full path of the subfolder.
				deleteDirectoryPath( name );
			}

			m_dfs.deleteFolder( path );
		}catch(Exception e){
			throw new SonicFSException( "Failed to delete directory path '" + path + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Rename the file/folder
	 *
	 * @param oldPath - the path of the file or folder to rename
	 * @param newPath - the new path of the file or folder
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public void rename( String oldPath, String newPath ) throws SonicFSException
	{
		if(oldPath == null) {
			throw new SonicFSException( "Cannot rename( >>> null <<<, " + newPath + ")");
		}
		if(newPath == null) {
			throw new SonicFSException( "Cannot rename(" + oldPath + ", >>> null <<<)");
		}
		// Only the exact string "/" is protected as the root.
		if(oldPath.equals(this.getRoot())) {
			throw new SonicFSException( "Cannot rename the root folder");
		}
		// Identical paths are rejected before any server call.
		if(oldPath.equals(newPath)) {
			throw new SonicFSException( "Cannot rename : oldPath and newPath are identical");
		}

		try{
			m_dfs.rename( oldPath, newPath );
		}catch(Exception e){
			throw new SonicFSException( "Failed to rename '" + oldPath + "' to '" + newPath + "' - "  + e.getMessage(), e );
		}
	}

	/**
	 * Rename the file/folder
	 *
	 * @param oldFile - the file or folder to rename
	 * @param newName - the new name of the file or folder
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public SonicFSFile rename( SonicFSFile oldFile, String newName ) throws SonicFSException
	{
		if(oldFile == null) {
			throw new SonicFSException( "Cannot rename( >>> null <<<, " + newName + ")");
		}
		if(newName == null) {
			throw new SonicFSException( "Cannot rename(" + oldFile + ", >>> null <<<)");
		}
		if(oldFile.equals(this.getRootFile())) {
			throw new SonicFSException( "Cannot rename the root folder");
		}

		// The new path is the old file's parent plus newName, with "/" inserted unless newName
		// already starts with one. Example: parent "/a" and newName "c" give "/a/c".
		StringBuilder newFullPath = new StringBuilder(oldFile.getParent());
		if(!newName.startsWith("/")) {
			newFullPath.append("/");
		}

		newFullPath.append(newName);
		SonicFSFile newFile = SonicFSFile.createDirectory(newFullPath.toString());
		rename(oldFile.getFullName(), newFile.getFullName());
		return newFile;
	}

	/**
	 * Return an InputStream for the given file
	 *
	 * @param path	the path of the file to get the stream for
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public InputStream getInputStream( String path ) throws SonicFSException
	{
		// Missing paths and folders fail here, before the blob is fetched.
		getFileDetails(path);

		IBlob blob = null;
		try {
			blob = m_dfs.getFSBlob( path, false );
		} catch (DirectoryServiceException e) {
			throw new SonicFSException( "Failed to read input stream '" + path + "' - " + e.getMessage(), e );
		}

		// A file with no blob yields null rather than an empty stream.
		if( blob == null ) {
			return null;
		}

		return blob.getBlobStream();
	}

	/**
	 * Return the contents of the given file
	 *
	 * @param path	the path of the file to get the stream for
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public String getContent( String path ) throws SonicFSException
	{
		// A file with no blob yields null. A blob without a stream yields an empty string.
		getFileDetails(path);

		ByteArrayOutputStream os = getBlobOutputStream(path);
		if(os == null) {
			return null;
		}

		// Decodes with the platform default charset, matching the encoding used by
		// createFile(String, String).
		String content = os.toString();
		try{ os.close(); }catch( Exception e ){}
		return content;
	}

	/**
	 * Return the contents of the given file
	 * @param path	the path of the file to get the stream for
	 *
*      @throws SonicFSException	Thrown on exception
	 */
	public byte[] getContentBytes( String path ) throws SonicFSException
	{
		getFileDetails(path);
		ByteArrayOutputStream os = getBlobOutputStream(path);
		if(os == null) {
			return null;
		}

		byte[] content = os.toByteArray();
		try{ os.close(); }catch( Exception e ){}
		return content;
	}

	/**
	 * Deletes the provided file (only).
	 *
	 * @param path	The path of the file to delete
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void deleteFile( String path ) throws SonicFSException
	{

		try{
			IDirElement element = m_dfs.getFSElement(path, true);
			if( element == null ) {
				throw new Exception( "The file '" + path + "' does not exist" );
			}

			// The type is checked before anything is removed. Detaching the blob and deleting the
			// element are two separate calls, not one transaction.
			checkIdentityIsFileType(element, path);
			m_dfs.detachFSBlob( (IDeltaDirElement)element.doneUpdate() );
			m_dfs.deleteFSElement( path );
		}catch (Exception e) {
			throw new SonicFSException( "Failed to delete file '" + path + "' - "  + e.getMessage(), e );
		}
	}

	public void createFile( String path, File file) throws SonicFSException
	{

		FileInputStream stream = null;
		try {
			stream = new FileInputStream( file );
		} catch (Exception ex) {
			throw new SonicFSException("Unable to create file stream for " + file + ": " + ex.toString(), ex);
		}
		try {
			// The (int) cast wraps for local files longer than Integer.MAX_VALUE bytes, so SIZE
			// would be recorded wrong.
			createFile(path, stream, (int)file.length());
		} finally {
			// The local stream is closed whether the creation succeeds or fails.
			closeStream(stream);
		}
	}

	/**
	 * Creates a file in the directory service
	 *
	 * @param path	The path of the file
	 * @param content The content of the file to be created
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void createFile( String path, String content) throws SonicFSException
	{
		// Encodes with the platform default charset, the same one getContent uses to decode.
		createFile(path, content.getBytes());
	}

	public void createFile( String path, byte[] content) throws SonicFSException
	{
		// Null content creates a file with no blob and SIZE 0.
		if (null != content) {
			createFile( path,  new ByteArrayInputStream(content), content.length);
		}
		else {
			createFile(path, (InputStream) null, 0);
		}
	}


	public void createFile( String path, InputStream stream, int size) throws SonicFSException
	{

			try{
				// Creation is refused when anything already exists at the path, whether it is a
				// folder or a file.
				HashMap meta = m_dfs.getMetaAttributes( path );
				if( meta != null ) {
					if( meta.get( "_FOLDER_NAME" ) != null ) {
						throw new Exception( "A folder called '" + path + "' already exists" );
					}else {
						throw new Exception( "'" + path + "' already exists" );
					}
				}

				IDirElement element = ElementFactory.createElement( path, FILE_TYPE, "100" );

				// Set some attributes on the element.
				String user = (m_user != null) ? m_user : "";
				// CREATION_TIME and LAST_MODIFIED_TIME start with the same timestamp.
				Long timeNow = new Long(System.currentTimeMillis());

				IAttributeSet set = element.getAttributes();
				set.setLongAttribute( CREATION_TIME,		timeNow );
				set.setStringAttribute( CREATED_BY,			user );
				set.setLongAttribute( LAST_MODIFIED_TIME,	timeNow );
				// SIZE is the value the caller passes; it is not counted from the stream.
				set.setIntegerAttribute( SIZE,				new Integer(size) );
				set.setStringAttribute( PERMISSIONS,		"" );
				set.setBooleanAttribute( HIDDEN,			Boolean.FALSE );

				IDSTransaction txn = m_dfs.createTransaction();
				// With content, the element is created through the blob attach. Without content, a
				// plain element is created with no blob.
				if( stream != null ) {
					txn.addAttachBlob(element.doneUpdate(), stream );
				}else {
					txn.addCreateElement(element);
				}

				// This marker is what getValidFileName looks for. Without it the new file would
				// not show in list() results and deleteDirectoryPath would not remove it.
				meta = new HashMap();
				meta.put(TOOL_ATTRIBUTES, "TYPE=" + FILE_TYPE);
				txn.addSetAttributes(path, meta);

				// The element, its blob and the tool attributes are committed together in one
				// transaction.
				m_dfs.executeTransaction( txn );
			}catch( Exception e ) {
				throw new SonicFSException( "Failed to create file - " + e.getMessage(), e );
			}
	}

	/**
	 * Update the content of a file, create the file if necessary and specified.
	 *
	 * @param path	The path of the file
	 * @param file The local file holding the content of the file to be updated
	 * @param create true when the file needs to create if not found, otherwise, false.
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void updateFile( String path, File file, boolean create) throws SonicFSException
	{
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file);
		} catch (Exception ex) {
			throw new SonicFSException("Unable to create a atream for the new file from " + file + ": " + ex.toString(), ex);
		}

		try {
			updateFile(path, stream, create, (int)file.length());
		} finally {
			closeStream(stream);
		}
	}

	private static void closeStream(FileInputStream stream) {
		try {stream.close();} catch(IOException ex) {/*ignore*/}
	}

	/**
	 * Update the content of a file, create the file if necessary and specified.
	 *
	 * @param path	The path of the file
	 * @param content The content of the file to be updated
	 * @param create true when the file needs to create if not found, otherwise, false.
	 *
	 * @throws SonicFSException	Thrown on exception
	 */
	public void updateFile( String path, String content, boolean create) throws SonicFSException
	{
		updateFile(path, content.getBytes(), create);
	}

	public void updateFile( String path, byte[] content, boolean create) throws SonicFSException
	{
		if (null == content) {
			updateFile(path, (InputStream) null, create, 0);
		}
		else {
			updateFile(path, new ByteArrayInputStream(content), create, content.length);
		}
	}

	public void updateFile( String path, InputStream stream, boolean create, int size) throws SonicFSException
	{

		try{
			IDirElement element = m_dfs.getFSElement(path, true);
			// An existing element must be an MF file before it is overwritten.
			if( null != element ) {
				checkIdentityIsFileType(element, path);
			}
			else if (! create) {
				throw new Exception( "'" + path + "' doesn't exist" );
			}

			// A missing file with create set goes through createFile, which checks existence
			// again.
			if(element == null ){
				if (create) {
					createFile(path, stream, size);
				}
			}
			else{
				// Only LAST_MODIFIED_TIME and SIZE change. CREATION_TIME and CREATED_BY keep their
				// original values.
				Long timeNow = new Long(System.currentTimeMillis());
				IAttributeSet set = element.getAttributes();
				set.setLongAttribute( LAST_MODIFIED_TIME, timeNow );
				set.setIntegerAttribute( SIZE,			new Integer(size) );

				IDSTransaction txn = m_dfs.createTransaction();

				txn.addAttachBlob(element.doneUpdate(), stream );
				m_dfs.executeTransaction( txn );
			}
		}catch(Exception e){
			throw new SonicFSException(  "Failed to update file - " + e.getMessage(), e );
		}
	}

	private void checkIdentityIsFileType(IDirElement element, String path) throws Exception {
		if( !element.getIdentity().getType().equals(FILE_TYPE) ) {
			throw new Exception( "'" + path + "' is not a valid file" );
		}
	}

	 /**
	  * Import the files along with the folder structure in the fsPath on local file system
	  * into the dsPath on the SonicMF Directory Service. If a file with the same name as
	  * a file in the FS tree exist in the DS tree, the DS file will be overwritten.
	  *
	  * @param fsPath	Path on the local file system to import files from
	  * @param dsPath	Path on the DS to import files to
	  *
	  * @throws SonicFSException	Thrown on exception
	  */
	 public void importFiles(String fsPath, String dsPath) throws SonicFSException {
		 try {
			 if((fsPath == null) || (fsPath.length() < 1) || (dsPath == null) || (dsPath.length() < 1)) {
				 throw new SonicFSException("importFiles bad parameter(s) - fsPath and dsPath must be passed");
			 }

			 //when the fs root folder "/" is selected, everything is transferred as a tree
			 if(fsPath.equals("/")) {
				 String[] subList = new File(fsPath).list();
				 for(int i=0; i<subList.length; i++) {
					 importFiles("/"+subList[i], dsPath);
				 }
				 return;
			 }

			 File fsFile = new File(fsPath);
			 if(!fsFile.exists()) {
				 throw new SonicFSException("\"" + fsFile.getAbsolutePath() + "\" does not exist");
			 }

			 if(fsFile.isFile()) {		//need to be handled as a special case wrt formatting dsPath where beginning and end are concerned to account for root
				 createPath(dsPath);
				 // No "/" is inserted when dsPath is the root, so the result is "/a.txt" rather
				 // than "//a.txt".
				 createFile(dsPath + (dsPath.equals("/") ? "" : "/") + fsFile.getName(), fsFile);
				 return;
			 }

			 ArrayList<String> files = listFiles(fsFile.getAbsolutePath());
			 for(int i=0; i<files.size(); i++) {
				 // The relative path keeps the source directory's name, so importing
				 // "C:/test/Archives" into "/Archives" places a/b.txt under the DS path built from
				 // "/Archives" plus "Archives/a/b.txt".
				 String dsFilePath = SonicFSFile.getCanonicalDirPath(dsPath) + files.get(i);
				 // The relative entry starts with the directory name, so resolving it against the
				 // parent rebuilds the local path.
				 File fsFilePath	= new File(fsFile.getParent(), files.get(i));
				 SonicFSFile dsFile = null;
				 try {
					 dsFile = getDetails(dsFilePath);
				 } catch (Exception e) {
					//ignore
				 }

				 // An existing DS file is overwritten by deleting it and then creating it again. A
				 // folder with the same name aborts the import, and files already imported stay in
				 // place.
				 if(dsFile != null) {		//same name path exist
					 if(!dsFile.isFile()) {
						 throw new SonicFSException("Cannot import \"" + fsFilePath.getAbsolutePath() + "\" since \"" + dsFilePath + "\" is a folder");
					 }

					 deleteFile(dsFilePath);
				 }

				 createPath(new SonicFSFile(dsFilePath).getParent());
				 createFile(dsFilePath, fsFilePath);
			 }
		 } catch(Exception e) {
			 // A SonicFSException is rethrown unchanged so its message is not wrapped twice.
			 if(e instanceof SonicFSException) {
                  throw (SonicFSException)e;
			 } else {
				 throw new SonicFSException(e.toString(), e);
			 }
		 }
	 }

	 /**
	  * delete files and/or directories
	  * @param path path of first file or directory to delete
	  * @throws SonicFSException
	  */
	 public void deleteFiles(String path) throws SonicFSException
	 {
		 // Files are deleted directly. Folders are emptied depth-first through listDetails and
		 // then removed. Folders that are not real are not listed, so they are not visited.
		 String[] matches = matchWildcard(path);
		 if (matches != null)
		 {
			 for (int i = 0; i < matches.length; i++)
			 {
				 deleteFiles(matches[i]);
			 }
			 return;
		 }
		 String canonicalPath = SonicFSFile.getCanonicalDirPath(path);
		 SonicFSFile file = getDetails(canonicalPath);
		 if (file.isFile())
		 {
			 deleteFile(canonicalPath);
		 }
		 else
		 {
			 SonicFSFile[] list = listDetails(canonicalPath);
			 for (int i = 0; i < list.length; i++)
			 {
				 deleteFiles(list[i].getFullName());
			 }
			 deleteDirectory(canonicalPath);
		 }
	 }

	 /**
	  * The full paths of the entries of its folder that a '*' in the last component of the path
	  * selects; null when there is no '*' there.
	  */
	 private String[] matchWildcard(String path) throws SonicFSException
	 {
		 int last = path.lastIndexOf(separatorChar);
		 if (path.indexOf('*', last) < 0)
		 {
			 return null;
		 }
		 String folder = last <= 0 ? separator : path.substring(0, last);
		 String pattern = path.substring(last + 1).replace(".", "\\.").replace("*", ".*");
		 String[] names = list(folder);
		 List<String> result = new ArrayList<String>();
		 for (int i = 0; i < names.length; i++)
		 {
			 String name = names[i].endsWith(separator) ? names[i].substring(0, names[i].length() - 1) : names[i];
			 if (name.matches(pattern))
			 {
				 result.add(SonicFSFile.getCanonicalDirPath(folder) + name);
			 }
		 }
		 return result.toArray(new String[result.size()]);
	 }

	 /**
	  * return InputStream for requested files
	  * @param fileNames
	  * @return InputStream
	  * @throws SonicFSException
	  */
	 public InputStream getFiles(String[] fileNames) throws SonicFSException
	 {
		 try
		 {
			 IBlob zipBlob = m_dfs.getFiles(fileNames);
			 return retrieveStream(zipBlob);
		 }
		 catch (DirectoryServiceException dirE)
		 {
			 throw new SonicFSException("SonicFSFileSystem.getFiles error ", dirE);
		 }
	 }

	 /**
	  * return InputStream for requested files
	  * @param path requested path
	  * @param recurse true for recursing subfolders
	  * @param extension file suffix or null for all extensions
	  * @return InputStream stream of zipped files
	  * @throws SonicFSException
	  */
	 public InputStream getFiles(String path, boolean recurse, String extension) throws SonicFSException
	 {
		 try
		 {
			 IBlob zipBlob = m_dfs.getFiles(path, recurse, extension);
			 return retrieveStream(zipBlob);
		 }
		 catch (DirectoryServiceException dirE)
		 {
			 throw new SonicFSException("SonicFSFileSystem.getFiles error ", dirE);
		 }
	 }

	 /**
	  * convert IBlob into InputStream
	  * @param zipBlob IBlob or null
	  * @return stream or null
	  */
	 private InputStream retrieveStream(IBlob zipBlob){
		 // A service that returns no blob gives null, not an empty stream.
		 if( zipBlob != null ) {
		 	return zipBlob.getBlobStream();
		 }
		 return null;
	}

	/**
	 * Walks up through parents until a path resolves to a directory, then creates the missing
	 * folders on the way back down, parent first. The walk always ends at "/", because getDetails
	 * resolves the root without asking the server. It throws if a file occupies any of the names.
	 */
	private void createPath(String dsPath) throws Exception{
		 SonicFSFile dsDir = null;

		 try{
			 dsDir = getDetails(dsPath);
		 } catch (Exception e) {
			 dsDir =  null;
		 }
		 if(dsDir != null) {		//same name path exist
			 if(dsDir.isDirectory()) {
				 return;
			 }else{
				 throw new Exception("Cannot create the \"" + dsPath + "\" folder");
			 }
		 }

		 createPath(new SonicFSFile(dsPath).getParent());
		 createDirectory(dsPath);
	 }

	 private static ArrayList<String> listFiles(String dirPath) throws Exception{
		 File directory = new File(dirPath);
		 if((!directory.exists()) || (!directory.isDirectory())) {
			 throw new Exception("\"" + dirPath + "\" is not a directory");
		 }

		 ArrayList<String> resultList = new ArrayList<String>();
		 listFiles(directory.getParent(), directory.getName(), resultList);
		 return resultList;
	 }

	 /**
	  * Collects file paths relative to rootPath, joined with "/" and starting with the directory's
	  * own name. Example: for "C:/test/Archives" holding a/b.txt, the entry is "Archives/a/b.txt".
	  */
	 private static void listFiles(String rootPath, String currentPath, ArrayList<String> fileList) {
		 File currentFile	= new File(new File(rootPath), currentPath);
		 if(currentFile.isDirectory()) {
			 String[] list = currentFile.list();
			 for(int i=0; i<list.length; i++) {
				 listFiles(rootPath, currentPath + "/" + list[i], fileList);
			 }
		 } else {
			 fileList.add(currentPath);
		 }
	 }

	 private ByteArrayOutputStream getBlobOutputStream( String path ) throws SonicFSException {
		try {
			IBlob blob = m_dfs.getFSBlob( path, false );
			if( blob == null ) {
				return null;
			}

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			InputStream is = blob.getBlobStream();
			if( is == null ) {
				return os;
			}

			// Copies in 1 KB chunks until read returns -1.
			byte buffer[] = new byte[1024];
			int avail;
			while (true) {
				avail = is.read(buffer);
				if(avail == -1) {
					break;
				}

				os.write(buffer, 0, avail);
			}
			is.close();
			return os;
		} catch (Exception e) {
			throw new SonicFSException( "Failed to read input stream '" + path + "' - " + e.getMessage(), e );
		}
	}

	/**
	 * A map counts as a real folder unless the split tool attributes hold both _FOLDER_NAME and
	 * TYPE. Any exception from the split makes it count as not a folder, so the entry is silently
	 * skipped by every listing.
	 */
	private boolean isRealFolder(Map map) {
		try {
            Map res = Util.splitToolMetaAttributes(map);
            return ( !res.containsKey("_FOLDER_NAME") ||
                     !res.containsKey("TYPE") );
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * Removes from a list all folders lying below any of the given folders
	 *
	 * @param folders The folders to search and remove
	 * @param toRemove The list of folders that should be removed
	 *
	 * @return A list of folders with any subfolders of "toRemove" folders removed.
	 */
	private <T> List<T> removeDanglingSubFolders(List<T> folders, List<String> toRemove){
		// Matching is a plain string prefix test of each toRemove name, with a trailing separator,
		// against every entry, so a sibling whose name merely starts with a removed name stays.
		// The list is changed in place and the same list is returned.
		Iterator<String> i = toRemove.iterator();
		while (i.hasNext()){
			String delFolder = SonicFSFile.getCanonicalDirPath(i.next());
			Iterator<T> j = folders.iterator();
			while(j.hasNext()){
				T aFolder = j.next();

				if(aFolder instanceof String){
					if( ((String)aFolder).startsWith(delFolder) ){
						j.remove();
					}
				}else if (aFolder instanceof SonicFSFile){
					if ( ((SonicFSFile)aFolder).getFullName().startsWith(delFolder) ){
						j.remove();
					}
				}
			}
		}
		return folders;
	}

	/**
	 * Returns the element name only when the map has an identity and TOOL_ATTRIBUTES contains
	 * "TYPE=MF_FILE", the marker createFile writes. Elements without that marker are never listed
	 * or bulk-deleted as files.
	 */
	private String getValidFileName(Map map){
		String ret = null;
		IElementIdentity id = (IElementIdentity)map.get( "_ELEMENT_IDENTITY" );
		if (id != null){
			String tool = (String)map.get(TOOL_ATTRIBUTES);
			if ((tool != null) && (tool.indexOf("TYPE=" + FILE_TYPE) != -1)){
				ret = id.getName();
			}
		}
		return ret;
	}

	/**
	 * Orders by full name in natural String order, which is case-sensitive, so "/B" sorts before
	 * "/a".
	 */
	private static class AlphaComparator implements Comparator<SonicFSFile>
	{
		@Override
		public int compare(SonicFSFile o1, SonicFSFile o2)
		{
			if( o1 instanceof SonicFSFile && o2 instanceof SonicFSFile )
			{
				String name1 = o1.getFullName();
				String name2 = o2.getFullName();

				if( name1 != null && name2 != null ){
					return name1.compareTo( name2 );
				}
			}
			return -1;
		}
	}

	public static void main(String[] args) throws Exception{
 		Hashtable<String, String> env = new Hashtable<String, String>();
 		env.put( "ConnectionURLs", "tcp://localhost:2506" );
 		JMSConnectorAddress address = new JMSConnectorAddress( env );

 		JMSConnectorClient connector = new JMSConnectorClient();
 		connector.connect( address );

 		// No user is given, so the imported files get an empty CREATED_BY.
 		new SonicFSFileSystem(connector, "Domain1", null).importFiles("C:/test/Archives", "/Archives");

	}
}
