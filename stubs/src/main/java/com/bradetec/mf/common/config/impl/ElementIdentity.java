package com.bradetec.mf.common.config.impl;
public class ElementIdentity extends Identity { public void setVersion(long v){} }
