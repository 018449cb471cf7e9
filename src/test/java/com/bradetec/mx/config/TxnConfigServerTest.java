package com.bradetec.mx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.NotEqualExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mx.config.impl.ConfigBeanImpl;
import com.bradetec.mx.config.impl.ConfigElementImpl;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.TxnConfigServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transacted changes: a TxnConfigServer and its subtransactions over the local DS of a boot file
 * in a temporary folder, with the Broker types imported.
 */
public class TxnConfigServerTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/** Held so that the connection is not finalized (and its DS closed) during a test */
	private ConfigServerUtility m_csu;

	private IDirectoryFileSystemService m_ds;

	/** The write-through server of the connection */
	private IConfigServer m_cs;

	@Before
	public void setUp() throws Exception
	{
		m_csu = ConfigBeanJobsTest.connect(m_tmp.getRoot(), true);
		m_ds = m_csu.getDirectoryService();
		m_cs = m_csu.getConfigServer();
	}

	/** A Broker bean stored in the server */
	static IConfigElement bean( IConfigServer cs, String name, int port ) throws Exception
	{
		ConfigBeanImpl bean = new ConfigBeanImpl(name, "Broker", "1.0", (ConfigServer)cs);
		bean.setAttribute("BROKER_NAME", "B");
		bean.setAttribute("PORT", port);
		cs.storeConfigElement(bean);
		return bean;
	}

	private static Query portQuery( int port )
	{
		AttributeName name = new AttributeName();
		name.setNextComponent("PORT");
		Query query = new Query();
		query.setFrom(new FromFolder("/t"));
		query.setWhere(new Where(new BooleanExpression[] { new EqualExpression(name, port) }));
		return query;
	}

	private String dump() throws Exception
	{
		return ((IDirectoryAdminService)m_ds).exportDirectoryToXML("/");
	}

	/** Changes queued, seen by queries, written by commit in one DS transaction */
	@Test
	public void commitWritesTheQueuedChanges() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		bean(ts, "/t/b1", 3000);
		bean(ts, "/t/b2", 3000);
		ts.createPath("/f1/f2", true);
		ts.setMetaAttributes("/t/b1", Collections.singletonMap("OWNER", "me"));
		assertEquals("[/t/b1, /t/b2]", new TreeSet(ts.listConfigElements(portQuery(3000))).toString());
		assertEquals(2, ts.loadConfigElements(portQuery(3000)).size());
		assertFalse(m_cs.pathExists("/t"));
		int version = m_ds.getDirectoryServiceVersion();
		ts.commit();
		assertEquals(version + 1, m_ds.getDirectoryServiceVersion());
		assertEquals("[/t/b1, /t/b2]", m_cs.listConfigElements("/t").toString());
		assertEquals("me", m_cs.getMetaAttributes("/t/b1").get("OWNER"));
		assertTrue(m_cs.pathExists("/f1/f2"));

		ts.loadConfigElement("/t/b2").setAttribute("PORT", 3001);
		ts.rename("/t/b1", "/t/b1r");
		ts.removeConfigElement("/t/b2");
		ts.deleteFolder("/f1/f2");
		ts.commit();
		assertEquals("[/t/b1r]", m_cs.listConfigElements("/t").toString());
		assertEquals("[]", m_cs.listFolders("/f1").toString());
	}

	/** Rollback drops every queued change: the DS stays as it was, the elements as stored */
	@Test
	public void rollbackLeavesTheDSAsItWas() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		IConfigElement b1 = bean(ts, "/t/b1", 3000);
		bean(ts, "/t/b2", 3000);
		ts.createPath("/f1", true);
		ts.commit();
		String before = dump();

		b1.setAttribute("PORT", 3005);
		ts.rename("/t/b1", "/t/b1r");
		ts.removeConfigElement("/t/b2");
		bean(ts, "/t/b3", 3000);
		ts.deleteFolder("/f1");
		ts.setMetaAttributes("/t", Collections.singletonMap("OWNER", "me"));
		ts.rollback();
		assertEquals(before, dump());
		assertEquals("/t/b1", b1.getName());
		assertEquals(3000, b1.getAttribute("PORT"));
		assertNull(ts.loadConfigElement("/t/b3"));
		assertNotNull(ts.loadConfigElement("/t/b2"));

		// the element goes on from its stored state
		b1.setAttribute("PORT", 3006);
		ts.commit();
		assertEquals(3006, m_cs.loadConfigElement("/t/b1").getAttribute("PORT"));
	}

	/** An action the DS refuses fails the commit; nothing of the transaction is written */
	@Test
	public void failingCommitWritesNothing() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		IConfigElement b1 = bean(ts, "/t/b1", 3000);
		ts.commit();
		b1.setAttribute("PORT", 3007);
		ts.createPath("/f3", true);
		bean(ts, "/t/b3", 3000);
		// meanwhile another server stores /t/b3
		bean(m_cs, "/t/b3", 3100);
		String before = dump();
		try
		{
			ts.commit();
			fail();
		}
		catch (ConfigServiceException e)
		{
			assertEquals("Failed to commit the transaction", e.getMessage());
			assertTrue(e.getLinkedException().getMessage().contains("/t/b3 already exists"));
		}
		assertEquals(before, dump());
		assertEquals(3000, b1.getAttribute("PORT"));
	}

	/** A not-equal clause of a query matches the uncommitted elements whose value differs */
	@Test
	public void queryNotEqualMatchesOtherValues() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		bean(ts, "/t/b1", 3000);
		bean(ts, "/t/b2", 3001);
		Query query = portQuery(3000);
		EqualExpression equal = (EqualExpression)query.getWhere().getAndChain()[0];
		query.setWhere(new Where(new BooleanExpression[] { new NotEqualExpression(equal.getFirstOperand(), 3000) }));
		assertEquals("[/t/b2]", ts.listConfigElements(query).toString());
	}

	/** A lookup that fails while commit orders the actions fails the commit; nothing is written */
	@Test
	public void failingLookupFailsTheCommit() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds)
		{
			public IConfigBean loadConfigBean( String name, boolean forUpdate ) throws ConfigServiceException
			{
				if (name.equals("/t/b2"))
					throw new ConfigServiceException("cs-load-ce-failed", new Object[] { name }, new IOException("DS unreachable"));
				return super.loadConfigBean(name, forUpdate);
			}
		};
		IConfigElement b1 = bean(ts, "/t/b1", 3000);
		IConfigElement b2 = bean(ts, "/t/b2", 3000);
		ts.commit();
		b1.setAttribute("PORT", 3001);
		b2.setAttribute("PORT", 3002);
		String before = dump();
		try
		{
			ts.commit();
			fail();
		}
		catch (ConfigServiceException e)
		{
			assertEquals("Failed to commit the transaction", e.getMessage());
		}
		assertEquals(before, dump());
	}

	/** A subtransaction commits into its parent, which writes it to the DS */
	@Test
	public void subtransactionCommitsIntoItsParent() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		bean(ts, "/t/b1", 3000);
		bean(ts, "/t/b2", 3000);
		ts.commit();

		TxnConfigServer sub = (TxnConfigServer)ts.subtransaction();
		sub.loadConfigElement("/t/b1").setAttribute("PORT", 3001);
		bean(sub, "/t/b3", 3000);
		assertNotNull(sub.loadConfigElement("/t/b2"));
		sub.removeConfigElement("/t/b2");
		String before = dump();
		sub.commit();
		assertEquals(before, dump());
		assertEquals(3001, ts.loadConfigElement("/t/b1").getAttribute("PORT"));
		assertNotNull(ts.loadLocalConfigElement("/t/b3"));
		// a later rollback of the subtransaction keeps what it committed
		sub.rollback();
		assertNull(sub.loadLocalConfigElement("/t/b2"));

		ts.commit();
		assertEquals("[/t/b1, /t/b3]", m_cs.listConfigElements("/t").toString());
		assertEquals(3001, m_cs.loadConfigElement("/t/b1").getAttribute("PORT"));
	}

	/** A subtransaction's query returns its own changed and created elements, which its commit keeps */
	@Test
	public void subtransactionQueryReturnsItsOwnElements() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		bean(ts, "/t/b1", 3000);
		ts.commit();

		TxnConfigServer sub = (TxnConfigServer)ts.subtransaction();
		IConfigElement b1 = sub.loadConfigElement("/t/b1");
		b1.setAttribute("BROKER_NAME", "B1");
		bean(sub, "/t/b3", 3000);
		assertEquals(2, sub.loadConfigElements(portQuery(3000)).size());
		assertSame(b1, sub.loadConfigElement("/t/b1"));
		sub.commit();
		assertEquals("B1", ts.loadConfigElement("/t/b1").getAttribute("BROKER_NAME"));
	}

	/**
	 * A subtransaction's commit carries an element's blob and meta attributes, and a changed
	 * element that the parent removed meanwhile; the blob stays through later commits
	 */
	@Test
	public void subtransactionCommitCarriesBlobsAndRemovedElements() throws Exception
	{
		TxnConfigServer ts = new TxnConfigServer(m_ds);
		bean(ts, "/t/b1", 3000);
		bean(ts, "/t/b2", 3000);
		ts.commit();

		TxnConfigServer sub = (TxnConfigServer)ts.subtransaction();
		ConfigElementImpl b1 = (ConfigElementImpl)sub.loadConfigElement("/t/b1");
		b1.setInputStream(new ByteArrayInputStream("data".getBytes()));
		b1.setMetaAttributes(new HashMap(Collections.singletonMap("OWNER", "me")));
		sub.loadConfigElement("/t/b2").setAttribute("PORT", 3001);
		ts.removeConfigElement("/t/b2");
		ts.commit();
		sub.commit();
		ts.commit();
		assertEquals("data", new String(m_ds.getFSBlob("/t/b1", false).getBlobStream().readAllBytes()));
		assertEquals("me", m_cs.getMetaAttributes("/t/b1").get("OWNER"));
		assertEquals(3001, m_cs.loadConfigElement("/t/b2").getAttribute("PORT"));

		ts.loadConfigElement("/t/b1").setAttribute("PORT", 3002);
		ts.commit();
		assertEquals("data", new String(m_ds.getFSBlob("/t/b1", false).getBlobStream().readAllBytes()));
	}
}
