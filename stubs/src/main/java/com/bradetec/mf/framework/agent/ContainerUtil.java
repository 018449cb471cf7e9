package com.bradetec.mf.framework.agent;
public class ContainerUtil { public static com.bradetec.mf.common.dirconfig.IDirElement importConfiguration(java.io.File f, String pw, String type) throws Exception {return null;} }
