package com.bradetec.mf.common.config.query;
public class AttributeName implements java.io.Serializable { public AttributeName(){} public void setNextComponent(String c){} public void setNextComponent(int i){}
 public void setElementName(String n){} public String getElementName(){return null;} public int getComponentCount(){return 0;} public Object getComponent(int i){return null;} }
