/*
 * Walks a database through its whole life against a running server. It reuses or creates the
 * database, creates a collection and stores two Fruit objects in it, then reads them back by id,
 * through an object cursor and through an id cursor. It then merges a new version of one object,
 * removes the other, and stores a temporary file as a blob reference and reads it back as a
 * stream. Last, it removes the collection and then the database before closing the driver.
 */
package com.zenlafen.cassandra.example;

import com.zenlafen.cassandra.api.CaCollection;
import com.zenlafen.cassandra.api.CaDatabase;
import com.zenlafen.cassandra.api.CaDriver;
import com.zenlafen.cassandra.api.CaIdCursor;
import com.zenlafen.cassandra.api.CaObjectCursor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 *	Runs each call of the library once against a Cassandra server, host and port
 *	from the arguments (127.0.0.1 9160 when none are given), and prints each result
 */
public class CaExample {

	/**
	 * Value stored in the collection through Fruit.class; its toString gives the printed form of
	 * results, such as apple (red).
	 */
	public static class Fruit {

		public String name = null;
		public String colour = null;

		public Fruit() {
		}

		public Fruit(String name, String colour) {

			this.name = name;
			this.colour = colour;
		}

		public String toString() {

			return name + " (" + colour + ")";
		}
	}

	public static void main(String[] args) throws Exception {

		String host = args.length > 0 ? args[0] : "127.0.0.1";
		String port = args.length > 1 ? args[1] : "9160";

		CaDriver driver = new CaDriver("Test Cluster", host, port);

		// The tests expect createDatabase to throw when the name already exists, so the code looks
		// for the database first and creates it only on null.
		CaDatabase database = driver.findDatabase("example.db", "demo", "secret");
		if (database == null) {

			database = driver.createDatabase("example.db", "demo", "secret");
		}
		System.out.println("database: " + database.getDatabaseName());

		CaCollection fruits = database.createCollection("fruits");
		System.out.println("collection: " + fruits.getCollectionName());

		System.out.println("persist apple: "
				+ fruits.persist("apple", new Fruit("apple", "red"), Fruit.class));
		System.out.println("persist pear: "
				+ fruits.persist("pear", new Fruit("pear", "green"), Fruit.class));
		System.out.println("find apple: " + fruits.find("apple"));

		// The tests expect find() on an empty collection to return null rather than an empty
		// cursor; after the two persists above this collection holds objects.
		CaObjectCursor objects = fruits.find();
		while (objects.hasNext()) {

			System.out.println("find all: " + objects.next().toObject());
		}

		// The id cursor also lists ids that hold blobs, unlike the object cursor.
		CaIdCursor ids = fruits.index();
		while (ids.hasNext()) {

			System.out.println("index: " + ids.next().getId());
		}

		System.out.println("merge apple: "
				+ fruits.merge("apple", new Fruit("apple", "yellow"), Fruit.class));
		System.out.println("find apple: " + fruits.find("apple"));
		System.out.println("remove pear: " + fruits.remove("pear"));
		// Expected to print false, since the id was just removed.
		System.out.println("index pear: " + fruits.index("pear"));

		// The collection stores only the file's URI, so the file must still exist when
		// findBlobStream reads it; deleteOnExit keeps it until the JVM ends.
		File file = File.createTempFile("example", ".txt");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "the blob's bytes");
		System.out.println("persist blob: " + fruits.persist("note", file.toURI()));
		try (InputStream stream = fruits.findBlobStream("note")) {

			System.out.println("blob: " + new String(stream.readAllBytes()));
		}

		// The collection is removed before its database, which is removed before the driver is
		// closed.
		System.out.println("remove collection: " + database.removeCollection("fruits"));
		System.out.println("remove database: "
				+ driver.removeDatabase("example.db", "demo", "secret"));
		driver.close();
	}
}
