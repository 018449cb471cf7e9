/*
 * Stand-in for the framework's connector client, which cannot be had. It reaches the stand-in
 * domain (com.bradetec.mf.framework.domain.StandInDomain) through the JDK's JMX remote connector.
 */
package com.bradetec.mf.jmx.client;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A connection to a domain's MBean server.
 */
public class JMSConnectorClient implements IRemoteMBeanServer
{
	private long m_requestTimeout;

	private long m_socketConnectTimeout;

	private long m_connectTimeout = 10000;

	private boolean m_failWhenDisconnected;

	private JMXConnector m_connector;

	private MBeanServerConnection m_connection;

	public JMSConnectorClient()
	{
	}

	/** Milliseconds an invoke may take; 0 waits without end */
	public void setRequestTimeout( long ms )
	{
		m_requestTimeout = ms;
	}

	/** Milliseconds a socket connect may take; 0 uses the connect timeout */
	public void setSocketConnectTimeout( long ms )
	{
		m_socketConnectTimeout = ms;
	}

	/** Milliseconds a connect without its own timeout may take */
	public void setConnectTimeout( long ms )
	{
		m_connectTimeout = ms;
	}

	/** With true an invoke while disconnected fails at once, which is all this stand-in does */
	public void setFailWhenDisconnected( boolean failWhenDisconnected )
	{
		m_failWhenDisconnected = failWhenDisconnected;
	}

	public void connect( JMSConnectorAddress address ) throws Exception
	{
		connect(address, m_connectTimeout);
	}

	/** Connects to the first URL of the address where a domain answers */
	public void connect( JMSConnectorAddress address, long timeout ) throws Exception
	{
		Exception failure = null;
		String[][] hostsAndPorts = address.getHostsAndPorts();
		for (int i = 0; i < hostsAndPorts.length && m_connection == null; i++)
		{
			String host = hostsAndPorts[i][0];
			int port = Integer.parseInt(hostsAndPorts[i][1]);
			try
			{
				// fail at once when nothing listens there
				Socket probe = new Socket();
				probe.connect(new InetSocketAddress(host, port), (int)(m_socketConnectTimeout > 0 ? m_socketConnectTimeout : timeout));
				probe.close();
				HashMap env = new HashMap();
				if (address.getUser() != null)
				{
					env.put(JMXConnector.CREDENTIALS, new String[] { address.getUser(), address.getPassword() });
				}
				m_connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"), env);
				m_connection = m_connector.getMBeanServerConnection();
			}
			catch (Exception e)
			{
				failure = e;
			}
		}
		if (m_connection == null)
		{
			throw failure;
		}
	}

	public void disconnect()
	{
		try
		{
			if (m_connector != null)
			{
				m_connector.close();
			}
		}
		catch (Exception e)
		{
			// the connection is dropped either way
		}
		m_connector = null;
		m_connection = null;
	}

	/** Invokes an operation of a domain MBean; an MBean's own exception is thrown as it is */
	public Object invoke( final ObjectName name, final String operation, final Object[] params, final String[] signature ) throws Exception
	{
		final MBeanServerConnection connection = m_connection;
		if (connection == null)
		{
			// this stand-in never queues a request while disconnected
			throw new IllegalStateException("Not connected to a domain");
		}
		try
		{
			if (m_requestTimeout <= 0)
			{
				return connection.invoke(name, operation, params, signature);
			}
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try
			{
				Future result = executor.submit(() -> connection.invoke(name, operation, params, signature));
				return result.get(m_requestTimeout, TimeUnit.MILLISECONDS);
			}
			catch (java.util.concurrent.ExecutionException e)
			{
				throw (Exception)e.getCause();
			}
			finally
			{
				executor.shutdownNow();
			}
		}
		catch (MBeanException e)
		{
			throw e.getTargetException();
		}
	}
}
