package com.bradetec.mf.common.config.query;
public class Query implements java.io.Serializable { public void setFrom(From f){} public void setSelect(Select s){} public From getFrom(){return null;} public Where getWhere(){return null;} }
