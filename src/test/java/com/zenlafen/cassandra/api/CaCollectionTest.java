/*
 * Tests CaCollection against the server that CaTestServer starts. One store.db database is created
 * for the whole class, and each test uses its own collection name so that rows from different
 * tests do not mix. The collection helper seeds three Part objects, and the ids helpers drain a
 * cursor and sort the result so that no cursor order is assumed.
 */
package com.zenlafen.cassandra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CaCollectionTest {

	/**
	 * In the seeded rows, count is the id's length, so "b.1" gives count 3.
	 */
	public static class Part {

		public String name = null;
		public int count = 0;

		public Part() {
		}

		public Part(String name, int count) {

			this.name = name;
			this.count = count;
		}
	}

	private static CaDatabase m_database = null;

	@BeforeClass
	public static void setUpClass() throws Exception {

		m_database = CaTestServer.driver().createDatabase("store.db", "ann", "pw");
	}

	@AfterClass
	public static void tearDownClass() {

		// CaDriverTest expects instance() to be the most recently built driver, here the one that
		// CaTestServer returned.
		CaDriver.instance().close();
	}

	/**
	 * Each seeded object's name equals its id, which the object-cursor helper relies on.
	 */
	private static CaCollection collection(String name) throws Exception {

		CaCollection collection = m_database.createCollection(name);

		for (String id : new String[] { "b.1", "b.2", "m.3" }) {

			collection.persist(id, new Part(id, id.length()), Part.class);
		}

		return collection;
	}

	private static List<String> ids(CaObjectCursor cursor) {

		List<String> ids = new ArrayList<String>();

		while (cursor.hasNext()) {

			CaBasicObject object = cursor.next();
			ids.add(((Part) object.toObject()).name);
			// Checks that the row's id matches the name stored inside the object.
			assertEquals(object.getId().getId(), ids.get(ids.size() - 1));
		}

		// A null comparator sorts in natural String order.
		ids.sort(null);
		return ids;
	}

	private static List<String> ids(CaIdCursor cursor) {

		List<String> ids = new ArrayList<String>();

		while (cursor.hasNext()) {

			ids.add(cursor.next().getId());
		}

		ids.sort(null);
		return ids;
	}

	/**
	 * The temp file must outlive the test, because only its file: URI is stored.
	 */
	private static URI blob(byte[] bytes) throws Exception {

		File file = File.createTempFile("blob", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);

		return file.toURI();
	}

	@Test
	public void persistsAndFindsAnObject() throws Exception {

		CaCollection collection = m_database.createCollection("persist");

		assertTrue(collection.persist("p.1", new Part("wheel", 4), Part.class));

		Part part = (Part) collection.find("p.1");

		assertEquals("wheel", part.name);
		assertEquals(4, part.count);

		try {
			// The test expects an unknown id to throw rather than return null.
			collection.find("unknown");
			fail("an unknown id");
		}
		catch (CaCollectionException expected) {
		}
	}

	@Test
	public void findsAllObjectsPassingOverRemovedRowsAndBlobs() throws Exception {

		// An empty collection gives null, whereas a prefix with no match gives a cursor with no
		// elements.
		assertNull(m_database.createCollection("empty").find());

		CaCollection collection = collection("all");

		// Neither the removed row nor the blob row may appear in find().
		collection.remove("m.3");
		collection.persist("f.4", blob(new byte[] { 1 }));

		assertEquals(List.of("b.1", "b.2"), ids(collection.find()));
	}

	@Test
	public void findsObjectsByIdPrefixOrSuffix() throws Exception {

		CaCollection collection = collection("stem");

		collection.remove("b.2");

		// true matches an id prefix and false an id suffix. With b.2 removed, "b." leaves only
		// b.1, and ".3" matches m.3.
		assertEquals(List.of("b.1"), ids(collection.find("b.", true)));
		assertEquals(List.of("m.3"), ids(collection.find(".3", false)));
		assertFalse(collection.find("x.", true).hasNext());
	}

	@Test
	public void indexesTheIdsThatHoldData() throws Exception {

		CaCollection collection = collection("index");

		collection.persist("f.4", blob(new byte[] { 1 }));

		// Unlike find(), index() lists the blob id f.4.
		assertEquals(List.of("b.1", "b.2", "f.4", "m.3"), ids(collection.index()));
		assertTrue(collection.index("b.1"));
		assertFalse(collection.index("unknown"));
	}

	@Test
	public void mergesTheNewestObjectEveryTime() throws Exception {

		CaCollection collection = collection("merge");

		// Each merge is read back at once, so every version up to 299 must be the one returned.
		for (int ix = 0; ix < 300; ++ix) {

			assertTrue(collection.merge("b.1", new Part("b.1", ix), Part.class));
			assertEquals(ix, ((Part) collection.find("b.1")).count);
		}
	}

	@Test
	public void removesAnObject() throws Exception {

		CaCollection collection = collection("remove");

		assertTrue(collection.remove("b.2"));
		assertFalse(collection.index("b.2"));
		assertEquals(List.of("b.1", "m.3"), ids(collection.find()));
		assertEquals(List.of("b.1", "m.3"), ids(collection.index()));
	}

	@Test
	public void storesABlobReferenceAndReadsTheBlob() throws Exception {

		CaCollection collection = m_database.createCollection("blobs");
		byte[] bytes = new byte[] { 7, 0, 42 };

		assertTrue(collection.persist("f.1", blob(bytes)));

		try (InputStream stream = collection.findBlobStream("f.1")) {

			assertArrayEquals(bytes, stream.readAllBytes());
		}

		try {
			// Only file: URIs are accepted as blob references.
			collection.persist("f.2", new URI("http://127.0.0.1/blob"));
			fail("a URI that is not file:");
		}
		catch (CaCollectionException expected) {
		}
	}
}
