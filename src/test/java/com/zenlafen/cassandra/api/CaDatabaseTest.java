/*
 * Tests CaDatabase against the test server, using one garage.db database shared by the class. The
 * tests cover how the collection record in the system column family drives scan, createCollection,
 * findCollection, indexCollection and removeCollection.
 */
package com.zenlafen.cassandra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CaDatabaseTest {

	private static CaDatabase m_database = null;

	@BeforeClass
	public static void setUpClass() throws Exception {

		m_database = CaTestServer.driver().createDatabase("garage.db", "ann", "pw");
	}

	@AfterClass
	public static void tearDownClass() {

		CaDriver.instance().close();
	}

	private static List<String> scan() throws Exception {

		// Reduces the scanned collections to their names so that membership can be checked.
		return m_database.scan().stream().map(CaCollection::getCollectionName)
				.collect(Collectors.toList());
	}

	@Test
	public void scansTheRecordedCollections() throws Exception {

		// A freshly created database already lists a "system" collection.
		assertTrue(scan().contains("system"));

		m_database.createCollection("bikes");

		assertTrue(scan().contains("bikes"));
	}

	@Test
	public void createsACollectionOnce() throws Exception {

		CaCollection collection = m_database.createCollection("vans");

		assertEquals("vans", collection.getCollectionName());
		// Creating an existing collection again returns it instead of failing.
		assertEquals("vans", m_database.createCollection("vans").getCollectionName());
		assertTrue(collection.persist("v.1", "van", String.class));
	}

	@Test
	public void findsAndIndexesACollection() throws Exception {

		m_database.createCollection("trucks");

		assertEquals("trucks", m_database.findCollection("trucks").getCollectionName());
		assertTrue(m_database.indexCollection("trucks"));
		assertNull(m_database.findCollection("unknown"));
		assertFalse(m_database.indexCollection("unknown"));

		// The test expects that building a driver to an unreachable port makes the existing
		// database's next call fail. The finally block then builds a driver to the test server
		// again and finds the database anew, so that later tests can use it.
		new CaDriver("Test Cluster", "127.0.0.1", "1");
		try {
			m_database.indexCollection("trucks");
			fail("no server");
		}
		catch (CaDatabaseException expected) {
		}
		finally {
			m_database = CaTestServer.driver().findDatabase("garage.db", "ann", "pw");
		}
	}

	@Test
	public void readsADatabaseWithoutACollectionRecord() throws Exception {

		// "bare.db" is stored under "bare_db", the dot becoming an underscore. The connector is
		// popped, used to delete the collection record row directly, and pushed back.
		CaDatabase database = CaDriver.instance().createDatabase("bare.db", "ann", "pw");
		CaConnector connector = CaDriver.instance().pop("bare_db");
		connector.connect().remove(
				ByteBuffer.wrap(CaLiterals.KEY_COLLECTION_RECORD.getBytes()),
				new ColumnPath(CaLiterals.COLUMN_FAMILY_SYSTEM),
				System.currentTimeMillis(), ConsistencyLevel.ONE);
		CaDriver.instance().push(connector);

		// With the record gone, scan is empty and createCollection must throw.
		assertTrue(database.scan().isEmpty());

		try {
			database.createCollection("boats");
			fail("a collection that is not recorded");
		}
		catch (CaDatabaseException expected) {
		}
	}

	@Test
	public void removesACollectionFromTheRecord() throws Exception {

		m_database.createCollection("cars");

		assertTrue(m_database.removeCollection("cars"));
		assertFalse(m_database.indexCollection("cars"));
		assertNull(m_database.findCollection("cars"));
		assertFalse(scan().contains("cars"));

		// A removed collection name can be created again and used.
		CaCollection collection = m_database.createCollection("cars");

		assertTrue(collection.persist("c.1", "car", String.class));
		assertEquals("car", collection.find("c.1"));
		assertFalse(m_database.removeCollection("unknown"));
	}
}
