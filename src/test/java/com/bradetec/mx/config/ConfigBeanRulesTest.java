/*
 * Checks the rules beans rest on against a local DS built by `ConfigBeanJobsTest.connect` in a
 * temporary folder. Most tests import /brokers/b1 through `importB1`, change it, store it, then
 * call `reconnect` so the values are read from what the DS holds and not from objects in memory.
 * The tests on prototypes and lists instead build typeless ConfigElement entries with
 * `importFromXML`. `m_csu` is the current connection and is replaced on each reconnect.
 */
package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mx.config.impl.ConfigPathImpl;
import com.bradetec.mx.config.impl.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules beans rest on: values checked against the type, nested maps and lists written to and
 * read from the DS, references, defaults filtered on load, values inherited from a prototype.
 */
public class ConfigBeanRulesTest
{
	/**
	 * Each test gets its own DS folder, so stored beans never leak between tests.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Beans loaded through an earlier connection are still the objects that connection gave out;
	 * only what was stored is seen after a reconnect.
	 */
	private ConfigServerUtility m_csu;

	/** Broker /brokers/b1 (see beans/brokers/b1.xml) in a new local DS */
	private IConfigBean importB1() throws Exception
	{
		// Types are imported because b1 is a Broker.
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		return m_csu.importBean(ConfigBeanJobsTest.resource("/beans/brokers/b1.xml"), false);
	}

	/** The server of a new connection to the same DS, which sees only what was stored */
	private IConfigServer reconnect() throws Exception
	{
		m_csu.disconnect();
		// Types are not imported again: they were stored by the first connect.
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), false);
		return m_csu.getConfigServer();
	}

	/**
	 * Checks the error key and the full attribute path, such as "/brokers/b1.TUNING.THREADS" for a
	 * nested map, and that the refused set left the old value in place.
	 */
	private static void assertRejected( IAttributeMap map, String name, Object value, String key, String path )
	{
		Object old = map.getAttribute(name);
		try
		{
			map.setAttribute(name, value);
			fail();
		}
		catch (ConfigAttributeException e)
		{
			assertEquals(key, e.getErrorKey());
			assertEquals(path, e.getAttributeName().toString());
		}
		assertEquals(old, map.getAttribute(name));
	}

	@Test
	public void valuesAreCheckedAgainstTheType() throws Exception
	{
		IConfigBean bean = importB1();
		// An Integer of the right type whose value the type refuses. Then a String where a number
		// is expected, a name the type does not define, and a map created for QUEUES placed under
		// TUNING.
		assertRejected(bean, "PORT", Integer.valueOf(70000), "config-attr-val-failed-validation", "/brokers/b1.PORT");
		assertRejected(bean, "PORT", "2600", "config-attr-val-incorrect-type", "/brokers/b1.PORT");
		assertRejected(bean, "COLOR", "red", "config-attr-not-defined", "/brokers/b1.COLOR");
		assertRejected(bean, "TUNING", bean.createAttributeMap("QUEUES"), "config-attr-val-incorrect-map-type", "/brokers/b1.TUNING");
		assertRejected((IAttributeMap)bean.getAttribute("TUNING"), "THREADS", "x", "config-attr-val-incorrect-type", "/brokers/b1.TUNING.THREADS");
		// No refused set marked the bean modified.
		assertFalse(bean.isModified());

		// a list below its minimum is refused on store, and nothing is written
		((IAttributeList)bean.getAttribute("ACCEPTORS")).clear();
		try
		{
			m_csu.getConfigServer().storeConfigElement(bean);
			fail();
		}
		catch (ConfigAttributeException e)
		{
			assertEquals("al-validate-complete-min-entries", e.getErrorKey());
		}
		// The stored bean still has its two acceptors, so the refused store wrote nothing.
		assertEquals(2, ((IAttributeList)reconnect().loadConfigElement("/brokers/b1").getAttribute("ACCEPTORS")).size());
	}

	@Test
	public void nestedMapsAndListsAreStoredAndLoaded() throws Exception
	{
		IConfigBean bean = importB1();
		bean.setAttribute(ConfigFactory.createConfigPath("TUNING.TIMEOUT"), Long.valueOf(30));
		bean.setAttribute(ConfigFactory.createConfigPath("QUEUES.q2.MAX_SIZE"), Long.valueOf(7));
		((IAttributeList)bean.getAttribute("ACCEPTORS")).addAttribute("tcp://c:3");
		// The removed value 5 is returned, and the path reads as null after the reload.
		assertEquals(Long.valueOf(5), bean.removeAttribute(ConfigFactory.createConfigPath("QUEUES.q1.MAX_SIZE")));
		IAttributeMap queues = (IAttributeMap)bean.getAttribute("QUEUES");
		// The new map is filled and then placed under q3 in QUEUES.
		IAttributeMap queue = queues.createAttributeMap("q3");
		queue.setAttribute("SHARED", Boolean.FALSE);
		queues.setAttribute("q3", queue);
		assertTrue(bean.isModified());
		m_csu.getConfigServer().storeConfigElement(bean);

		IConfigElement loaded = reconnect().loadConfigElement("/brokers/b1");
		assertEquals(Long.valueOf(30), loaded.getAttribute(ConfigFactory.createConfigPath("TUNING.TIMEOUT")));
		// THREADS 8 was never set in this test. It survives the load because it is not the
		// default: in `defaultsAreFilteredOnLoad`, the value 4 reads back as null.
		assertEquals(Integer.valueOf(8), loaded.getAttribute(ConfigFactory.createConfigPath("TUNING.THREADS")));
		assertEquals(Long.valueOf(7), loaded.getAttribute(ConfigFactory.createConfigPath("QUEUES.q2.MAX_SIZE")));
		assertNull(loaded.getAttribute(ConfigFactory.createConfigPath("QUEUES.q1.MAX_SIZE")));
		assertEquals(Boolean.FALSE, loaded.getAttribute(ConfigFactory.createConfigPath("QUEUES.q3.SHARED")));
		// The loaded list compares equal to a plain java.util.List.
		assertEquals(Arrays.asList("tcp://a:1", "tcp://b:2", "tcp://c:3"), loaded.getAttribute("ACCEPTORS"));
		assertEquals("first broker", loaded.getAnnotation());
	}

	/** In a path converted for an element, the component after a list is an index */
	@Test
	public void pathThroughAListTakesAnIndex() throws Exception
	{
		IConfigBean bean = importB1();
		// Reflection reaches the private converter.
		Method toAttributeName = ConfigPathImpl.class.getDeclaredMethod("toAttributeName", IConfigElement.class);
		toAttributeName.setAccessible(true);
		AttributeName name = (AttributeName)toAttributeName.invoke(ConfigFactory.createConfigPath("ACCEPTORS.1"), bean);
		// Component 1 is the Integer 1, not the string "1", because ACCEPTORS is a list in the
		// Broker type.
		assertEquals(Integer.valueOf(1), name.getComponent(1));
	}

	/** Dates are GMT fields in any local zone, also on a thread's first conversion */
	@Test
	public void datesAreGMTInAnyZone() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is nine hours ahead of GMT, so a conversion in the local zone would show 09:00
		// instead of 00:00.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try
		{
			Object[] r = new Object[2];
			// A new thread, so both calls are that thread's first date conversions. The results go
			// into an array because the lambda can only capture effectively final locals.
			Thread thread = new Thread(() -> {
				r[0] = Util.toString(new Date(0));
				r[1] = Util.convertToDate(new int[] { 1970, 1, 1, 0, 0, 0, 0, 'Z' });
			});
			thread.start();
			// `join` makes the thread's writes to `r` visible before the asserts.
			thread.join();
			assertEquals("1970-01-01T00:00:00.00Z", r[0]);
			assertEquals(new Date(0), r[1]);
		}
		finally
		{
			// The default zone is restored even when an assert fails, so other tests are not
			// affected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void referencesResolveOnReadAndAreFound() throws Exception
	{
		IConfigBean b1 = importB1();
		IConfigServer cs = m_csu.getConfigServer();
		// the referenced bean doesn't exist yet
		assertNull(b1.getAttribute("BACKUP_BROKER"));
		IConfigBean b2 = m_csu.importBean(ConfigBeanJobsTest.resource("/beans/brokers/sub/b2.xml"), false);
		// Once b2 exists, b1's reference resolves to the very object that the import returned.
		assertSame(b2, b1.getAttribute("BACKUP_BROKER"));
		b2.setAttribute("BACKUP_BROKER", b2);
		cs.storeConfigElement(b2);

		// After b2 is made to refer to itself, the references to it are listed as paths: one from
		// b1 and one from b2.
		IConfigPath[] paths = b2.getReferences();
		assertEquals("[/brokers/b1.BACKUP_BROKER, /brokers/sub/b2.BACKUP_BROKER]", Arrays.asList(paths).toString());
		// the DS holds the name only
		assertEquals(new Reference("/brokers/sub/b2"),
			m_csu.getDirectoryService().getFSElement("/brokers/b1", false).getAttributes().getAttribute("BACKUP_BROKER"));
	}

	@Test
	public void defaultsAreFilteredOnLoad() throws Exception
	{
		IConfigBean bean = importB1();
		bean.setAttribute(ConfigFactory.createConfigPath("TUNING.THREADS"), Integer.valueOf(4));
		m_csu.getConfigServer().storeConfigElement(bean);
		// The raw element still stores LOG_LEVEL WARNING, so defaults are written and only dropped
		// when read.
		assertEquals("WARNING", m_csu.getDirectoryService().getFSElement("/brokers/b1", false).getAttributes().getAttribute("LOG_LEVEL"));

		IConfigElement loaded = reconnect().loadConfigElement("/brokers/b1");
		assertNull(loaded.getAttribute("LOG_LEVEL"));
		// THREADS was set to 4, its default, so the filtered load reads it as null, as it does
		// LOG_LEVEL.
		assertNull(loaded.getAttribute(ConfigFactory.createConfigPath("TUNING.THREADS")));
		// The server opened here with true returns the stored values, defaults included.
		IConfigElement unfiltered = ConfigServerFactory.connectConfigServer(m_csu.getDirectoryService(), true).loadConfigElement("/brokers/b1");
		assertEquals("WARNING", unfiltered.getAttribute("LOG_LEVEL"));
		assertEquals(Integer.valueOf(4), unfiltered.getAttribute(ConfigFactory.createConfigPath("TUNING.THREADS")));
	}

	@Test
	public void instancesInheritTheirPrototypesValues() throws Exception
	{
		// No types are needed: the elements here are typeless ConfigElements. /p/t is a template
		// with A, B and M.X, and /p/i names it as its super element and keeps its own B.
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), false);
		((IDirectoryAdminService)m_csu.getDirectoryService()).importFromXML("<directory><folder name=\"/p\"/>"
			+ "<element name=\"/p/t\" type=\"ConfigElement\" releaseVersion=\"1.0\" template=\"true\"><attributes>"
			+ "<string name=\"A\">a</string><string name=\"B\">b</string><set name=\"M\"><long name=\"X\">1</long></set></attributes></element>"
			+ "<element name=\"/p/i\" type=\"ConfigElement\" releaseVersion=\"1.0\" superElement=\"/p/t\"><attributes>"
			+ "<string name=\"B\">own</string></attributes></element></directory>");
		IConfigServer cs = m_csu.getConfigServer();
		// A and M.X come from the prototype and B from the instance. `keySet` is the union of
		// both: A, B and M.
		IConfigElement instance = cs.loadConfigElement("/p/i");
		assertTrue(instance.getPrototype() instanceof IConfigPrototype);
		assertEquals("a", instance.getAttribute("A"));
		assertEquals("own", instance.getAttribute("B"));
		assertEquals(Long.valueOf(1), instance.getAttribute(ConfigFactory.createConfigPath("M.X")));
		assertTrue(instance.getAttributeMetaData("A").isFromPrototype());
		assertTrue(instance.getAttributeMetaData("B").isFromConfigBean());
		assertEquals(new java.util.HashSet(Arrays.asList("A", "B", "M")), instance.keySet());

		// removing an inherited value masks it; the DS records the deletion
		assertEquals("a", instance.removeAttribute("A"));
		assertNull(instance.getAttribute("A"));
		// The removal is stored. After the reload A is still null, while the prototype keeps its
		// own B.
		cs.storeConfigElement(instance);
		IConfigElement loaded = reconnect().loadConfigElement("/p/i");
		assertNull(loaded.getAttribute("A"));
		assertEquals("b", loaded.getPrototype().getAttribute("B"));
		assertEquals("own", loaded.getAttribute("B"));
	}

	/** A list of an element without type: copied, searched and written with a map and a dangling reference in it */
	@Test
	public void listsCopySearchAndWriteWhatTheyHold() throws Exception
	{
		// The list holds a map, a reference to /p/none, which does not exist, and a string.
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), false);
		((IDirectoryAdminService)m_csu.getDirectoryService()).importFromXML("<directory><folder name=\"/p\"/>"
			+ "<element name=\"/p/e\" type=\"ConfigElement\" releaseVersion=\"1.0\"><attributes><list name=\"L\">"
			+ "<set><long name=\"X\">1</long></set><reference>/p/none</reference><string>s</string></list></attributes></element></directory>");
		IConfigElement element = m_csu.getConfigServer().loadConfigElement("/p/e");
		IAttributeList list = (IAttributeList)element.getAttribute("L");

		// a copy leaves the original's map in the element: a change in it is stored
		IAttributeList copy = (IAttributeList)list.clone();
		// The copy's map still reads X = 1.
		assertEquals(Long.valueOf(1), ((IAttributeMap)copy.getAttribute(0)).getAttribute("X"));
		((IAttributeMap)list.getAttribute(0)).setAttribute("X", Long.valueOf(2));
		// The change made through the original list's map marks the element modified, so it is
		// stored below.
		assertTrue(element.isModified());

		// the dangling reference reads as null
		assertEquals(-1, list.lastIndexOf("t"));
		assertEquals(2, list.lastIndexOf("s"));
		// "t" is absent and gives -1. "s" is at index 2. null is found at index 1, where the
		// dangling reference sits.
		assertEquals(1, list.lastIndexOf(null));
		// without description the list has no entry names to write
		assertNull(list.toXML());
		m_csu.getConfigServer().storeConfigElement(element);
		// Index 0 in the path reaches the map inside the list, and the stored change reads back as
		// 2.
		assertEquals(Long.valueOf(2), reconnect().loadConfigElement("/p/e").getAttribute(ConfigFactory.createConfigPath("L.0.X")));
	}
}
