/*
 * Stand-in for a running management domain, which cannot be had and is not rebuilt. It boots the
 * stand-in directory service from a boot file and serves it, and an agent for each container,
 * as MBeans through the JDK's JMX remote connector on the host and port it is given.
 */
package com.bradetec.mf.framework.domain;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * A domain: its directory service and container agents, reachable on host:port.
 * Start: StandInDomain &lt;boot-file&gt; &lt;host:port&gt; [cache-root]
 */
public class StandInDomain
{
	private IDirectoryService m_ds;

	private Registry m_registry;

	private JMXConnectorServer m_connectorServer;

	private String m_domainName;

	public static void main( String[] args ) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println("Usage: StandInDomain <boot-file> <host:port> [cache-root]");
			System.exit(1);
		}
		File bootFile = new File(args[0]);
		int colon = args[1].lastIndexOf(':');
		File cacheRoot = new File(args.length > 2 ? args[2] : new File(bootFile.getAbsoluteFile().getParentFile(), "caches").getPath());
		final StandInDomain domain = start(bootFile, args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon + 1)), cacheRoot);
		Runtime.getRuntime().addShutdownHook(new Thread(domain::stop));
		System.out.println("Domain " + domain.getDomainName() + " is running on " + args[1]);
		Thread.currentThread().join();
	}

	/**
	 * Boots the DS from the boot file and serves it and the agents of its MF_CONTAINER elements;
	 * each agent copies files into cacheRoot/&lt;container name&gt;.
	 */
	public static StandInDomain start( File bootFile, String host, int port, File cacheRoot ) throws Exception
	{
		StandInDomain domain = new StandInDomain();
		IDirElement dsConfig = ContainerUtil.importConfiguration(bootFile, null, "MF_DIRECTORY_SERVICE");
		if (dsConfig == null)
		{
			throw new Exception("No MF_DIRECTORY_SERVICE element in " + bootFile);
		}
		IAttributeSet attrs = dsConfig.getAttributes();
		domain.m_domainName = attrs.getAttribute("DOMAIN_NAME") == null ? "Domain1" : (String)attrs.getAttribute("DOMAIN_NAME");
		Hashtable env = new Hashtable();
		env.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
		File bootDir = bootFile.getAbsoluteFile().getParentFile();
		IAttributeSet storage = (IAttributeSet)attrs.getAttribute("FILE_SYSTEM_STORAGE");
		if (storage != null && storage.getAttribute("HOST_DIRECTORY") != null)
		{
			env.put("FS_HOST_DIRECTORY_ATTRIBUTE", resolve(bootDir, (String)storage.getAttribute("HOST_DIRECTORY")));
		}
		if (attrs.getAttribute("HOST_DIRECTORY") != null)
		{
			env.put("HOST_DIRECTORY_ATTRIBUTE", resolve(bootDir, (String)attrs.getAttribute("HOST_DIRECTORY")));
		}
		domain.m_ds = new DirectoryServiceFactory(env).createDirectoryService(domain.m_domainName);

		MBeanServer server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new ReflectiveMBean(domain.m_ds), new ObjectName(domain.m_domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE"));
		Query query = new Query();
		query.setFrom(new FromElementType("MF_CONTAINER"));
		query.setSelect(new Select(new AttributeName[0]));
		IDirElement[] containers = domain.m_ds.getFSElements(query, false);
		for (int i = 0; i < containers.length; i++)
		{
			String name = new File(containers[i].getIdentity().getName()).getName();
			server.registerMBean(new ReflectiveMBean(new Agent(domain.m_ds, new File(cacheRoot, name))),
				new ObjectName(domain.m_domainName + "." + name + ":ID=AGENT"));
		}

		final InetAddress address = InetAddress.getByName(host);
		RMIServerSocketFactory sockets = new RMIServerSocketFactory()
		{
			public ServerSocket createServerSocket( int p ) throws java.io.IOException
			{
				return new ServerSocket(p, 50, address);
			}
		};
		domain.m_registry = LocateRegistry.createRegistry(port, null, sockets);
		HashMap serverEnv = new HashMap();
		serverEnv.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
		domain.m_connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
			new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi"), serverEnv, server);
		domain.m_connectorServer.start();
		return domain;
	}

	private static String resolve( File bootDir, String dir ) throws java.io.IOException
	{
		File file = new File(dir);
		return (file.isAbsolute() ? file : new File(bootDir, dir)).getCanonicalPath();
	}

	public String getDomainName()
	{
		return m_domainName;
	}

	/** Stops serving and closes the DS */
	public void stop()
	{
		try
		{
			m_connectorServer.stop();
			UnicastRemoteObject.unexportObject(m_registry, true);
			m_ds.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A container's agent.
	 */
	public static class Agent
	{
		private IDirectoryService m_ds;

		private File m_cache;

		Agent( IDirectoryService ds, File cache )
		{
			m_ds = ds;
			m_cache = cache;
		}

		/** Copies the DS file into the container's cache, under its DS path */
		public void downloadFile( String dsPath ) throws Exception
		{
			IBlob blob = m_ds.getFSBlob(dsPath, false);
			if (blob == null)
			{
				throw new Exception("No file " + dsPath + " in the directory service");
			}
			File target = new File(m_cache, dsPath);
			target.getParentFile().mkdirs();
			InputStream in = blob.getBlobStream();
			try
			{
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Serves the public methods of an object as MBean operations, chosen by name and signature.
	 */
	static class ReflectiveMBean implements DynamicMBean
	{
		private Object m_target;

		ReflectiveMBean( Object target )
		{
			m_target = target;
		}

		public Object invoke( String operation, Object[] params, String[] signature ) throws MBeanException, ReflectionException
		{
			try
			{
				Class[] types = new Class[signature.length];
				for (int i = 0; i < types.length; i++)
				{
					types[i] = toClass(signature[i]);
				}
				Method method = m_target.getClass().getMethod(operation, types);
				// the target's class need not be public
				method.setAccessible(true);
				return method.invoke(m_target, params);
			}
			catch (InvocationTargetException e)
			{
				Throwable target = e.getTargetException();
				throw new MBeanException(target instanceof Exception ? (Exception)target : new RuntimeException(target));
			}
			catch (Exception e)
			{
				throw new ReflectionException(e);
			}
		}

		private Class toClass( String name ) throws ClassNotFoundException
		{
			switch (name)
			{
				case "boolean": return boolean.class;
				case "int": return int.class;
				case "long": return long.class;
				default: return Class.forName(name, false, m_target.getClass().getClassLoader());
			}
		}

		public Object getAttribute( String name ) throws AttributeNotFoundException
		{
			throw new AttributeNotFoundException(name);
		}

		public void setAttribute( Attribute attribute ) throws AttributeNotFoundException
		{
			throw new AttributeNotFoundException(attribute.getName());
		}

		public AttributeList getAttributes( String[] names )
		{
			return new AttributeList();
		}

		public AttributeList setAttributes( AttributeList attributes )
		{
			return new AttributeList();
		}

		public MBeanInfo getMBeanInfo()
		{
			return new MBeanInfo(m_target.getClass().getName(), null, null, null, null, null);
		}
	}
}
