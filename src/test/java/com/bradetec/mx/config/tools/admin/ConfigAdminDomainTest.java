/*
 * Each test first seeds a local DS through ConfigServerUtility with the two containers and with
 * the files folder imported under /Archives. It then closes that connection and starts
 * StandInDomain on the same boot file at a free local port. ConfigAdmin scripts and a
 * JMSConnectorClient then reach that DS over tcp, and copies to container caches land in the
 * caches folder. The domain is stopped after every test.
 */
package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.framework.domain.StandInDomain;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.io.File;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigAdmin and the library reaching the stand-in domain through the connector.
 */
public class ConfigAdminDomainTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private StandInDomain m_domain;

	private String m_url;

	@Before
	public void startDomain() throws Exception
	{
		File dir = m_tmp.getRoot();
		File boot = ConfigAdminDSTest.bootFile(dir);
		ConfigAdminDSTest.write(new File(dir, "conts.xml"), ConfigAdminDSTest.CONTAINERS);
		ConfigAdminDSTest.write(new File(dir, "files/a.txt"), "alpha");
		ConfigAdminDSTest.write(new File(dir, "files/b.cfg"), "beta");
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", boot.getPath(), null, null, true);
		csu.seedDirectoryService(new File(dir, "conts.xml").getPath());
		csu.importFiles(new File(dir, "files").getPath(), "/Archives");
		csu.disconnect();

		// Port 0 lets the system pick a free port; the socket is closed so the domain can bind
		// that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		m_domain = StandInDomain.start(boot, "127.0.0.1", port, new File(dir, "caches"));
		m_url = "tcp://127.0.0.1:" + port;
	}

	@After
	public void stopDomain()
	{
		m_domain.stop();
	}

	@Test
	public void connectAndCopyFilesToContainerCaches() throws Exception
	{
		File dir = m_tmp.getRoot();
		// c2 exists and nope does not, so the copy reaches only c2's cache and reports nope as
		// having no configuration.
		ConfigAdminDSTest.write(new File(dir, "list.txt"), "/Containers/c2\n/Containers/nope\n");
		String resources = new File("src/test/resources").getAbsolutePath();
		// After the working session, connecting to port 1 must be refused, list must then fail as
		// unconnected, and the last connect names the domain DomX, which has no directory service.
		String[] r = ConfigAdminMetaTest.runConfigAdmin(dir, "connect " + m_url + "\n"
			+ "import-type " + resources + "/types/broker.xsd urn:example:broker\n"
			+ "import-bean " + resources + "/beans/brokers/sub/b3.xml\nlist /brokers/sub\n"
			+ "copy-ds-files-to-container-caches /Archives/files/a.txt list.txt\n"
			+ "modify-archive-search-path /new all-containers\ndump-ds /Containers c.xml\n"
			+ "disconnect\nconnect tcp://127.0.0.1:1\nlist /\nconnect " + m_url + " Administrator Administrator DomX\n");
		assertTrue(r[1].contains("Connected to Configuration Server for domain Domain1 on " + m_url));
		assertTrue(r[1].contains("Listing for path /brokers/sub ...\n    /brokers/sub/b3\n"));
		assertTrue(r[1].contains("No configuration was found for \"/Containers/nope\""));
		assertEquals("alpha", ConfigAdminDSTest.read(new File(dir, "caches/c2/Archives/files/a.txt")));
		assertFalse(new File(dir, "caches/c1").exists());
		// With all-containers both c1 and c2 now carry /new, so the dump holds two matches.
		assertEquals(2, ConfigAdminDSTest.read(new File(dir, "c.xml")).split(">/new<", -1).length - 1);
		assertTrue(r[2].contains("Error: Failed to connect: Connection refused"));
		assertTrue(r[2].contains("Error: Not connected to a domain."));
		assertTrue(r[2].contains("Error: Failed to connect: There is no DomX.DIRECTORY SERVICE:ID=DIRECTORY SERVICE in the domain"));
	}

	@Test
	public void copyWildcardFilesToContainerCaches() throws Exception
	{
		File dir = m_tmp.getRoot();
		// The *.txt wildcard copies a.txt into every container's cache and skips b.cfg.
		ConfigAdminMetaTest.runConfigAdmin(dir, "connect " + m_url + "\n"
			+ "copy-ds-files-to-container-caches /Archives/files/*.txt all-containers\n");
		assertEquals("alpha", ConfigAdminDSTest.read(new File(dir, "caches/c1/Archives/files/a.txt")));
		assertFalse(new File(dir, "caches/c1/Archives/files/b.cfg").exists());
	}

	@Test
	public void sonicFSFileSystemOverTheConnector() throws Exception
	{
		Hashtable env = new Hashtable();
		env.put("ConnectionURLs", m_url);
		JMSConnectorClient connector = new JMSConnectorClient();
		connector.connect(new JMSConnectorAddress(env));
		// The user name given here is recorded as the creator of the files it writes.
		SonicFSFileSystem fs = new SonicFSFileSystem(connector, "Domain1", "me");
		fs.createFile("/Archives/b.txt", "beta");
		// The new b.txt sits beside the imported files folder; files come back as plain names and
		// folders with a trailing slash.
		assertArrayEquals(new String[] { "b.txt", "files/" }, fs.list("/Archives"));
		assertEquals("beta", fs.getContent("/Archives/b.txt"));
		assertEquals("me", fs.getDetails("/Archives/b.txt").getCreatedBy());
		connector.disconnect();
	}
}
