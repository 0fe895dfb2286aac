/*
 * Tests CaDriver against the test server. Each test takes a fresh driver in setUp, and tearDown
 * closes whichever driver instance() then returns. The tests cover connector pooling, recovery
 * after the server was down, creating, finding and removing databases, and refusal of a wrong user
 * or password.
 */
package com.zenlafen.cassandra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.apache.cassandra.service.StorageService;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CaDriverTest {

	private CaDriver m_driver = null;

	@Before
	public void setUp() throws Exception {

		m_driver = CaTestServer.driver();
	}

	@After
	public void tearDown() {

		CaDriver.instance().close();
	}

	@Test
	public void poolsOneConnectorPerDatabase() throws Exception {

		assertSame(m_driver, CaDriver.instance());

		// Each pop is paired with a push, and a second pop for the same database name must return
		// the same connector.
		CaConnector connector = m_driver.pop("pool_db");
		connector.connect();
		m_driver.push(connector);

		assertSame(connector, m_driver.pop("pool_db"));
		m_driver.push(connector);
	}

	@Test
	public void connectsAgainAfterTheServerWasDown() throws Exception {

		// While the RPC server is stopped, calls throw CaDriverException. The finally block
		// restarts it so that the last assertion and later tests reach the server.
		StorageService.instance.stopRPCServer();
		try {
			m_driver.findDatabase("down.db", "ann", "pw");
			fail("the server is down");
		}
		catch (CaDriverException expected) {
		}
		finally {
			StorageService.instance.startRPCServer();
		}

		assertNull(m_driver.findDatabase("down.db", "ann", "pw"));
	}

	@Test
	public void createsADatabaseOnce() throws Exception {

		CaDatabase database = m_driver.createDatabase("create.db", "ann", "pw");

		// The name given as "create.db" comes back as "create_db".
		assertEquals("create_db", database.getDatabaseName());

		try {
			m_driver.createDatabase("create.db", "ann", "pw");
			fail("a database name that exists");
		}
		catch (CaDriverException expected) {
		}
	}

	@Test
	public void findsADatabaseWithItsUserAndPassword() throws Exception {

		m_driver.createDatabase("find.db", "ann", "pw");

		// Reads the raw system row keyed by the database name to check that the password is not
		// stored as the quoted string "pw".
		CaConnector connector = m_driver.pop("find_db");
		ColumnPath path = new ColumnPath(CaLiterals.COLUMN_FAMILY_SYSTEM);
		path.setColumn(CaLiterals.COLUMN_OBJECT.getBytes());
		String stored = new String(connector.connect().get(
				ByteBuffer.wrap("find_db".getBytes()), path, ConsistencyLevel.ONE)
				.getColumn().getValue());
		m_driver.push(connector);

		assertFalse(stored, stored.contains("\"pw\""));

		assertEquals("find_db",
				m_driver.findDatabase("find.db", "ann", "pw").getDatabaseName());
		assertNull(m_driver.findDatabase("unknown.db", "ann", "pw"));

		assertRefused("find.db", "bob", "pw", false);
		assertRefused("find.db", "ann", "wrong", false);
	}

	@Test
	public void removesADatabaseFromANewDriver() throws Exception {

		m_driver.createDatabase("remove.db", "ann", "pw");
		// Closing the driver and building a new one checks that removal works without state left
		// from creation.
		m_driver.close();
		m_driver = new CaDriver("Test Cluster", "127.0.0.1", "9160");

		assertRefused("remove.db", "ann", "wrong", true);

		assertTrue(m_driver.removeDatabase("remove.db", "ann", "pw"));
		assertNull(m_driver.findDatabase("remove.db", "ann", "pw"));
		assertFalse(m_driver.removeDatabase("unknown.db", "ann", "pw"));
	}

	/**
	 * Expects CaAuthException from either removeDatabase or findDatabase, chosen by remove.
	 */
	private void assertRefused(String name, String user, String password,
			boolean remove) throws Exception {

		try {
			if (remove) {

				m_driver.removeDatabase(name, user, password);
			}
			else {

				m_driver.findDatabase(name, user, password);
			}
			fail("user[" + user + "] password[" + password + "]");
		}
		catch (CaAuthException expected) {
		}
	}
}
