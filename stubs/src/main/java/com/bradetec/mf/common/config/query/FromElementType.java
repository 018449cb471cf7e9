package com.bradetec.mf.common.config.query;
public class FromElementType extends From { public FromElementType(String t){} public String getType(){return null;} }
