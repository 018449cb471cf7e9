package com.bradetec.mf.jmx.client;
import com.bradetec.mf.common.*; import com.bradetec.mf.common.config.*; import com.bradetec.mf.common.config.query.Query; import com.bradetec.mf.common.dirconfig.*; import java.util.*;
public class DirectoryServiceProxy implements IDirectoryFileSystemService, IDirectoryAdminService {
 public DirectoryServiceProxy(IRemoteMBeanServer s, javax.management.ObjectName n){}
 public int getDirectoryServiceVersion(){return 0;} public String getDomain(){return null;} public void close(){}
 public IDSTransaction createTransaction(){return null;} public void executeTransaction(IDSTransaction t){}
 public IDirElement getFSElement(String p, boolean u){return null;} public IDirElement[] getFSElements(String p, boolean u){return null;}
 public IDirElement[] getFSElements(Query q, boolean u){return null;} public void createFSElement(IDirElement e){}
 public void updateFSElement(IDeltaDirElement d){} public void deleteFSElement(String p){}
 public HashMap getMetaAttributes(String p){return null;} public void createFolder(String p, boolean ok){}
 public void createFolder(String p){} public void deleteFolder(String p){}
 public Map[] listFolders(String p){return null;} public Map[] listAllFolders(){return null;} public Map[] listFSElements(String p){return null;}
 public Map[] listFSAll(String p, boolean sub, String ext){return null;} public ArrayList<HashMap> recursiveList(String p, boolean d, boolean f, String ext){return null;}
 public void rename(String o, String n){} public void renameFolder(String o, String n){} public void renameFile(String o, String n){}
 public void copyFiles(String f, String t){} public IBlob getFSBlob(String p, boolean u){return null;}
 public void detachFSBlob(IDeltaDirElement d){} public IBlob getFiles(String[] p){return null;}
 public IBlob getFiles(String p, boolean r, String ext){return null;} public void repairReferences(String[] ex){}
 public String getDirectoryServiceReleaseVersion(){return null;} public String exportDirectoryToXML(String p){return null;}
 public String exportElementToXML(String p){return null;} public void importFromXML(String x){}
 public void setElements(IBasicElement[] e, String[] n, Object o){} public void deleteElement(String p, Object o){} }
