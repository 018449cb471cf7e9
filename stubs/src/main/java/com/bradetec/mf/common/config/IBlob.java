package com.bradetec.mf.common.config;
public interface IBlob { java.io.InputStream getBlobStream(); }
