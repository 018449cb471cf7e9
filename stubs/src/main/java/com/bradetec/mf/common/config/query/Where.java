package com.bradetec.mf.common.config.query;
public class Where implements java.io.Serializable { public BooleanExpression[] getAndChain(){return null;} }
