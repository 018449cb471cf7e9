package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.impl.ConfigBeanImpl;
import com.bradetec.mx.config.impl.ConfigElementImpl;
import com.bradetec.mx.config.impl.TxnConfigServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Prototypes made from a Broker bean, and their instances, through TxnConfigServers over the
 * local DS of a boot file in a temporary folder.
 */
public class PrototypeTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Held so that the connection is not finalized (and its DS closed) during a test */
	private ConfigServerUtility m_csu;

	private IDirectoryFileSystemService m_ds;

	private TxnConfigServer m_ts;

	private IConfigPrototype m_proto;

	/** Prototype /protos/p1 of a new bean (BROKER_NAME B1, PORT 2600, LOG_LEVEL INFO, TUNING), not stored */
	@Before
	public void setUp() throws Exception
	{
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		m_ds = m_csu.getDirectoryService();
		m_ts = new TxnConfigServer(m_ds);
		ConfigBeanImpl bean = new ConfigBeanImpl("/brokers/b1", "Broker", "1.0", m_ts);
		bean.setAttribute("BROKER_NAME", "B1");
		bean.setAttribute("PORT", 2600);
		bean.setAttribute("LOG_LEVEL", "INFO");
		IAttributeMap tuning = bean.createAttributeMap("TUNING");
		tuning.setAttribute("THREADS", 8);
		bean.setAttribute("TUNING", tuning);
		m_proto = bean.createPrototype("/protos/p1");
	}

	/** The element as a new server loads it from the DS */
	private IConfigElement load( String name ) throws Exception
	{
		return new TxnConfigServer(m_ds).loadConfigElement(name);
	}

	/** Instances inherit until they override; a committed prototype change reaches them */
	@Test
	public void instancesFollowTheirPrototype() throws Exception
	{
		IConfigElement i1 = m_proto.newInstance("/inst/i1");
		IConfigElement i2 = m_proto.newInstance("/inst/i2");
		assertTrue(i1 instanceof IConfigBean);
		assertSame(m_proto, i1.getPrototype());
		i1.setAttribute("PORT", 2700);
		assertEquals(2600, i2.getAttribute("PORT"));
		// the new prototype is stored with its instances
		m_ts.storeConfigElement(i1);
		m_ts.storeConfigElement(i2);
		m_ts.commit();

		m_proto.setAttribute("BROKER_NAME", "P1");
		m_ts.commit();
		IConfigElement l1 = load("/inst/i1");
		assertTrue(l1.getPrototype() instanceof IConfigPrototype);
		assertEquals("/protos/p1", l1.getPrototype().getName());
		assertEquals("P1", l1.getAttribute("BROKER_NAME"));
		assertEquals(2700, l1.getAttribute("PORT"));

		// unshared, an instance keeps the values it had and follows no more
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		ts.loadConfigElement("/inst/i2").unshare();
		ts.commit();
		m_proto.setAttribute("BROKER_NAME", "P2");
		m_ts.commit();
		IConfigElement l2 = load("/inst/i2");
		assertFalse(l2.isPrototypeInstance());
		assertEquals("P1", l2.getAttribute("BROKER_NAME"));
		assertEquals(2600, l2.getAttribute("PORT"));
		assertEquals(8, l2.getAttribute(ConfigFactory.createConfigPath("TUNING.THREADS")));
		assertEquals("P2", load("/inst/i1").getAttribute("BROKER_NAME"));
	}

	/** A value set inside an inherited map stays in that instance */
	@Test
	public void valueSetInsideAnInheritedMapStaysInTheInstance() throws Exception
	{
		IConfigPath threads = ConfigFactory.createConfigPath("TUNING.THREADS");
		IConfigPath timeout = ConfigFactory.createConfigPath("TUNING.TIMEOUT");
		IConfigElement i1 = m_proto.newInstance("/inst/i1");
		IConfigElement i2 = m_proto.newInstance("/inst/i2");
		IConfigElement i3 = m_proto.newInstance("/inst/i3");
		i1.setAttribute(timeout, 11L);
		((IAttributeMap)i3.getAttribute("TUNING")).setAttribute("THREADS", 33);
		// read, the inherited map is still the prototype's; set, it is the instance's
		i2.getAttribute(threads);
		assertTrue(i2.getAttributeMetaData("TUNING").isFromPrototype());
		assertFalse(i3.getAttributeMetaData("TUNING").isFromPrototype());
		m_ts.storeConfigElement(i1);
		m_ts.storeConfigElement(i2);
		m_ts.storeConfigElement(i3);
		m_ts.commit();
		assertEquals(8, load("/inst/i1").getAttribute(threads));
		assertEquals(11L, load("/inst/i1").getAttribute(timeout));
		assertEquals(8, load("/inst/i2").getAttribute(threads));
		assertNull(load("/inst/i2").getAttribute(timeout));
		assertEquals(33, load("/inst/i3").getAttribute(threads));
		assertEquals(8, load("/protos/p1").getAttribute(threads));
		assertNull(load("/protos/p1").getAttribute(timeout));

		// a stored instance and an unshared one keep the values of the map they did not set
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		IConfigElement l2 = ts.loadConfigElement("/inst/i2");
		l2.setAttribute(timeout, 5L);
		ts.storeConfigElement(l2);
		ts.commit();
		assertEquals(8, ((IAttributeSet)m_ds.getFSElement("/inst/i2", false).getAttributes().getAttribute("TUNING")).getAttribute("THREADS"));
		IConfigElement i4 = m_proto.newInstance("/inst/i4");
		i4.setAttribute(timeout, 7L);
		i4.unshare();
		assertEquals(8, i4.getAttribute(threads));
	}

	/** A value added to an inherited list stays in that instance */
	@Test
	public void valueAddedToAnInheritedListStaysInTheInstance() throws Exception
	{
		IAttributeList acceptors = m_proto.createAttributeList("ACCEPTORS");
		acceptors.addAttribute("tcp://a:1");
		m_proto.setAttribute("ACCEPTORS", acceptors);
		m_ts.storeConfigElement(m_proto);
		m_ts.commit();
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		IConfigPrototype proto = (IConfigPrototype)ts.loadConfigElement("/protos/p1");
		IConfigElement i1 = proto.newInstance("/inst/i1");
		IConfigElement i2 = proto.newInstance("/inst/i2");
		((IAttributeList)i1.getAttribute("ACCEPTORS")).addAttribute("tcp://b:2");
		assertFalse(proto.isModified());
		ts.storeConfigElement(i1);
		ts.storeConfigElement(i2);
		ts.commit();
		assertEquals(2, ((IAttributeList)load("/inst/i1").getAttribute("ACCEPTORS")).size());
		assertEquals(1, ((IAttributeList)load("/inst/i2").getAttribute("ACCEPTORS")).size());
		assertEquals(1, ((IAttributeList)load("/protos/p1").getAttribute("ACCEPTORS")).size());
	}

	/** A removed attribute masks the prototype's value, in memory and stored */
	@Test
	public void removedAttributeMasksThePrototypesValue() throws Exception
	{
		IConfigElement i1 = m_proto.newInstance("/inst/i1");
		i1.removeAttribute("LOG_LEVEL");
		i1.setAttribute("PORT", 2700);
		i1.removeAttribute("PORT");
		assertNull(i1.getAttribute("LOG_LEVEL"));
		assertNull(i1.getAttribute("PORT"));
		assertFalse(i1.keySet().contains("LOG_LEVEL"));
		assertEquals("INFO", m_proto.getAttribute("LOG_LEVEL"));
		// a copy of the instance is an instance with the same own values and removals
		IConfigElement copy = (IConfigElement)((ConfigElementImpl)i1).clonePrototypeInstance("/inst/c1");
		assertSame(m_proto, copy.getPrototype());
		assertNull(copy.getAttribute("LOG_LEVEL"));
		assertEquals("B1", copy.getAttribute("BROKER_NAME"));
		m_ts.storeConfigElement(i1);
		m_ts.commit();
		m_proto.setAttribute("LOG_LEVEL", "ERROR");
		m_ts.commit();

		IConfigElement l1 = load("/inst/i1");
		assertNull(l1.getAttribute("LOG_LEVEL"));
		assertNull(l1.getAttribute("PORT"));
		assertTrue(l1.getAttributeMetaData("BROKER_NAME").isFromPrototype());
		// unshared, it keeps the removal
		l1.unshare();
		assertNull(l1.getAttribute("LOG_LEVEL"));
		assertEquals("B1", l1.getAttribute("BROKER_NAME"));
	}
}
