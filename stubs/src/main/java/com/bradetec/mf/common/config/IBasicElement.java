package com.bradetec.mf.common.config;
public interface IBasicElement { IElementIdentity getIdentity(); }
