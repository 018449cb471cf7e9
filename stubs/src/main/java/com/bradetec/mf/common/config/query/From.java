package com.bradetec.mf.common.config.query;
public abstract class From implements java.io.Serializable {}
