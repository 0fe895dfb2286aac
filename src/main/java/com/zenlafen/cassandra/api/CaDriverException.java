/*
 * Checked exception that wraps failures of database-level driver operations.
 */
package com.zenlafen.cassandra.api;

public class CaDriverException extends Exception {

	public CaDriverException() {

		super();
	}

	public CaDriverException(String message) {

		super(message);
	}

	public CaDriverException(String message, Throwable cause) {

		super(message, cause);
	}

	public CaDriverException(Throwable cause) {

		super(cause);
	}
}
