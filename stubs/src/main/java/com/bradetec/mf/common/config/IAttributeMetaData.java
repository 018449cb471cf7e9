package com.bradetec.mf.common.config;
public interface IAttributeMetaData { boolean isFromTemplate(); }
