package com.bradetec.mf.common.config.impl;
public class Identity implements com.bradetec.mf.common.config.IElementIdentity {
 public String getName(){return null;} public String getType(){return null;} public long getVersion(){return 0;} public String getReleaseVersion(){return null;} public long getCreationTimestamp(){return 0;}
 public void setName(String n){} }
