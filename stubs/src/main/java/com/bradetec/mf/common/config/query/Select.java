package com.bradetec.mf.common.config.query;
public class Select implements java.io.Serializable { public Select(AttributeName[] a){} }
