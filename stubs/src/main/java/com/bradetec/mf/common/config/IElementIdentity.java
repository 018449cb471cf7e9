package com.bradetec.mf.common.config;
public interface IElementIdentity { String getName(); String getType(); long getVersion(); String getReleaseVersion(); long getCreationTimestamp(); }
