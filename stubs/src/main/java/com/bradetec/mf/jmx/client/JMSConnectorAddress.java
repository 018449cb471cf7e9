package com.bradetec.mf.jmx.client;
public class JMSConnectorAddress implements java.io.Serializable { public JMSConnectorAddress(java.util.Hashtable env){} public void setManagementNode(String n){} }
