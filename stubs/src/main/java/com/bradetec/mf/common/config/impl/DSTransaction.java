package com.bradetec.mf.common.config.impl;
import com.bradetec.mf.common.IDSTransaction; import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.*; import java.io.InputStream; import java.util.*;
public class DSTransaction implements IDSTransaction, java.io.Serializable {
 public static abstract class Action implements java.io.Serializable {}
 public static class CreateElement extends Action { public IBasicElement m_element; }
 public static class CreateElements extends Action { public IDirElement[] m_elements; }
 public static class UpdateElement extends Action { public IBasicElement m_element; }
 public static class DeleteElement extends Action { public String m_elementName; }
 public static class AttachBlob extends Action { public IBasicElement m_element; }
 public static class DetachBlob extends Action { public IDeltaDirElement m_delta; }
 public static class CreateFolder extends Action { public String m_folderName; public boolean m_existingOk; }
 public static class DeleteFolder extends Action { public String m_folderName; }
 public static class Rename extends Action { public String m_oldName, m_newName; }
 public static class SetAttributes extends Action { public String m_name; public HashMap m_attributes; }
 public static class SubclassElement extends Action { public IDeltaDirElement m_delta; public String m_newElementPath; }
 public ArrayList getActions(){return null;} public void addAction(Action a){} public void addAction(int i, Action a){}
 public Action createAttachBlob(IBasicElement e, InputStream s) throws java.io.IOException {return null;} public Action createCreateElement(IDirElement e){return null;}
 public void addCreateElement(IDirElement e){} public void addUpdateElement(IDeltaDirElement d, boolean b){}
 public void addAttachBlob(IBasicElement e, InputStream s) throws java.io.IOException {} public void addDeleteElement(String n){}
 public void addCreateFolder(String f, boolean ok){} public void addDeleteFolder(String f){} public void addRename(String o, String n){}
 public void addSetAttributes(String p, HashMap m){} }
