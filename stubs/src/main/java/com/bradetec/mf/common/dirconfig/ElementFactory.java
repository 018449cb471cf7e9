package com.bradetec.mf.common.dirconfig;
public class ElementFactory { public static IDirElement createElement(String n, String t, String v){return null;}
 public static IDirElement createElement(String n, String t, String v, boolean tmpl){return null;}
 public static IDirElement createInstanceElement(String n, String t, String v, String tmpl){return null;} }
