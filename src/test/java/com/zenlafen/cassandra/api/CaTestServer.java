package com.zenlafen.cassandra.api;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.apache.cassandra.service.CassandraDaemon;

/**
 *	Starts the real Cassandra server once in the test JVM, on storage emptied first,
 *	with the settings that surefire's argLine gives, and hands out drivers to it
 */
public class CaTestServer {

	private static boolean m_started = false;

	public static synchronized CaDriver driver() throws Exception {

		if (!m_started) {

			File storage = new File(System.getProperty("cassandra.storagedir"));

			if (storage.exists()) {

				Files.walk(storage.toPath()).sorted(Comparator.reverseOrder())
						.map(path -> path.toFile()).forEach(File::delete);
			}

			new CassandraDaemon(true).activate();
			m_started = true;
		}

		return new CaDriver("Test Cluster", "127.0.0.1", "9160");
	}
}
