package com.bradetec.mf.framework.directory;
public interface IDirectoryService extends com.bradetec.mf.common.IDirectoryFileSystemService, com.bradetec.mf.common.IDirectoryAdminService {}
