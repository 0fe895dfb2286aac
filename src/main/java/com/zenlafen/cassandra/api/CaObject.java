/*
 * Base for the driver and database classes, providing JSON conversion through Jackson and name
 * normalization. Each conversion logs its failure and returns null instead of throwing.
 */
package com.zenlafen.cassandra.api;

import com.zenlafen.core.common.service.LOGGER;

import org.codehaus.jackson.map.ObjectMapper;

public class CaObject {

	private ObjectMapper m_mapper = new ObjectMapper();

	/**
	 * Returns null on failure, so callers get a null value rather than an exception.
	 */
	protected byte[] toBytes(Object object) {

		byte[] bytes = null;
		try {
			bytes = m_mapper.writeValueAsBytes(object);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}

		return bytes;
	}

	protected String toString(Object object) {

		String s = null;
		try {
			s = m_mapper.writeValueAsString(object);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}

		return s;
	}

	protected Object toObject(Class<?> classInstance, byte[] bytes) {

		Object object = null;
		try {
			object = m_mapper.readValue(bytes, classInstance);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}

		return object;
	}

	protected Object toObject(Class<?> classInstance, String s) {

		Object object = null;
		try {
			object = m_mapper.readValue(s, classInstance);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}

		return object;
	}

	/**
	 * Maps a name to keyspace and column family characters. Letters, digits and "_" are kept, "."
	 * becomes "_" and any other character becomes "6". For example, "1my.coll-x" becomes
	 * "Xmy_coll6x". An empty name gives an empty string.
	 */
	protected String normalize(String name) {

		char c[] = name.toCharArray();
		StringBuffer sb = new StringBuffer();

		for (int ix = 0; ix < c.length; ++ix) {

			// A first character that is not a letter is replaced by "X", not prefixed, so "_a" and
			// "9a" both become "Xa".
			if (ix == 0 && !Character.isLetter(c[ix])) {

				sb.append('X');
			}
			else if ((Character.isLetterOrDigit(c[ix])) || c[ix] == '_') {

				sb.append(c[ix]);
			}
			else if (c[ix] == '.') {

				sb.append('_');
			}
			else {

				sb.append('6');
			}

		}

		return sb.toString();
	}

}
