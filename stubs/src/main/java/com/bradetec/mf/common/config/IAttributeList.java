package com.bradetec.mf.common.config;
import java.math.BigDecimal; import java.util.Date;
public interface IAttributeList { int getCount(); Object getItem(int i);
 IAttributeSet addNewAttributeSetItem() throws ConfigException; IAttributeList addNewAttributeListItem() throws ConfigException;
 void addStringItem(String v) throws ConfigException; void addIntegerItem(Integer v) throws ConfigException; void addLongItem(Long v) throws ConfigException;
 void addDecimalItem(BigDecimal v) throws ConfigException; void addDateItem(Date v) throws ConfigException; void addBooleanItem(Boolean v) throws ConfigException;
 void addReferenceItem(Reference v) throws ConfigException; void addBytesItem(byte[] v) throws ConfigException; }
