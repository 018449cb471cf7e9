package com.bradetec.mf.common.config;
import com.bradetec.mf.common.dirconfig.IDirElement;
public class MergeUtil { public static void mergeModifications(IDirElement t, IDirElement m, boolean inst) throws ConfigException {}
 public static void mergeModifications(IDirElement t, IDirElement m) throws ConfigException {} }
