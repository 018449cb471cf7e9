package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Initial values of a config type (ivalues/broker.iv): import-ivalues in ConfigAdmin, the
 * IInitialValues documents of ConfigServerUtility, and the errors of both.
 */
public class InitialValuesTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private static IConfigPath path( String path )
	{
		return ConfigFactory.createConfigPath(path);
	}

	private File write( String name, String content ) throws Exception
	{
		File file = new File(m_tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** import-ivalues: the values stored with the type; a later bean gets those it doesn't set */
	@Test
	public void importIValues() throws Exception
	{
		File dir = m_tmp.getRoot();
		write("ds.xml", ConfigBeanJobsTest.BOOT);
		write("nope.iv", "<initialValues type=\"Nope\" version=\"1.0\"/>");
		String r = ConfigBeanJobsTest.runConfigAdmin(dir, "direct-connect",
			"import-type " + ConfigBeanJobsTest.resource("/types/broker.xsd") + " urn:example:broker",
			"import-ivalues " + ConfigBeanJobsTest.resource("/ivalues/broker.iv"), "import-ivalues nope.iv");
		assertTrue(r, r.contains("Imported initial values for 'Broker', v1.0"));
		assertTrue(r, r.contains("Error: Failed to import the type document nope.iv"));

		write("b9.xml", "<Broker name=\"/brokers/b9\" version=\"1.0\"><BROKER_NAME>B9</BROKER_NAME><PORT>2600</PORT></Broker>");
		r = ConfigBeanJobsTest.runConfigAdmin(dir, "direct-connect", "import-bean b9.xml", "export-bean /brokers/b9 b9out");
		String xml = ConfigBeanJobsTest.read(new File(dir, "b9out.xml"));
		assertTrue(xml, xml.contains("<PORT>2600</PORT>"));
		assertTrue(xml, xml.contains("<LOG_LEVEL>INFO</LOG_LEVEL>"));
		assertTrue(xml, xml.contains("<TUNING>\r\n<THREADS>16</THREADS>"));
	}

	/** An initial-values document made, edited, saved, loaded, edited and saved again */
	@Test
	public void editSaveAndLoad() throws Exception
	{
		ConfigServerUtility csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		IInitialValues iv = csu.createInitialValues("Broker", "1.0");
		assertTrue(iv.isNew());
		iv.set(path("PORT"), "2700");
		// a value set again replaces the first
		iv.set(path("PORT"), "2800");
		iv.set(path("TUNING.THREADS"), "16");
		assertEquals("2800", iv.get(path("PORT")));
		iv.validate();
		File file = new File(m_tmp.getRoot(), "iv/broker.iv");
		iv.saveAs(file);

		iv = csu.loadInitialValues(file);
		assertEquals("Broker", iv.getType());
		assertEquals("16", iv.get(path("TUNING.THREADS")));
		assertEquals("16", iv.remove(path("TUNING.THREADS")));
		// the emptied map goes with its last value
		assertNull(iv.get(path("TUNING")));
		assertEquals("2800", iv.remove(path("PORT")));
		iv.set(path("LOG_LEVEL"), "ERROR");
		iv.save();
		String saved = ConfigBeanJobsTest.read(file);
		assertEquals("<?xml version=\"1.0\" ?>\r\n<initialValues type=\"Broker\" version=\"1.0\">\r\n"
			+ "    <LOG_LEVEL>ERROR</LOG_LEVEL>\r\n</initialValues>\r\n", saved);
		// the last value removed leaves the document itself
		iv.remove(path("LOG_LEVEL"));
		assertEquals("Broker", iv.getType());
	}

	/** A value with markup characters is saved so that the file loads back with it */
	@Test
	public void markupInValuesSurvivesSave() throws Exception
	{
		ConfigServerUtility csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		IInitialValues iv = csu.createInitialValues("Broker", "1.0");
		iv.set(path("BROKER_NAME"), "A & <B>");
		File file = new File(m_tmp.getRoot(), "markup.iv");
		iv.saveAs(file);
		assertEquals("A & <B>", csu.loadInitialValues(file).get(path("BROKER_NAME")));
	}

	/** A type that isn't in the DS and a value the type refuses fail with a message */
	@Test
	public void missingTypesAndRefusedValuesFail() throws Exception
	{
		ConfigServerUtility csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		try
		{
			csu.createInitialValues("Nope", "1.0");
			fail();
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("ConfigType 'Nope' v1.0 is not in the DS", e.getMessage());
		}
		File nope = write("nope.iv", "<initialValues type=\"Broker\" version=\"9.9\"/>");
		try
		{
			csu.loadInitialValues(nope);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("ConfigType 'Broker' v9.9 is not in the DS", e.getMessage());
		}

		IInitialValues iv = csu.loadInitialValues(new File(ConfigBeanJobsTest.resource("/ivalues/broker.iv")));
		iv.set(path("LOG_LEVEL"), "LOUD");
		try
		{
			iv.validate();
			fail();
		}
		catch (ConfigServiceException e)
		{
			assertEquals("An initial value does not fit its config type", e.getMessage());
			assertTrue(e.getLinkedException().getMessage().contains("LOUD"));
		}
	}
}
