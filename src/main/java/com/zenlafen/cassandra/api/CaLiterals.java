/*
 * Shared column names, row key and separator used by the driver and database classes.
 */
package com.zenlafen.cassandra.api;

public interface CaLiterals {

	public final static String COLUMN_OBJECT = "object";
	public final static String COLUMN_BLOB = "blob";
	public final static String COLUMN_FAMILY_SYSTEM = "system";
	public final static String COLUMN_ID = "id";
	public final static String KEY_COLLECTION_RECORD = "key.collection.record";
	/**
	 * Separates the algorithm name, salt and hash in a stored password.
	 */
	public final static String VALUE_COLON = ":";

}
