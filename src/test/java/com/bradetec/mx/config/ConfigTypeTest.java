/*
 * Tests how an XML Schema type document becomes config types, how those types check values against
 * their facets, and how the type jobs store, reload and delete them in a local directory service
 * booted from ds.xml. setUp puts the schema, its properties document and the boot file into a
 * fresh temporary folder. Parser tests build types through a ConfigServer that has no directory
 * service. Job tests either call ConfigServerUtility through connect(), which sets m_csu, or run
 * ConfigAdmin scripts that return the exit code, stdout and stderr. tearDown and
 * runConfigAdminAfterDisconnect release m_csu first.
 */
package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mx.config.impl.AttributeDescriptionImpl;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.tools.admin.ConfigAdminMetaTest;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Config types: the type document parser (src/test/resources/types/broker.xsd), the facet rules
 * of the descriptions it builds, and the type jobs of ConfigAdmin on a local DS (import-type,
 * import-type-properties, delete-type, list).
 */
public class ConfigTypeTest
{
	/**
	 * Target namespace of broker.xsd; the parse and import helpers pass it so that Broker and
	 * Cluster are found in the document.
	 */
	private static final String NS = "urn:example:broker";

	/**
	 * Each test gets a new root folder, so documents rewritten by one test, such as broker.xsd or
	 * bad.properties, never reach another.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private File m_dir;

	/**
	 * Copy of broker.xsd in m_dir. Writing "broker.xsd" later replaces this same file, so later
	 * reads of m_schema see the changed text.
	 */
	private File m_schema;

	/**
	 * Null until connect(); disconnect() resets it to null, so tearDown and the ConfigAdmin helper
	 * can call disconnect() whether or not a test connected.
	 */
	private ConfigServerUtility m_csu;

	@Before
	public void setUp() throws Exception
	{
		m_dir = m_tmp.getRoot();
		m_schema = copyResource("types/broker.xsd");
		// The returned file is not kept, because tests rebuild its path from m_dir.
		copyResource("types/broker.properties");
		// Boot document of the local directory service; connect() passes "Domain1" to match
		// DOMAIN_NAME here.
		write("ds.xml", "<?xml version=\"1.0\"?>\n<directory>\n"
			+ "  <element name=\"/ds/DirectoryService\" type=\"MF_DIRECTORY_SERVICE\" releaseVersion=\"1.0\">\n"
			+ "    <attributes><string name=\"DOMAIN_NAME\">Domain1</string>\n"
			+ "      <set name=\"FILE_SYSTEM_STORAGE\"><string name=\"HOST_DIRECTORY\">ds-data</string></set>\n"
			+ "    </attributes>\n  </element>\n</directory>\n");
	}

	@After
	public void tearDown() throws Exception
	{
		// Closes the connection only if the test opened one and did not already drop it.
		disconnect();
	}

	// ---- the parser and the facet rules (no DS) --------------------------------------------------

	@Test
	public void documentBecomesTypesInOrder() throws Exception
	{
		// No properties document, so the types carry only what the schema states; the list keeps
		// document order, Broker first.
		List types = parse(null);
		assertEquals(2, types.size());
		IConfigType broker = (IConfigType)types.get(0);
		IConfigType cluster = (IConfigType)types.get(1);
		assertEquals("Broker", broker.getName());
		assertEquals("1.0", broker.getVersion());
		assertEquals(IAttributeMap.class, broker.getType());
		assertEquals("A message broker.", broker.getProperty("mx.config.schemaAnnotation"));
		// Compared as a List, so the names must come back in the schema's element order, not
		// merely as the same set.
		assertEquals(Arrays.asList("BROKER_NAME", "PORT", "LOG_LEVEL", "PERSISTENT", "MAX_MEMORY", "SECRET",
			"BACKUP_BROKER", "TUNING", "ACCEPTORS", "QUEUES"), new ArrayList(broker.getAttributeDescriptionNames()));

		IAttributeDescription port = broker.getAttributeDescription("PORT");
		assertEquals(Integer.class, port.getType());
		assertEquals("int", port.getProperty("mx.config.simpleTypeName"));
		assertEquals("portType", port.getProperty("mx.config.schemaTypeName"));
		// Defaults and facet values are converted to the attribute's Java type (Integer here),
		// while occurrence bounds are Longs.
		assertEquals(Integer.valueOf(2506), port.getProperty("mx.config.default"));
		assertEquals(Long.valueOf(0), port.getProperty("mx.config.minOccurs"));
		assertEquals(Long.valueOf(1), port.getProperty("mx.config.maxOccurs"));
		assertEquals(Boolean.TRUE, broker.getAttributeDescription("SECRET").getProperty("mx.config.hidden"));
		assertEquals(IConfigElement.class, broker.getAttributeDescription("BACKUP_BROKER").getType());
		assertEquals(Long.valueOf(6), broker.getAttributeDescription("MAX_MEMORY").getProperty("mx.config.totalDigits"));

		// a complex element is a map, one repeated child a list, a keyed repeated child an unenumerated map
		IAttributeDescription tuning = broker.getAttributeDescription("TUNING");
		assertEquals(IAttributeMap.class, tuning.getType());
		assertEquals(Integer.valueOf(4), tuning.getAttributeDescription("THREADS").getProperty("mx.config.default"));
		IAttributeDescription acceptors = broker.getAttributeDescription("ACCEPTORS");
		assertEquals(IAttributeList.class, acceptors.getType());
		// A child that may repeat without limit reports LENGTH_UNBOUNDED as its maxOccurs.
		assertEquals(IAttributeDescription.LENGTH_UNBOUNDED, acceptors.getAttributeDescription("URL").getProperty("mx.config.maxOccurs"));
		IAttributeDescription queues = broker.getAttributeDescription("QUEUES");
		assertEquals(IAttributeMap.class, queues.getType());
		// The unenumMap property holds the key attribute; QUEUE entries are stored under their
		// name value. This is why the path QUEUES.q1.MAX_SIZE, checked below, resolves to the
		// QUEUE description.
		assertEquals("name", queues.getProperty("mx.config.unenumMap"));
		assertEquals(Long.class, queues.getAttributeDescription("QUEUE").getAttributeDescription("MAX_SIZE").getType());
		// value paths resolve through list indexes and map keys
		assertSame(queues.getAttributeDescription("QUEUE").getAttributeDescription("MAX_SIZE"),
			broker.getAttributeDescription(ConfigFactory.createConfigPath("QUEUES.q1.MAX_SIZE")));

		// Cluster names Broker as its super type and extends its content
		assertSame(broker, cluster.getSuper());
		// The sub type's names include those it inherits from its super type.
		assertTrue(cluster.getAttributeDescriptionNames().contains("PORT"));
		assertEquals(IConfigElement.class, cluster.getAttributeDescription("MEMBERS").getAttributeDescription("MEMBER").getType());
	}

	@Test
	public void typeFacetsRefuseBadValues() throws Exception
	{
		IConfigType broker = (IConfigType)parse(null).get(0);

		// range
		IAttributeDescription port = broker.getAttributeDescription("PORT");
		// Text is converted to the type's Java class before the facets are checked: "8080" comes
		// back as Integer 8080.
		assertEquals(Integer.valueOf(8080), port.validate("8080"));
		port.validate(Integer.valueOf(65535));
		// Refusals carry a cvc key and a message naming the value and the bound, for example 70000
		// against maxInclusive 65535.
		assertRefused(port, Integer.valueOf(70000), "cvc-maxInclusive-valid", "The value 70000 is greater than the maximum 65535");
		assertRefused(port, Integer.valueOf(0), "cvc-minInclusive-valid", "The value 0 is less than the minimum 1");
		// enumeration
		IAttributeDescription level = broker.getAttributeDescription("LOG_LEVEL");
		level.validate("INFO");
		assertRefused(level, "DEBUG", "cvc-enumeration-valid", "The value DEBUG is not one of the allowed values [ERROR, WARNING, INFO]");
		// pattern and length
		IAttributeDescription name = broker.getAttributeDescription("BROKER_NAME");
		name.validate("broker_1");
		assertRefused(name, "9lives", "cvc-pattern-valid", "The value 9lives does not match the pattern [A-Za-z][A-Za-z0-9_]*");
		// A 34-character name breaks maxLength; a null message makes assertRefused check only the
		// key and that the text is not the bare key.
		assertRefused(name, "b123456789012345678901234567890123", "cvc-maxLength-valid", null);
		// digits and exclusive bound
		IAttributeDescription memory = broker.getAttributeDescription("MAX_MEMORY");
		memory.validate(new BigDecimal("512.5"));
		// 512.5 with one fraction digit passes, while 1.25 with two is refused, so fractionDigits
		// sits below two.
		assertRefused(memory, new BigDecimal("1.25"), "cvc-fractionDigits-valid", null);
		assertRefused(memory, new BigDecimal("0"), "cvc-minExclusive-valid", "The value 0 must be greater than 0.0");
		// text that is not of the type at all
		try
		{
			// Text that cannot be read as the base type at all fails before any facet is checked,
			// with a message naming the type.
			port.validate("many");
			fail("'many' accepted as an int");
		}
		catch (ConfigTypeException e)
		{
			assertEquals("many is not a valid value of type integer", e.getMessage());
		}
	}

	@Test
	public void propertiesDocumentChangesTheTypes() throws Exception
	{
		// The properties document is applied to the parsed types before they are returned.
		IConfigType broker = (IConfigType)parse(new File(m_dir, "broker.properties").getPath()).get(0);
		IAttributeDescription port = broker.getAttributeDescription("PORT");
		assertEquals(Integer.valueOf(9000), port.getProperty("mx.config.maxInclusive"));
		assertEquals(Integer.valueOf(8000), port.getProperty("mx.config.default"));
		// 9500 is within the schema's 65535 but above the 9000 that the properties set.
		assertRefused(port, Integer.valueOf(9500), "cvc-maxInclusive-valid", null);
		IAttributeDescription level = broker.getAttributeDescription("LOG_LEVEL");
		// After the properties are applied, the enumeration no longer admits INFO.
		assertRefused(level, "INFO", "cvc-enumeration-valid", null);
		assertEquals("Max size", broker.getAttributeDescription(ConfigFactory.createConfigPath("QUEUES.QUEUE.MAX_SIZE")).getProperty("ws.gui.label"));

		// a value that breaks the type's own facets is refused
		write("bad.properties", "Broker/PORT/mx.config.default=70000\n");
		assertParseFails(NS, m_schema.getPath(), new File(m_dir, "bad.properties").getPath(), "ctd-property-value-invalid",
			"Broker/PORT/mx.config.default: the value 70000 is not valid: The value 70000 is greater than the maximum 65535");
		write("bad.properties", "Broker/NO_SUCH/mx.config.hidden=true\n");
		// A property naming an attribute the type lacks fails the whole parse.
		assertParseFails(NS, m_schema.getPath(), new File(m_dir, "bad.properties").getPath(), "ctd-properties-unknown-attribute", null);
	}

	/** A facet set or removed after a validation applies to the next one. */
	@Test
	public void changedFacetsApplyAtOnce() throws Exception
	{
		// Cast to the implementation to reach setProperty and removeProperty.
		AttributeDescriptionImpl port = (AttributeDescriptionImpl)((IConfigType)parse(null).get(0)).getAttributeDescription("PORT");
		port.validate(Integer.valueOf(8000));
		// The new bound is used by the next validate call with no rebuild step; removing it
		// restores the schema's own range.
		port.setProperty("mx.config.maxInclusive", Integer.valueOf(7000));
		assertRefused(port, Integer.valueOf(8000), "cvc-maxInclusive-valid", null);
		port.removeProperty("mx.config.maxInclusive");
		port.validate(Integer.valueOf(8000));
	}

	/** Patterns of two derivation steps: a value that matches them is valid; a dateTime text gives its Date. */
	@Test
	public void patternsOfSeveralStepsAndDatesAreRead() throws Exception
	{
		// letters restricts word, so a value must match both [a-z0-9]+ and [a-z]+; D is an
		// xsd:dateTime.
		write("p.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:mx=\"http://www.bradetec.com/mx/config\""
			+ " xmlns:p=\"urn:p\" targetNamespace=\"urn:p\" elementFormDefault=\"qualified\">"
			+ "<xsd:simpleType name=\"word\"><xsd:restriction base=\"xsd:string\"><xsd:pattern value=\"[a-z0-9]+\"/></xsd:restriction></xsd:simpleType>"
			+ "<xsd:simpleType name=\"letters\"><xsd:restriction base=\"p:word\"><xsd:pattern value=\"[a-z]+\"/></xsd:restriction></xsd:simpleType>"
			+ "<xsd:element name=\"T\"><xsd:annotation><xsd:appinfo><mx:typeVersion version=\"1.0\"/></xsd:appinfo></xsd:annotation>"
			+ "<xsd:complexType><xsd:sequence><xsd:element name=\"W\" type=\"p:letters\" minOccurs=\"0\"/>"
			+ "<xsd:element name=\"D\" type=\"xsd:dateTime\" minOccurs=\"0\"/></xsd:sequence></xsd:complexType>"
			+ "</xsd:element></xsd:schema>");
		// The parser needs a ConfigServer but no directory service; the one type in the document
		// is taken from the collection's iterator.
		IConfigType t = (IConfigType)ConfigTypeDocument.parse("urn:p", new File(m_dir, "p.xsd").getPath(), new ConfigServer(null, true, false), null).iterator().next();
		t.getAttributeDescription("W").validate("abc");
		// a-b matches neither step's pattern.
		assertRefused(t.getAttributeDescription("W"), "a-b", "cvc-pattern-valid", null);
		// A dateTime text validates to a java.util.Date, here expected at the epoch milliseconds
		// of that UTC time.
		assertEquals(new java.util.Date(1714979289000L), t.getAttributeDescription("D").validate("2024-05-06T07:08:09Z"));
	}

	// ---- the jobs on a local DS -----------------------------------------------------------------

	/** import-type, list, the refusal without override and a later run that loads the type */
	@Test
	public void importTypeThroughConfigAdmin() throws Exception
	{
		// r[0] is the exit code, r[1] stdout and r[2] stderr. The second import has no override,
		// so it is refused on stderr while the first one's output stays on stdout.
		String[] r = runConfigAdmin("direct-connect ds.xml", "import-type broker.xsd urn:example:broker",
			"list /mx/configTypes/1.0", "import-type broker.xsd urn:example:broker", "bye");
		assertTrue(r[1], r[1].contains("Imported Type ...\n    type = Broker version = 1.0\n    type = Cluster version = 1.0\n"));
		assertTrue(r[1], r[1].contains("Listing for path /mx/configTypes/1.0 ...\n    /mx/configTypes/1.0/Broker\n    /mx/configTypes/1.0/Cluster\n"));
		assertTrue(r[2], r[2].contains("Error: The config type Broker version 1.0 already exists; import it with override to replace it"));

		// override replaces the stored types: a changed document wins
		write("broker.xsd", read(m_schema).replace("default=\"2506\"", "default=\"3000\""));
		// With override the stored types are replaced, so stderr has no error.
		r = runConfigAdmin("direct-connect ds.xml", "import-type broker.xsd urn:example:broker override", "bye");
		assertTrue(r[1], r[1].contains("type = Broker version = 1.0"));
		assertFalse(r[2], r[2].contains("Error"));

		// a later run loads the stored type, with its facets, lists and order
		connect();
		// A new connection reads the type from the directory service, so these checks cover what
		// the import stored: facets, order and unenumMap.
		IConfigType broker = m_csu.getConfigServer().loadConfigType("Broker", "1.0");
		assertNotNull(broker);
		assertEquals(Integer.valueOf(3000), broker.getAttributeDescription("PORT").getProperty("mx.config.default"));
		assertEquals(Arrays.asList("BROKER_NAME", "PORT", "LOG_LEVEL", "PERSISTENT", "MAX_MEMORY", "SECRET",
			"BACKUP_BROKER", "TUNING", "ACCEPTORS", "QUEUES"), new ArrayList(broker.getAttributeDescriptionNames()));
		assertRefused(broker.getAttributeDescription("LOG_LEVEL"), "DEBUG", "cvc-enumeration-valid", null);
		assertRefused(broker.getAttributeDescription("BROKER_NAME"), "9lives", "cvc-pattern-valid", null);
		assertEquals("name", broker.getAttributeDescription("QUEUES").getProperty("mx.config.unenumMap"));
		IConfigType cluster = m_csu.getConfigServer().loadConfigType("Cluster", "1.0");
		// The loaded Cluster's super is the same object this server returned for Broker.
		assertSame(broker, cluster.getSuper());
		// An unknown version gives null rather than an exception.
		assertNull(m_csu.getConfigServer().loadConfigType("Broker", "9.9"));
	}

	/** A bean document of the imported type is read through its descriptions, facets included. */
	@Test
	public void beansFollowTheImportedType() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		// The name attribute is the bean's element path and version picks the type version; URL
		// repeats under ACCEPTORS, and QUEUE is keyed by name.
		String bean = "<Broker xmlns=\"urn:example:broker\" name=\"/Brokers/b1\" version=\"1.0\">"
			+ "<BROKER_NAME>b1</BROKER_NAME><PORT>2600</PORT><ACCEPTORS><URL>tcp://h:1</URL><URL>tcp://h:2</URL></ACCEPTORS>"
			+ "<QUEUES><QUEUE name=\"q1\"><MAX_SIZE>10</MAX_SIZE></QUEUE></QUEUES></Broker>";
		IConfigBean b1 = m_csu.importBeanContent(bean, false);
		assertEquals(Integer.valueOf(2600), b1.getAttribute("PORT"));
		assertEquals(2, ((IAttributeList)b1.getAttribute("ACCEPTORS")).size());
		// The list holds both URL values, and q1 reaches its entry in the keyed map, where
		// MAX_SIZE is a Long as the type declares.
		assertEquals(Long.valueOf(10), ((IAttributeMap)((IAttributeMap)b1.getAttribute("QUEUES")).getAttribute("q1")).getAttribute("MAX_SIZE"));
		try
		{
			// The name change keeps this bean apart from b1, so the only fault is the port above
			// 65535.
			m_csu.importBeanContent(bean.replace("/b1", "/b2").replace("2600", "70000"), false);
			fail("a port out of range was imported");
		}
		catch (ConfigServiceException e)
		{
			// The facet key can sit on a linked exception rather than on e itself, so the whole
			// chain from causes() is searched.
			assertTrue(String.valueOf(causes(e)), causes(e).contains("cvc-maxInclusive-valid"));
		}
	}

	/** import-type-properties: the properties reach the stored types */
	@Test
	public void importTypeProperties() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		// The properties job is given the schema and namespace again, besides the properties
		// document.
		m_csu.importTypeProperties(m_schema.getPath(), NS, new File(m_dir, "broker.properties").getPath());
		// A new connection, so the values below are those read back from the directory service.
		reconnect();
		IConfigType broker = m_csu.getConfigServer().loadConfigType("Broker", "1.0");
		IAttributeDescription port = broker.getAttributeDescription("PORT");
		assertEquals(Integer.valueOf(9000), port.getProperty("mx.config.maxInclusive"));
		assertRefused(port, Integer.valueOf(9500), "cvc-maxInclusive-valid", null);
		// Properties can set type-level entries as well as attribute ones.
		assertEquals(Boolean.TRUE, broker.getProperty("mx.config.hidden"));
	}

	/** A loaded type that is changed is stored as an update, and a new server reads the change. */
	@Test
	public void changedTypeIsStored() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		reconnect();
		ConfigTypeImpl broker = (ConfigTypeImpl)m_csu.getConfigServer().loadConfigType("Broker", "1.0");
		// Refreshing re-reads the stored state, after which the type counts as unchanged.
		broker.refresh();
		assertFalse(broker.isModified());
		((AttributeDescriptionImpl)broker.getAttributeDescription("PORT")).setProperty("ws.gui.label", "Port");
		assertTrue(broker.isModified());
		((ConfigServer)m_csu.getConfigServer()).storeConfigType(broker);
		assertFalse(broker.isModified());
		reconnect();
		IConfigType reloaded = m_csu.getConfigServer().loadConfigType("Broker", "1.0");
		assertEquals("Port", reloaded.getAttributeDescription("PORT").getProperty("ws.gui.label"));
		// Properties that were not touched are kept by the update.
		assertEquals(Integer.valueOf(2506), reloaded.getAttributeDescription("PORT").getProperty("mx.config.default"));
	}

	/** A type given the name or version it has stays the type the server holds */
	@Test
	public void sameNameOrVersionKeepsTheTypeCached() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		ConfigTypeImpl broker = (ConfigTypeImpl)m_csu.getConfigServer().loadConfigType("Broker", "1.0");
		// Setting the current name or version again must not drop the type from the server's
		// cache.
		broker.setName("Broker");
		assertSame(broker, m_csu.getConfigServer().loadConfigType("Broker", "1.0"));
		broker.setVersion("1.0");
		assertSame(broker, m_csu.getConfigServer().loadConfigType("Broker", "1.0"));
	}

	/** A type stored without Java types (any type): it prints, and its descriptions check only the facets. */
	@Test
	public void typeOfAnyTypePrintsAndValidates() throws Exception
	{
		connect();
		((IDirectoryAdminService)m_csu.getDirectoryService()).importFromXML("<directory>"
			+ "<element name=\"/mx/configTypes/1.0/Any\" type=\"MAConfigBeanTypeType\" releaseVersion=\"1.0\"><attributes>"
			+ "<set name=\"attributeDescriptions\"><set name=\"V\"><set name=\"properties\">"
			+ "<string name=\"mx.config.simpleTypeName\">string</string><long name=\"mx.config.maxLength\">3</long>"
			+ "</set></set></set></attributes></element></directory>");
		IConfigType any = m_csu.getConfigServer().loadConfigType("Any", "1.0");
		// The printed form starts with name:version, and its descriptions show as [any].
		assertTrue(any.toString(), any.toString().startsWith("Any:1.0  [ConfigTypeImpl] =\n{\n[any] =\n    {\n"));
		any.getAttributeDescription("V").validate((Object)"abc");
		// With maxLength 3 only the facets decide: abc passes and abcd is refused.
		assertRefused(any.getAttributeDescription("V"), "abcd", "cvc-maxLength-valid", null);
	}

	/** delete-type, and deleting a type that isn't there */
	@Test
	public void deleteType() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		// a second server on the same DS holds the type; after the delete its refresh finds it gone
		ConfigServer other = new ConfigServer(m_csu.getDirectoryService(), true, false);
		IConfigType held = other.loadConfigType("Cluster", "1.0");
		m_csu.deleteType("Cluster", "1.0");
		// The other server notices the delete only when its type is refreshed.
		assertFalse(((ConfigTypeImpl)held).isRemoved());
		((ConfigTypeImpl)held).refresh();
		assertTrue(((ConfigTypeImpl)held).isRemoved());
		// Only Broker stays under the version folder.
		assertEquals(Arrays.asList("/mx/configTypes/1.0/Broker"), Arrays.asList(m_csu.listConfigElements("/mx/configTypes/1.0")));
		assertNull(m_csu.getConfigServer().loadConfigType("Cluster", "1.0"));
		try
		{
			// Deleting a type that is absent raises ConfigServiceException rather than doing
			// nothing.
			m_csu.deleteType("Cluster", "1.0");
			fail("deleted a missing type");
		}
		catch (ConfigServiceException e)
		{
			assertEquals("There is no config type Cluster version 1.0", e.getMessage());
		}
		// The first delete succeeds, and the second reports the missing type on stderr.
		String[] r = runConfigAdminAfterDisconnect("direct-connect ds.xml", "delete-type Broker 1.0", "delete-type Broker 1.0", "bye");
		assertTrue(r[1], r[1].contains("Deleted Type ...\n    type    = Broker\n    version = 1.0\n"));
		assertTrue(r[2], r[2].contains("Error: There is no config type Broker version 1.0"));
	}

	/** A missing document, a missing namespace and a non-schema each fail and change nothing. */
	@Test
	public void badDocumentsLeaveTheDSUnchanged() throws Exception
	{
		connect();
		m_csu.importType(m_schema.getPath(), NS, false);
		// Snapshot of the whole tree, compared after the failed imports to show they wrote
		// nothing.
		String before = m_csu.dumpDirectoryService("/");

		assertImportFails(new File(m_dir, "missing.xsd").getPath(), NS, "ctd-document-not-found");
		assertImportFails(m_schema.getPath(), "urn:no-such-namespace", "ctd-namespace-not-found");
		assertImportFails(new File(m_dir, "ds.xml").getPath(), NS, "ctd-not-a-schema");
		// A reference to an undefined simple type makes the schema itself invalid.
		write("broken.xsd", read(m_schema).replace("type=\"b:portType\"", "type=\"b:noSuchType\""));
		assertImportFails(new File(m_dir, "broken.xsd").getPath(), NS, "ctd-schema-invalid");
		assertEquals(before, m_csu.dumpDirectoryService("/"));

		// The same failures through ConfigAdmin, where each one is reported on stderr and the
		// script continues.
		String[] r = runConfigAdminAfterDisconnect("direct-connect ds.xml", "import-type nothing.xsd urn:example:broker",
			"import-type broker.xsd urn:other", "import-type ds.xml urn:example:broker", "bye");
		assertTrue(r[2], r[2].contains("Error: The type document nothing.xsd does not exist"));
		assertTrue(r[2], r[2].contains("Error: The type document broker.xsd has nothing in namespace urn:other"));
		assertTrue(r[2], r[2].contains("Error: The type document ds.xml is not an XML Schema: the root element is directory, not xsd:schema"));
	}

	// ---- helpers --------------------------------------------------------------------------------

	private List parse( String propertiesPath ) throws Exception
	{
		// Builds types with a ConfigServer that has no directory service; the result is copied
		// into a List so tests can index it.
		ConfigServer server = new ConfigServer(null, true, false);
		Collection types = ConfigTypeDocument.parse(NS, m_schema.getPath(), server, propertiesPath);
		return new ArrayList(types);
	}

	/**
	 * Passes only if validate throws ConfigTypeException with the given key. With a message, the
	 * text must match exactly; with null, the text must at least not begin with the key.
	 */
	private static void assertRefused( IAttributeDescription description, Object value, String key, String message ) throws Exception
	{
		try
		{
			description.validate(value);
			fail(value + " was accepted");
		}
		catch (ConfigTypeException e)
		{
			assertEquals(key, e.getErrorKey());
			if (message != null)
			{
				assertEquals(message, e.getMessage());
			}
			else
			{
				assertFalse(e.getMessage(), e.getMessage().startsWith(key));
			}
		}
	}

	/**
	 * Expects parse to fail with the given key; a message is compared only when one is given.
	 */
	private static void assertParseFails( String namespace, String document, String properties, String key, String message ) throws Exception
	{
		try
		{
			ConfigTypeDocument.parse(namespace, document, new ConfigServer(null, true, false), properties);
			fail("parsed");
		}
		catch (ConfigServiceException e)
		{
			assertEquals(e.getMessage(), key, e.getErrorKey());
			if (message != null)
			{
				assertEquals(message, e.getMessage());
			}
		}
	}

	/**
	 * Imports through the connection with true as its third argument, expecting the key and a
	 * message that is more than the key.
	 */
	private void assertImportFails( String document, String namespace, String key ) throws Exception
	{
		try
		{
			m_csu.importType(document, namespace, true);
			fail("imported " + document);
		}
		catch (ConfigServiceException e)
		{
			assertEquals(e.getMessage(), key, e.getErrorKey());
			assertFalse(e.getMessage(), e.getMessage().startsWith(key));
		}
	}

	/** The keys and messages of the exception and its linked exceptions. */
	private static String causes( Throwable e )
	{
		// Each step records the key for ConfigServiceException and then the message. It then
		// follows getLinkedException for those and getCause for others, stopping on null or on a
		// link back to the same throwable.
		StringBuilder b = new StringBuilder();
		for (Throwable t = e; t != null; )
		{
			b.append(t instanceof ConfigServiceException ? ((ConfigServiceException)t).getErrorKey() + ": " : "").append(t.getMessage()).append('\n');
			Throwable next = (t instanceof ConfigServiceException) ? ((ConfigServiceException)t).getLinkedException() : t.getCause();
			t = (next == t) ? null : next;
		}
		return b.toString();
	}

	private void connect() throws Exception
	{
		m_csu = new ConfigServerUtility();
		// Opens the boot document in m_dir under the domain name it declares.
		m_csu.connect("Domain1", new File(m_dir, "ds.xml").getPath(), null, null, true);
	}

	private void disconnect() throws Exception
	{
		if (m_csu != null)
		{
			m_csu.disconnect();
			m_csu = null;
		}
	}

	private void reconnect() throws Exception
	{
		// Drops the old connection first, so later loads come from a fresh server.
		disconnect();
		connect();
	}

	private String[] runConfigAdminAfterDisconnect( String... lines ) throws Exception
	{
		// Closes this test's connection before ConfigAdmin opens ds.xml itself.
		disconnect();
		return runConfigAdmin(lines);
	}

	/** Runs ConfigAdmin with the lines as its -s script in the temporary folder; { exit code, stdout, stderr } */
	private String[] runConfigAdmin( String... lines ) throws Exception
	{
		// Each run overwrites script.txt; the lines end in newlines, with bye as the last command.
		File script = write("script.txt", String.join("\n", lines) + "\n");
		// m_dir is passed as the folder, and the relative names in the scripts (ds.xml,
		// broker.xsd) are files there.
		return ConfigAdminMetaTest.runConfigAdmin(m_dir, "", "-s", script.getPath());
	}

	private File copyResource( String name ) throws Exception
	{
		// Keeps only the last path segment, so types/broker.xsd lands as m_dir/broker.xsd.
		File target = new File(m_dir, new File(name).getName());
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(name))
		{
			// A missing resource fails the test with the resource name.
			assertNotNull(name, in);
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

	private File write( String name, String text ) throws Exception
	{
		File file = new File(m_dir, name);
		// Replaces any earlier file of that name, as the bad.properties and broker.xsd rewrites
		// rely on.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read( File file ) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
