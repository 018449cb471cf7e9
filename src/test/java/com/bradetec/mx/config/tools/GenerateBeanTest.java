/*
 * Each test runs GenerateBean against a local DS booted from a copy of ds.xml in a temporary
 * folder and then reads the generated Java sources back from the output folder to check their
 * text. The setup imports the broker schema over one ConfigServerUtility connection and
 * disconnects before any generator connects to the same boot file. Other tests import an inline
 * schema, or name several types in a properties file. They also check how arguments and unknown
 * types fail, and how ConfigHelper.generateName builds names.
 */
package com.bradetec.mx.config.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bean generator run on a type imported into a local DS.
 */
public class GenerateBeanTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Path of the copied boot file, passed both to ConfigServerUtility.connect and as the
	 * generator's -url value.
	 */
	private String m_boot;

	/**
	 * Root of the generated sources; read resolves every checked file name against it.
	 */
	private File m_out;

	@Before
	public void importType() throws Exception
	{
		File boot = new File(m_tmp.getRoot(), "ds.xml");
		// Each test gets its own copy of the boot file, so the type imports below go to storage in
		// the temporary folder and not to the working directory's DS.
		Files.copy(Paths.get("ds.xml"), boot.toPath());
		m_boot = boot.getPath();
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", m_boot, null, null, true);
		csu.importType("src/test/resources/types/broker.xsd", "urn:example:broker", false);
		csu.disconnect();
		m_out = m_tmp.newFolder("out");
		// The generator writes into gen, gen/impl, impl and constants under the output folder, so
		// these are created first; mkdirs of gen/impl also creates gen.
		for (String sub : new String[] { "gen/impl", "impl", "constants" })
		{
			new File(m_out, sub).mkdirs();
		}
	}

	private String read( String name ) throws Exception
	{
		return new String(Files.readAllBytes(new File(m_out, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void generatesInterfacesClassesAndConstants() throws Exception
	{
		// Options go as flag and value pairs; the -name value "message broker" turns into
		// MessageBroker in the file and type names checked below, and -impl and -factory add the
		// concrete class and the two factory files.
		GenerateBean generator = new GenerateBean(new String[] { "-url", m_boot, "-type", "Broker", "-cVersion", "1.0",
			"-pVersion", "7.0", "-name", "message broker", "-output", m_out.getPath(), "-impl", "true", "-factory", "true" });
		generator.generate();
		generator.disconnect();

		String constants = read("constants/IMessageBrokerConstants.java");
		// The asserted text must match the generated spacing exactly, including the padding after
		// DS_TYPE.
		assertTrue(constants.contains("public static final String DS_TYPE      = \"Broker\";"));
		assertTrue(constants.contains("public static final int PORT_DEFAULT = 2506;"));
		assertTrue(constants.contains("public static final String LOG_LEVEL_ERROR = \"ERROR\";"));
		String abstractInterface = read("gen/IAbstractMessageBrokerBean.java");
		assertTrue(abstractInterface.contains("public int getPort() throws MgmtException;"));
		assertTrue(abstractInterface.contains("public IMgmtBeanBase getBackupBroker() throws MgmtException;"));
		assertTrue(abstractInterface.contains("public IMessageBrokerBean.ITuning getTuning() throws MgmtException;"));
		// the hidden attribute gets no methods
		assertFalse(abstractInterface.contains("getSecret"));
		assertTrue(read("gen/impl/AbstractMessageBrokerBean.java").contains("public abstract class AbstractMessageBrokerBean"));
		assertTrue(read("impl/MessageBrokerBean.java").contains("public class MessageBrokerBean"));
		assertTrue(read("MFMgmtBeanFactory.java").contains("MFMgmtBeanFactory"));
		assertTrue(read("gen/AbstractMFMgmtBeanFactory.java").contains("MessageBroker"));
	}

	@Test
	public void repeatedMapTypesAndNumericFixedValues() throws Exception
	{
		File xsd = m_tmp.newFile("nest.xsd");
		// Nest holds A of aType, B of bType whose C is again aType, and LEVEL fixed to 5, so one
		// complex type is reached twice and a numeric fixed value is generated.
		Files.write(xsd.toPath(), ("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:mx=\"http://www.bradetec.com/mx/config\" xmlns:n=\"urn:nest\" targetNamespace=\"urn:nest\""
			+ " elementFormDefault=\"qualified\"><xsd:element name=\"Nest\"><xsd:annotation><xsd:appinfo>"
			+ "<mx:typeVersion version=\"1.0\"/></xsd:appinfo></xsd:annotation><xsd:complexType><xsd:sequence>"
			+ "<xsd:element name=\"A\" type=\"n:aType\"/><xsd:element name=\"B\" type=\"n:bType\"/>"
			+ "<xsd:element name=\"LEVEL\" type=\"xsd:int\" fixed=\"5\"/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:complexType name=\"aType\"><xsd:sequence><xsd:element name=\"X\" type=\"xsd:int\"/></xsd:sequence></xsd:complexType>"
			+ "<xsd:complexType name=\"bType\"><xsd:sequence><xsd:element name=\"C\" type=\"n:aType\"/></xsd:sequence></xsd:complexType>"
			+ "</xsd:schema>").getBytes(StandardCharsets.UTF_8));
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", m_boot, null, null, true);
		csu.importType(xsd.getPath(), "urn:nest", false);
		csu.disconnect();
		GenerateBean generator = new GenerateBean(new String[] { "-url", m_boot, "-type", "Nest", "-cVersion", "1.0",
			"-pVersion", "7.0", "-name", "nest", "-output", m_out.getPath() });
		generator.generate();
		generator.disconnect();
		// aType, reached again through bType after it was generated, is one inner class
		assertEquals(2, read("gen/IAbstractNestBean.java").split("public interface IAbstractAType ", -1).length);
		assertTrue(read("constants/INestConstants.java").contains("public static final int LEVEL_FIXED = 5;"));
	}

	@Test
	public void propertyFileNamesSeveralTypes() throws Exception
	{
		File props = m_tmp.newFile("gen.properties");
		// The generate key lists the types separated by a comma and a space, and each type's
		// settings use the type name as a key prefix; Cluster's name my_cluster becomes MyCluster.
		Files.write(props.toPath(), ("url=" + m_boot + "\noutput=" + m_out.getPath() + "\ngenerate=Broker, Cluster\n"
			+ "Broker.name=broker\nBroker.cVersion=1.0\nBroker.pVersion=7.0\n"
			+ "Cluster.name=my_cluster\nCluster.cVersion=1.0\nCluster.pVersion=7.0\n").getBytes(StandardCharsets.UTF_8));
		GenerateBean generator = new GenerateBean(new String[] { "-property", props.getPath() });
		generator.generate();
		generator.disconnect();
		assertTrue(read("gen/IAbstractBrokerBean.java").contains("public interface IAbstractBrokerBean"));
		assertTrue(read("gen/IAbstractMyClusterBean.java").contains("public interface IAbstractMyClusterBean"));
		// without -impl only the interfaces, abstract classes and constants are written
		assertFalse(new File(m_out, "impl/BrokerBean.java").exists());
	}

	@Test
	public void missingArgumentsAndUnknownTypesFail() throws Exception
	{
		try
		{
			// The constructor checks the arguments, so the missing -cVersion fails here before
			// generate is ever called.
			new GenerateBean(new String[] { "-url", m_boot, "-type", "Broker", "-output", m_out.getPath() });
			fail();
		}
		catch (Exception e)
		{
			assertEquals("'cVersion' is not specified", e.getMessage());
		}
		// An unknown type gets through construction; the failure comes from generate when the type
		// is loaded, and disconnect still runs afterwards.
		GenerateBean generator = new GenerateBean(new String[] { "-url", m_boot, "-type", "Nothing", "-cVersion", "1.0",
			"-pVersion", "7.0", "-name", "n", "-output", m_out.getPath() });
		try
		{
			generator.generate();
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Failed to load config type Nothing 1.0", e.getMessage());
		}
		generator.disconnect();
	}

	@Test
	public void generatedNames()
	{
		// Words split on underscores or hyphens are capitalized and joined, a camel-case name only
		// has its first letter raised, and "__", which has no letters, gives null.
		assertEquals("ArchiveSearchPath", ConfigHelper.generateName("ARCHIVE_SEARCH_PATH"));
		assertEquals("ContainerType", ConfigHelper.generateName("containerType"));
		assertEquals("MaxSize", ConfigHelper.generateName("max-size"));
		assertNull(ConfigHelper.generateName("__"));
	}
}
