package com.bradetec.mf.common.config;
public interface INextVersionToken {}
