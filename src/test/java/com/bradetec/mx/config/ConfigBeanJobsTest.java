/*
 * Drives bean import, export, listing and deletion, file import and boot-file export against a
 * local DS kept in a per-test temporary folder. `connect` writes `BOOT` into the folder as ds.xml,
 * opens a `ConfigServerUtility` on it and can import the Broker schema; a test that disconnects
 * and connects again to the same folder sees only what was stored. `runConfigAdmin` instead runs
 * the command-line tool in a child JVM on a script file and returns its captured console text for
 * string checks. `ConfigBeanRulesTest` reuses `connect` and `resource`.
 */
package com.bradetec.mx.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mx.config.tools.admin.ConfigCommandLine;
import com.bradetec.mx.config.util.ConfigHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bean jobs of ConfigAdmin and ConfigServerUtility on a local DS booted from a boot file in a
 * temporary folder, with the Broker types of types/broker.xsd imported.
 */
public class ConfigBeanJobsTest
{
	/**
	 * A new empty root for each test, so the DS data and any exported files never carry over from
	 * one test to the next.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * The smallest boot XML used here: one MF_DIRECTORY_SERVICE element with a relative
	 * HOST_DIRECTORY. `bootConfigurationExports` replaces "data" with "other" so that its exported
	 * copy can be told apart from this one.
	 */
	static final String BOOT = "<directory><element name=\"/ds/DirectoryService\" type=\"MF_DIRECTORY_SERVICE\" releaseVersion=\"1.0\">"
		+ "<attributes><set name=\"FILE_SYSTEM_STORAGE\"><string name=\"HOST_DIRECTORY\">data</string></set></attributes></element></directory>";

	/**
	 * Requires the resource to be a plain file on disk: `new File(URI)` throws for a non-file URI,
	 * and a missing resource gives null here and then a NullPointerException.
	 */
	static String resource( String name ) throws Exception
	{
		return new File(ConfigBeanJobsTest.class.getResource(name).toURI()).getPath();
	}

	/**
	 * Reads both the exported XML and the captured console output as UTF-8.
	 */
	static String read( File file ) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Connected to the local DS stored in the folder; the types are imported when asked */
	static ConfigServerUtility connect( File dir, boolean importTypes ) throws Exception
	{
		// The boot file is rewritten, unchanged, on every connect, so a second connect to the same
		// folder finds the data stored by the first.
		File boot = new File(dir, "ds.xml");
		Files.write(boot.toPath(), BOOT.getBytes(StandardCharsets.UTF_8));
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", boot.getPath(), null, null, true);
		if (importTypes)
		{
			// The second connect in a test passes false: the Broker types from the first connect
			// are already in the DS, and beans still load.
			csu.importType(resource("/types/broker.xsd"), "urn:example:broker", false);
		}
		return csu;
	}

	/** Runs ConfigAdmin on the script in its own process in the folder; stdout + stderr */
	static String runConfigAdmin( File dir, String... script ) throws Exception
	{
		// `Files.write` with a list of strings writes one script command per line.
		File file = new File(dir, "script.txt");
		Files.write(file.toPath(), Arrays.asList(script), StandardCharsets.UTF_8);
		File out = new File(dir, "out.txt");
		// The child runs with the same Java home and class path as the test, and its working
		// directory is `dir`. Relative names in the script, such as d.xml or an export target,
		// therefore land in the temporary folder. Stderr is merged into the same file, so error
		// lines appear in order with the other output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), ConfigCommandLine.class.getName(), "-s", file.getPath())
			.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// Output goes to a file and not to a pipe, so waiting cannot block on a full buffer. A
		// failing script command does not change the exit code; the second import fails here and
		// the exit value is still 0.
		assertEquals(0, p.waitFor());
		return read(out);
	}

	/** The bean commands through ConfigAdmin: a second run sees what the first stored */
	@Test
	public void configAdminBeanCommands() throws Exception
	{
		File dir = m_tmp.getRoot();
		// The script's direct-connect gets no boot path, so the boot file is written into the
		// folder the child runs in.
		Files.write(new File(dir, "ds.xml").toPath(), BOOT.getBytes(StandardCharsets.UTF_8));
		String b1 = resource("/beans/brokers/b1.xml");
		// b1 is imported three times: plainly, plainly again, then with override. The export
		// target "b1" produces b1.xml.
		String r = runConfigAdmin(dir, "direct-connect", "import-type " + resource("/types/broker.xsd") + " urn:example:broker",
			"import-bean " + b1, "import-bean " + b1, "import-bean " + b1 + " override", "export-bean /brokers/b1 b1");
		assertTrue(r, r.contains("Imported Bean ...\n    name    = /brokers/b1\n    type    = Broker\n    version = 1.0"));
		// the second import without override fails and says why
		assertTrue(r, r.contains("Error: Failed to store /brokers/b1"));
		// Splitting on the header gives one more piece than it has occurrences, so the result is
		// 2: the first import and the override succeed, and the second is refused.
		assertEquals(2, r.split("Imported Bean \\.\\.\\.").length - 1);
		assertTrue(read(new File(dir, "b1.xml")).startsWith("<Broker name=\"/brokers/b1\" version=\"1.0\" productVersion=\"7.5\">"));

		// A second process on the same data folder: the bean stored by the first run is still
		// listed.
		r = runConfigAdmin(dir, "direct-connect", "list /brokers", "delete-bean /brokers/b1", "list /", "delete-beans /brokers", "list /");
		assertTrue(r, r.contains("Listing for path /brokers ...\n    /brokers/b1\n"));
		// Folders are listed with a trailing slash. /mx/ is present even though the script never
		// created it.
		assertTrue(r, r.contains("Listing for path / ...\n    /brokers/\n    /mx/\n"));
		// After delete-beans /brokers, the folder itself is gone from the root listing. The output
		// ends with the prompt and the shutdown message.
		assertTrue(r, r.endsWith("Listing for path / ...\n    /mx/\nConfigAdmin> Shutting down...\n"));
	}

	/** A bean read after seed-ds in the same session is the seeded one */
	@Test
	public void beanReadAfterSeedIsTheSeededOne() throws Exception
	{
		File dir = m_tmp.getRoot();
		Files.write(new File(dir, "ds.xml").toPath(), BOOT.getBytes(StandardCharsets.UTF_8));
		runConfigAdmin(dir, "direct-connect", "import-type " + resource("/types/broker.xsd") + " urn:example:broker",
			"import-bean " + resource("/beans/brokers/b1.xml"), "dump-ds /brokers d.xml");
		// The first session dumped /brokers to d.xml, and the dump is edited so that the broker
		// name B1 becomes CHANGED.
		File dump = new File(dir, "d.xml");
		Files.write(dump.toPath(), read(dump).replace(">B1<", ">CHANGED<").getBytes(StandardCharsets.UTF_8));
		// In one session: export, seed from the edited dump, export again. a.xml keeps B1 and
		// b.xml shows CHANGED, so the load after seed-ds does not return the bean as it was read
		// before.
		runConfigAdmin(dir, "direct-connect", "export-bean /brokers/b1 a", "seed-ds d.xml", "export-bean /brokers/b1 b");
		assertTrue(read(new File(dir, "a.xml")).contains("<BROKER_NAME>B1</BROKER_NAME>"));
		assertTrue(read(new File(dir, "b.xml")).contains("<BROKER_NAME>CHANGED</BROKER_NAME>"));
	}

	/** Folders, meta attributes and the replace rule of import-bean */
	@Test
	public void importBean() throws Exception
	{
		ConfigServerUtility csu = connect(m_tmp.getRoot(), true);
		IConfigServer cs = csu.getConfigServer();
		IConfigBean bean = csu.importBean(resource("/beans/brokers/b1.xml"), false);
		assertEquals("/brokers/b1", bean.getName());
		assertTrue(cs.pathExists("/brokers"));
		// The meta attributes come from the bean file: TYPE from the root element name,
		// CONFIG_VERSION from its version and PRODUCT_VERSION from productVersion (see the export
		// check in `configAdminBeanCommands`).
		Map meta = cs.getMetaAttributes("/brokers/b1");
		assertEquals("Broker", meta.get("TYPE"));
		assertEquals("1.0", meta.get("CONFIG_VERSION"));
		assertEquals("7.5", meta.get("PRODUCT_VERSION"));
		try
		{
			csu.importBean(resource("/beans/brokers/b1.xml"), false);
			fail();
		}
		catch (ConfigServiceException e)
		{
			// This is the same store failure that ConfigAdmin reports as "Failed to store".
			assertEquals("cs-store-ce-failed", e.getErrorKey());
		}
		// With true, the existing bean is replaced instead of refused.
		assertEquals("B1", csu.importBean(resource("/beans/brokers/b1.xml"), true).getAttribute("BROKER_NAME"));
	}

	/** A tree of beans in, references repaired, the tree out, then deleted */
	@Test
	public void importExportAndDeleteBeanTrees() throws Exception
	{
		File dir = m_tmp.getRoot();
		ConfigServerUtility csu = connect(dir, true);
		// Imports every bean file under /beans. The tree holds b1, sub/b2 and sub/b3, where sub/b3
		// refers to a bean that does not exist.
		csu.importBeanPath(resource("/beans"), false);
		csu.repairDanglingBeanReferences();
		// The subfolder, with its trailing slash, is listed before the bean b1.
		assertArrayEquals(new String[] { "/brokers/sub/", "/brokers/b1" }, csu.listConfigElements("/brokers"));
		// Disconnecting and connecting again makes the following reads come from the stored data
		// and not from the beans in memory.
		csu.disconnect();

		csu = connect(dir, false);
		IConfigServer cs = csu.getConfigServer();
		IConfigBean b1 = (IConfigBean)cs.loadConfigElement("/brokers/b1");
		assertEquals("/brokers/sub/b2", ((IConfigElement)b1.getAttribute("BACKUP_BROKER")).getName());
		// b1 and b2 refer to each other, and the reference loads as a bean equal to b1.
		assertEquals(b1, ((IConfigElement)cs.loadConfigElement("/brokers/sub/b2")).getAttribute("BACKUP_BROKER"));
		// the reference to a bean that doesn't exist is gone
		assertNull(((IConfigElement)cs.loadConfigElement("/brokers/sub/b3")).getAttribute("BACKUP_BROKER"));

		csu.exportBeanPath("/brokers", new File(dir, "out").getPath());
		// The exported tree mirrors the DS path below "out", with ".xml" appended to each bean
		// name, and each file holds exactly what `exportConfigBean` gives.
		assertEquals(cs.exportConfigBean(b1), read(new File(dir, "out/brokers/b1.xml")));
		assertTrue(new File(dir, "out/brokers/sub/b3.xml").exists());

		csu.deleteBean("/brokers/sub/b3");
		assertEquals("[/brokers/sub/b2]", cs.listConfigElements("/brokers/sub").toString());
		// Deleting the path removes its beans and the folder itself.
		csu.deleteBeanPath("/brokers");
		assertFalse(cs.pathExists("/brokers"));
		assertNull(cs.loadConfigElement("/brokers/b1"));
	}

	/** An exported bean, as a file or as a string, imports back equal */
	@Test
	public void exportedBeanImportsBackEqual() throws Exception
	{
		File dir = m_tmp.getRoot();
		ConfigServerUtility csu = connect(dir, true);
		csu.importBean(resource("/beans/brokers/b1.xml"), false);
		String xml = csu.exportBean("/brokers/b1");
		// the default LOG_LEVEL is left out
		assertFalse(xml.contains("LOG_LEVEL"));
		// Exported XML separates elements with CRLF.
		assertTrue(xml.contains("<QUEUE name=\"q1\">\r\n<MAX_SIZE>5</MAX_SIZE>\r\n</QUEUE>"));
		// The target "b1" becomes the file b1.xml in the folder.
		csu.exportBean("/brokers/b1", new File(dir, "b1").getPath());
		csu.deleteBean("/brokers/b1");
		csu.importBean(new File(dir, "b1.xml").getPath(), false);
		assertEquals(xml, csu.exportBean("/brokers/b1"));
		assertTrue(xml.contains("<![CDATA[first broker]]>"));
		csu.deleteBean("/brokers/b1");
		// `importBeanContent` takes the XML as a string; its result's name is used to export the
		// bean again.
		assertEquals(xml, csu.exportBean(csu.importBeanContent(xml, false).getName()));
		// text outside Latin-1 is kept in the file and imports back
		csu.deleteBean("/brokers/b1");
		// The annotation is given an o with umlaut and two CJK characters, so the exported file
		// must store them without loss.
		String text = xml.replace("first broker", "Br\u00f6ker \u65e5\u672c");
		csu.importBeanContent(text, false);
		csu.exportBean("/brokers/b1", new File(dir, "b2").getPath());
		csu.deleteBean("/brokers/b1");
		csu.importBean(new File(dir, "b2.xml").getPath(), false);
		assertEquals(text, csu.exportBean("/brokers/b1"));

		// a list keeps the name of a referenced bean that is gone
		csu.importBeanContent("<Cluster name=\"/c/c1\" version=\"1.0\"><BROKER_NAME>C1</BROKER_NAME>"
			+ "<MEMBERS><MEMBER>/brokers/gone</MEMBER><MEMBER>/brokers/b1</MEMBER></MEMBERS></Cluster>", false);
		// The exported XML is passed as the failure message so that a mismatch shows it.
		assertTrue(csu.exportBean("/c/c1"), csu.exportBean("/c/c1").contains("<MEMBER>/brokers/gone</MEMBER>\r\n<MEMBER>/brokers/b1</MEMBER>"));
	}

	/** import-file: a local file as a DS file element, its content exported back */
	@Test
	public void importFileAndExportItsContent() throws Exception
	{
		File dir = m_tmp.getRoot();
		ConfigServerUtility csu = connect(dir, false);
		File local = m_tmp.newFile("notes.txt");
		Files.write(local.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
		// "some notes" is 10 bytes in UTF-8, and `ConfigHelper.importFile` stores `file.length()`
		// as an Integer, which gives SIZE 10.
		csu.importFile("/files/docs", local.getPath(), true);
		IConfigElement file = csu.getConfigServer().loadConfigElement("/files/docs/notes.txt");
		assertTrue(file instanceof IConfigBeanFile);
		assertEquals(Integer.valueOf(10), file.getAttribute("SIZE"));
		assertEquals("MF_FILE", csu.getConfigServer().getMetaAttributes("/files/docs/notes.txt").get("TYPE"));
		try
		{
			// With overwrite false, the existing element makes the call throw before anything is
			// written.
			ConfigHelper.importFile(csu.getConfigServer(), "/files/docs", local.getPath(), "me", false);
			fail();
		}
		catch (ConfigServiceException e)
		{
			assertEquals("ch-import-file-exists", e.getErrorKey());
		}
		// With these arguments the file element is written as its raw content under its DS name,
		// not as bean XML.
		csu.exportBeanPath("/files", new File(dir, "out").getPath(), null, false, true);
		assertEquals("some notes", read(new File(dir, "out/files/docs/notes.txt")));
	}

	/** exportBeanPath asks the handler about existing files */
	@Test
	public void exportBeanPathAsksBeforeOverwriting() throws Exception
	{
		File dir = m_tmp.getRoot();
		ConfigServerUtility csu = connect(dir, true);
		csu.importBeanPath(resource("/beans"), false);
		String out = new File(dir, "out").getPath();
		File b2 = new File(dir, "out/brokers/sub/b2.xml");
		File b3 = new File(dir, "out/brokers/sub/b3.xml");
		// The first export makes the reference copies that each later run is compared with.
		csu.exportBeanPath("/brokers/sub", out);
		String b2Xml = read(b2);
		String b3Xml = read(b3);
		// `answer[0]` holds the code the handler returns and `answer[1]` counts its calls. An
		// array is used because the anonymous class can only read effectively final locals.
		final int[] answer = new int[2];
		IFileExistHandler handler = new IFileExistHandler()
		{
			public int fileExists( File file, boolean multiple )
			{
				assertTrue(multiple);
				answer[1]++;
				return answer[0];
			}
		};
		// The loop relies on the codes being consecutive ints from CANCEL to OVERWRITE_ALL, with
		// OVERWRITE and OVERWRITE_ALL at the top, so that `code >= OVERWRITE` means written.
		for (int code = IFileExistHandler.CANCEL; code <= IFileExistHandler.OVERWRITE_ALL; code++)
		{
			// Both files are reset to "old" so that every code starts with two existing files to
			// ask about.
			Files.write(b2.toPath(), "old".getBytes());
			Files.write(b3.toPath(), "old".getBytes());
			answer[0] = code;
			answer[1] = 0;
			csu.exportBeanPath("/brokers/sub", out, handler, true, false);
			boolean written = code >= IFileExistHandler.OVERWRITE;
			assertEquals(written ? b2Xml : "old", read(b2));
			// cancel stops the run, overwrite-all asks only once
			assertEquals(code == IFileExistHandler.SKIP || code == IFileExistHandler.OVERWRITE ? 2 : 1, answer[1]);
			assertEquals(written ? b3Xml : "old", read(b3));
		}
	}

	/** The boot XML of a DS and of a container, read back by the boot-file reader */
	@Test
	public void bootConfigurationExports() throws Exception
	{
		File dir = m_tmp.getRoot();
		// The running DS gets its own element with HOST_DIRECTORY "other" and a container /c/c1
		// holding a name and a one-entry PATHS list.
		ConfigServerUtility csu = connect(dir, false);
		((IDirectoryAdminService)csu.getDirectoryService()).importFromXML(BOOT.replace("data", "other")
			.replace("</directory>", "<element name=\"/c/c1\" type=\"MF_CONTAINER\" releaseVersion=\"1.0\"><attributes>"
				+ "<string name=\"CONTAINER_NAME\">c1</string><list name=\"PATHS\"><string>a</string></list></attributes></element></directory>"));
		IConfigServer cs = csu.getConfigServer();
		File boot = new File(dir, "boot.xml");
		// The boot XML is exported from the stored DS element. Reading it back with the boot-file
		// reader and finding "other" shows that it came from that element and not from the ds.xml
		// on disk.
		Files.write(boot.toPath(), csu.exportDSBootConfiguration(cs.loadConfigElement("/ds/DirectoryService")).getBytes(StandardCharsets.UTF_8));
		IDirElement ds = ContainerUtil.importConfiguration(boot, null, "MF_DIRECTORY_SERVICE");
		assertEquals("other", ((IAttributeSet)ds.getAttributes().getAttribute("FILE_SYSTEM_STORAGE")).getAttribute("HOST_DIRECTORY"));

		// The domain given here is written into the container's boot XML.
		String xml = csu.exportContainerBootConfiguration(cs.loadConfigElement("/c/c1"), "DomainX");
		assertTrue(xml.contains("<directory domain=\"DomainX\">"));
		Files.write(boot.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// boot.xml is overwritten with the container export and read back as MF_CONTAINER. The
		// name, the plain attribute and the list entry all survive.
		IDirElement container = ContainerUtil.importConfiguration(boot, null, "MF_CONTAINER");
		assertEquals("/c/c1", container.getIdentity().getName());
		assertEquals("c1", container.getAttributes().getAttribute("CONTAINER_NAME"));
		assertEquals("a", ((com.bradetec.mf.common.config.IAttributeList)container.getAttributes().getAttribute("PATHS")).getItem(0));
	}
}
