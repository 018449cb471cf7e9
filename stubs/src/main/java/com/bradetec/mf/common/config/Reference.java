package com.bradetec.mf.common.config;
public class Reference implements java.io.Serializable { public Reference(String n){} public String getElementName(){return null;} }
