/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.framework.directory;

/**
 * The local, in-process directory service.
 */
public interface IDirectoryService extends com.bradetec.mf.common.IDirectoryFileSystemService, com.bradetec.mf.common.IDirectoryAdminService
{
}
