package com.bradetec.mf.common.config.query;
public class FromFolder extends From { public FromFolder(String f){} public String getFolderName(){return null;} }
