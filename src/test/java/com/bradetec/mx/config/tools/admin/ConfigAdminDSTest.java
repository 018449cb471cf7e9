/*
 * Tests run ConfigAdmin scripts through ConfigAdminMetaTest.runConfigAdmin in a temporary folder
 * holding a boot file, then check the output and error text, and through dump-ds what the DS
 * stored. Other tests drive ConfigServerUtility directly on the same kind of local DS. Because the
 * DS storage lives in that folder, a later run or connection sees what an earlier one wrote. The
 * static bootFile, write and read helpers and the CONTAINERS text are shared with
 * ConfigAdminDomainTest.
 */
package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.util.SonicFSFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigAdmin's commands on a local DS booted from a boot file: direct-connect, the DS file
 * commands, dump-ds / seed-ds, set-workspace, modify-archive-search-path, and the plugin calls.
 */
public class ConfigAdminDSTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Two containers, both with ARCHIVE_SEARCH_PATH /old; the tests that seed them later change
	 * only some of them, so the unchanged one keeps /old and a lower version.
	 */
	static final String CONTAINERS = "<directory>"
		+ "<element name=\"/Containers/c1\" type=\"MF_CONTAINER\" releaseVersion=\"100\"><attributes>"
		+ "<string name=\"ARCHIVE_SEARCH_PATH\">/old</string></attributes></element>"
		+ "<element name=\"/Containers/c2\" type=\"MF_CONTAINER\" releaseVersion=\"100\"><attributes>"
		+ "<string name=\"ARCHIVE_SEARCH_PATH\">/old</string></attributes></element></directory>";

	/** A boot file in the folder, its storage beside it */
	static File bootFile( File dir ) throws Exception
	{
		File boot = new File(dir, "ds.xml");
		Files.copy(Paths.get("ds.xml"), boot.toPath());
		return boot;
	}

	static void write( File file, String text ) throws Exception
	{
		// Creates the parent folders so nested paths such as files/sub/b.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read( File file ) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void fileCommandsOnLocalDSOutliveTheRun() throws Exception
	{
		File dir = m_tmp.getRoot();
		bootFile(dir);
		write(new File(dir, "files/a.txt"), "alpha");
		write(new File(dir, "files/sub/b.txt"), "beta");
		write(new File(dir, "conts.xml"), CONTAINERS);
		write(new File(dir, "list.txt"), "/Containers/c1\n");
		write(new File(dir, "s1.txt"), "direct-connect\ndirect-connect\ncreate-folder /A\n"
			+ "import-files files /A\ncopy-files /A/files/a.txt /A/c.txt\nrename-file /A/c.txt /A/d.txt\n"
			+ "rename-folder /A/files/sub /A/files/sub2\ndelete-files /A/files/*.txt\nset-workspace /ws\n"
			+ "seed-ds conts.xml\nmodify-archive-search-path /new list.txt\ndisconnect\n");
		String[] r = ConfigAdminMetaTest.runConfigAdmin(dir, "", "-s", "s1.txt");
		assertTrue(r[1].contains("Connected to Configuration Server for domain Domain1 on ds.xml"));
		assertTrue(r[2].contains("Error: Already connected to a domain."));
		// The split with limit -1 gives one piece more than there are matches, so exactly one
		// error was reported: the repeated direct-connect.
		assertEquals(1, r[2].split("Error:", -1).length - 1);

		// a second run sees what the first stored
		write(new File(dir, "s2.txt"), "direct-connect ds.xml\ndump-ds / dump.xml\n");
		ConfigAdminMetaTest.runConfigAdmin(dir, "", "-s", "s2.txt");
		String dump = read(new File(dir, "dump.xml"));
		assertTrue(dump.contains("name=\"/A/d.txt\""));
		assertTrue(dump.contains("name=\"/A/files/sub2/b.txt\""));
		assertFalse(dump.contains("name=\"/A/files/a.txt\""));
		assertTrue(dump.contains("<string name=\"ECLIPSE_WORKSPACE_DISK_LOCATION\">/ws</string>"));
		// Whitespace is stripped so the check ignores the dump's formatting; c1 is at version 2
		// after the path change, while c2 stays at version 1 with /old.
		assertTrue(dump.replaceAll("\\s+", "").contains("name=\"/Containers/c1\"releaseVersion=\"100\"type=\"MF_CONTAINER\"version=\"2\"><attributes><stringname=\"ARCHIVE_SEARCH_PATH\">/new"));
		assertTrue(dump.replaceAll("\\s+", "").contains("name=\"/Containers/c2\"releaseVersion=\"100\"type=\"MF_CONTAINER\"version=\"1\"><attributes><stringname=\"ARCHIVE_SEARCH_PATH\">/old"));
	}

	@Test
	public void badBootFilesLeaveConfigAdminUnconnected() throws Exception
	{
		File dir = m_tmp.getRoot();
		// The boot element has DOMAIN_NAME but no FILE_SYSTEM_STORAGE, so connecting with it
		// fails.
		write(new File(dir, "nostorage.xml"), "<directory><element name=\"/ds\" type=\"MF_DIRECTORY_SERVICE\" "
			+ "releaseVersion=\"1.0\"><attributes><string name=\"DOMAIN_NAME\">D</string></attributes></element></directory>");
		// The folder has no ds.xml, so the bare direct-connect fails on the default file, the
		// second fails on the missing storage, and list then finds no domain.
		String[] r = ConfigAdminMetaTest.runConfigAdmin(dir,
			"direct-connect\ndirect-connect nostorage.xml\nlist /\n");
		assertTrue(r[2].contains("Error: Failed to connect: ds.xml"));
		assertTrue(r[2].contains("must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE"));
		assertTrue(r[2].contains("Error: Not connected to a domain."));
	}

	@Test
	public void seedDSLoadsWhatDumpDSWrote() throws Exception
	{
		File one = m_tmp.newFolder("one");
		File two = m_tmp.newFolder("two");
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", bootFile(one).getPath(), null, null, true);
		write(new File(one, "conts.xml"), CONTAINERS);
		csu.seedDirectoryService(new File(one, "conts.xml").getPath());
		// The same file is also imported as a DS file under /F, so the dump covers both elements
		// and files.
		csu.importFiles(new File(one, "conts.xml").getPath(), "/F");
		String dump = csu.dumpDirectoryService("/");
		csu.dumpDirectoryService("/", new File(one, "dump.xml").getPath());
		csu.disconnect();

		csu.connect("Domain1", bootFile(two).getPath(), null, null, true);
		// The second folder has its own empty storage; seeding it from the first dump must
		// reproduce that dump exactly.
		csu.seedDirectoryService(new File(one, "dump.xml").getPath());
		assertEquals(dump, csu.dumpDirectoryService("/"));
		csu.disconnect();
	}

	@Test
	public void dumpToStandardOutLeavesItOpen() throws Exception
	{
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", bootFile(m_tmp.getRoot()).getPath(), null, null, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			// With a null file name the dump goes to System.out; the println after it must still
			// appear, which shows the stream was left open.
			csu.dumpDirectoryService("/", null);
			System.out.println("after the dump");
		}
		finally
		{
			System.setOut(stdout);
		}
		assertEquals(csu.dumpDirectoryService("/") + "after the dump" + System.lineSeparator(), out.toString());
		csu.disconnect();
	}

	@Test
	public void folderBelowNonRealFolderIsNotListedButItsSiblingIs() throws Exception
	{
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", bootFile(m_tmp.getRoot()).getPath(), null, null, true);
		// Creating /a/sub also creates /a, while /ab is a sibling that shares the "/a" prefix.
		csu.createFolder("/a/sub");
		csu.createFolder("/ab");
		HashMap meta = new HashMap();
		meta.put("TYPE", "Broker");
		csu.getConfigServer().setMetaAttributes("/a", meta);
		// listAllFolders returns folder paths with a trailing slash; the TYPE meta attribute on /a
		// must hide /a and /a/sub but not /ab.
		List<String> folders = Arrays.asList(new SonicFSFileSystem(csu.getDirectoryService(), "me").listAllFolders());
		assertTrue(folders.toString(), folders.contains("/ab/"));
		assertFalse(folders.contains("/a/") || folders.contains("/a/sub/"));
		csu.disconnect();
	}

	@Test
	public void pluginIsReplacedAndDeleted() throws Exception
	{
		ConfigServerUtility csu = new ConfigServerUtility();
		csu.connect("Domain1", bootFile(m_tmp.getRoot()).getPath(), null, null, true);
		csu.addPlugin("p1", "a.ConfigFactory", "a.RuntimeFactory", "a.jar");
		// Adding p1 again replaces the whole entry, so the null runtime factory leaves no
		// RUNTIME_PLUGIN_FACTORY_CLASS attribute behind.
		csu.addPlugin("p1", "b.ConfigFactory", null, "b.jar");
		String plugin = csu.dumpDirectoryService("/_MFLibrary/plugins/p1");
		assertTrue(plugin.contains("<string name=\"CONFIG_PLUGIN_FACTORY_CLASS\">b.ConfigFactory</string>"));
		assertFalse(plugin.contains("RUNTIME_PLUGIN_FACTORY_CLASS"));
		csu.deletePlugin("p1");
		assertNull(csu.getDirectoryService().getFSElement("/_MFLibrary/plugins/p1", false));
		csu.disconnect();
	}
}
