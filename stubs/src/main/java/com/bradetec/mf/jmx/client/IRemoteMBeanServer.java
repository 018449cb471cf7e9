package com.bradetec.mf.jmx.client;
public interface IRemoteMBeanServer { void disconnect(); Object invoke(javax.management.ObjectName n, String op, Object[] p, String[] s) throws Exception; }
