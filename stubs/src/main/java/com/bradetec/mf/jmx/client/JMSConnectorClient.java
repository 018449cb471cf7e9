package com.bradetec.mf.jmx.client;
public class JMSConnectorClient implements IRemoteMBeanServer { public JMSConnectorClient(){}
 public void setRequestTimeout(long ms){} public void setSocketConnectTimeout(long ms){} public void setConnectTimeout(long ms){} public void setFailWhenDisconnected(boolean b){}
 public void connect(JMSConnectorAddress a, long t) throws Exception { throw new UnsupportedOperationException("connect"); } public void connect(JMSConnectorAddress a) throws Exception { throw new UnsupportedOperationException("connect"); }
 public void disconnect(){} public Object invoke(javax.management.ObjectName n, String op, Object[] p, String[] s) throws Exception {return null;} }
