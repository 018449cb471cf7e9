package com.bradetec.mf.common.config;
import java.util.HashMap;
public interface IAttributeSet {
 Object getAttribute(String n); HashMap getAttributes(); IAttributeMetaData getAttributeMetaData(String n); String[] getDeletedAttributesInThisSubclassed();
 IAttributeSet createAttributeSet(String n) throws ConfigException; void deleteAttribute(String n) throws ConfigException;
 void setStringAttribute(String n, String v) throws ConfigException; void setLongAttribute(String n, Long v) throws ConfigException;
 void setIntegerAttribute(String n, Integer v) throws ConfigException; void setBooleanAttribute(String n, Boolean v) throws ConfigException; }
