package com.bradetec.mx.config.tools.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigAdmin's meta commands and argument parsing, run as the user runs it: in its own process,
 * from a -s script and from typed input.
 */
public class ConfigAdminMetaTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Runs ConfigAdmin in the temporary folder; returns { exit code, stdout, stderr } */
	public static String[] runConfigAdmin( File dir, String input, String... args ) throws Exception
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), ConfigCommandLine.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = new File(dir, "out.txt");
		File err = new File(dir, "err.txt");
		Process p = new ProcessBuilder(cmd).directory(dir)
			.redirectOutput(out).redirectError(err).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		int rc = p.waitFor();
		return new String[] { String.valueOf(rc),
			new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
			new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
	}

	@Test
	public void metaCommandsFromScript() throws Exception
	{
		File script = m_tmp.newFile("meta.txt");
		Files.write(script.toPath(), Arrays.asList("help", "?", "echo", "debug", "frobnicate now",
			"list /x", "import-bean a.xml override", "delete-type \"T1", "bye", "help").toString()
			.replaceAll("^\\[|\\]$", "").replace(", ", "\n").getBytes(StandardCharsets.UTF_8));
		String[] r = runConfigAdmin(m_tmp.getRoot(), "", "-s", script.getPath());
		assertEquals("0", r[0]);
		// help and ? both print the list; bye ends the run, so the last help never runs
		assertEquals(2, r[1].split("Available commands:", -1).length - 1);
		assertTrue(r[1].contains("  import-type <filename> <namespaceURI> [override]"));
		assertTrue(r[1].contains("echo ON"));
		// with echo on, every later line is repeated
		assertTrue(r[1].contains("debug\ndebug ON"));
		assertTrue(r[2].contains("Unknown command : frobnicate"));
		assertEquals(2, r[2].split("Error: Not connected to a domain.", -1).length - 1);
		assertTrue(r[2].contains("UNBALANCED_QUOTES"));
		assertTrue(r[2].contains("Shutting down..."));
	}

	@Test
	public void typedCommandsAndQuotedArguments() throws Exception
	{
		// Quotes keep blanks and commas inside one argument; commas outside quotes separate
		// arguments. The boot file doesn't exist, so the connect fails and leaves ConfigAdmin
		// unconnected.
		String[] r = runConfigAdmin(m_tmp.getRoot(),
			"direct-connect \"no such dir/a,b.xml\",DomainX\n"
			+ "direct-connect none.xml \"\" u\n"
			+ "disconnect\n");
		assertEquals("0", r[0]);
		assertTrue(r[1].startsWith("ConfigAdmin> "));
		assertTrue(r[1].contains("Connecting to domain DomainX on no such dir/a,b.xml ..."));
		// a bare "" still takes its slot: the domain is empty, not the default
		assertTrue(r[1].contains("Connecting to domain  on none.xml ..."));
		assertTrue(r[2].contains("Error: Not connected to a domain."));
		// end of input ends the run
		assertTrue(r[2].contains("Shutting down..."));
	}
}
