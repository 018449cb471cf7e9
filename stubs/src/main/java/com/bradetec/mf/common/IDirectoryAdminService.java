package com.bradetec.mf.common;
import com.bradetec.mf.common.config.IBasicElement; import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
public interface IDirectoryAdminService { String getDirectoryServiceReleaseVersion() throws DirectoryServiceException; String exportDirectoryToXML(String p) throws DirectoryServiceException;
 String exportElementToXML(String p) throws DirectoryServiceException; void importFromXML(String x) throws DirectoryServiceException;
 void setElements(IBasicElement[] e, String[] n, Object o) throws DirectoryServiceException; void deleteElement(String p, Object o) throws DirectoryServiceException; }
