package com.bradetec.mf.framework.directory;
public class DirectoryServiceFactory { public DirectoryServiceFactory(java.util.Hashtable env){} public IDirectoryService createDirectoryService(String d) throws Exception {return null;} }
