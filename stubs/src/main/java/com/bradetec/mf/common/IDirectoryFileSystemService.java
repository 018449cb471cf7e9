package com.bradetec.mf.common;
import com.bradetec.mf.common.config.*; import com.bradetec.mf.common.config.query.Query; import com.bradetec.mf.common.dirconfig.*; import java.util.*;
public interface IDirectoryFileSystemService {
 int getDirectoryServiceVersion() throws DirectoryServiceException; String getDomain(); void close() throws DirectoryServiceException;
 IDSTransaction createTransaction(); void executeTransaction(IDSTransaction t) throws DirectoryServiceException;
 IDirElement getFSElement(String p, boolean u) throws DirectoryServiceException; IDirElement[] getFSElements(String p, boolean u) throws DirectoryServiceException;
 IDirElement[] getFSElements(Query q, boolean u) throws DirectoryServiceException; void createFSElement(IDirElement e) throws DirectoryServiceException;
 void updateFSElement(IDeltaDirElement d) throws DirectoryServiceException; void deleteFSElement(String p) throws DirectoryServiceException;
 HashMap getMetaAttributes(String p) throws DirectoryServiceException; void createFolder(String p, boolean ok) throws DirectoryServiceException;
 void createFolder(String p) throws DirectoryServiceException; void deleteFolder(String p) throws DirectoryServiceException;
 Map[] listFolders(String p) throws DirectoryServiceException; Map[] listAllFolders() throws DirectoryServiceException; Map[] listFSElements(String p) throws DirectoryServiceException;
 Map[] listFSAll(String p, boolean sub, String ext) throws DirectoryServiceException; ArrayList<HashMap> recursiveList(String p, boolean d, boolean f, String ext) throws DirectoryServiceException;
 void rename(String o, String n) throws DirectoryServiceException; void renameFolder(String o, String n) throws DirectoryServiceException; void renameFile(String o, String n) throws DirectoryServiceException;
 void copyFiles(String f, String t) throws DirectoryServiceException; IBlob getFSBlob(String p, boolean u) throws DirectoryServiceException;
 void detachFSBlob(IDeltaDirElement d) throws DirectoryServiceException; IBlob getFiles(String[] p) throws DirectoryServiceException;
 IBlob getFiles(String p, boolean r, String ext) throws DirectoryServiceException; void repairReferences(String[] ex) throws DirectoryServiceException; }
