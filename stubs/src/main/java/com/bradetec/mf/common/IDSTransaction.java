package com.bradetec.mf.common;
import com.bradetec.mf.common.config.IBasicElement; import com.bradetec.mf.common.dirconfig.IDirElement;
public interface IDSTransaction { void addDeleteElement(String n); void addAttachBlob(IBasicElement e, java.io.InputStream s) throws java.io.IOException;
 void addCreateElement(IDirElement e); void addSetAttributes(String p, java.util.HashMap m); }
