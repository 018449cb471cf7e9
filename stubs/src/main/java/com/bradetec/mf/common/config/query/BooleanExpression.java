package com.bradetec.mf.common.config.query;
public abstract class BooleanExpression implements java.io.Serializable {}
