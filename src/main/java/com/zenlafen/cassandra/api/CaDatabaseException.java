/*
 * Checked exception that wraps failures of collection operations on a keyspace.
 */
package com.zenlafen.cassandra.api;

public class CaDatabaseException extends Exception {

	public CaDatabaseException() {

		super();
	}

	public CaDatabaseException(String message) {

		super(message);
	}

	public CaDatabaseException(String message, Throwable cause) {

		super(message, cause);
	}

	public CaDatabaseException(Throwable cause) {

		super(cause);
	}
}
