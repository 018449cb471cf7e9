package com.bradetec.mf.common.dirconfig;
public interface IDeltaDirElement extends com.bradetec.mf.common.config.IBasicElement {}
