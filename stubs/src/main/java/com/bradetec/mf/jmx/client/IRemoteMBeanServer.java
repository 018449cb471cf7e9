/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.jmx.client;

import javax.management.ObjectName;

/**
 * A connection to the MBean server of a running domain.
 */
public interface IRemoteMBeanServer
{
	public void disconnect();

	public Object invoke( ObjectName name, String operation, Object[] params, String[] signature ) throws Exception;
}
