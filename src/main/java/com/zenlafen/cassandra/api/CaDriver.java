/*
 * Owns the connector pool and manages whole databases, each one a Cassandra keyspace. The
 * constructor records itself as the shared instance, and other classes borrow connectors through
 * instance(). createDatabase builds the keyspace with a "system" column family. It stores the data
 * source JSON, with a salted password hash, in the row keyed by the normalized name and seeds the
 * collection record. findDatabase and removeDatabase read that row and check the user name and
 * password before returning a CaDatabase or dropping the keyspace. Every database operation
 * returns its connector to the pool in a finally block.
 */
package com.zenlafen.cassandra.api;

import com.zenlafen.cassandra.api.CaCollectionRecord.CollectionRecord;
import com.zenlafen.core.common.service.LOGGER;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KsDef;
import org.apache.cassandra.thrift.TokenRange;
import org.codehaus.jackson.map.ObjectMapper;

public class CaDriver extends CaObject implements CaLiterals {

	private final static String CLASS_NAME = CaDriver.class.getName();
	/**
	 * The algorithm name also serves as the prefix that marks a stored password as hashed.
	 */
	private final static String PASSWORD_HASH = "PBKDF2WithHmacSHA256";
	/**
	 * The stored hash string does not include this count, so changing it stops every previously
	 * stored hash from matching.
	 */
	private final static int PASSWORD_HASH_ITERATIONS = 600000;

	private String m_host = null;
	private String m_port = null;
	private String m_cluster = null;
	private ObjectMapper m_mapper = null;
	private CaConnectorPool m_pool = null;

	private static CaDriver m_instance = null;

	private CaDriver() {
	}

	public CaDriver(String cluster, String host, String port) {

		m_host = host;
		m_port = port;
		m_cluster = cluster;
		m_mapper = new ObjectMapper();

		// The static reference points to the most recently constructed driver.
		m_instance = this;

		// initialize connection pool

		m_pool = new CaConnectorPool(host, port);

		LOGGER.info(CLASS_NAME, "cluster[" + cluster + "] host[" + host
				+ "] port[" + port + "]");
	}

	/**
	 * Returns null until a CaDriver has been constructed.
	 */
	public static CaDriver instance() {

		return m_instance;
	}

	/**
	 * Derives a 256-bit PBKDF2 key and returns "PBKDF2WithHmacSHA256:<salt>:<hash>" in Base64. A
	 * 16-byte salt encodes to 24 characters and the 32-byte hash to 44. The Base64 alphabet has no
	 * colon, so splitting on ":" recovers the parts.
	 */
	private static String hashPassword(String password, byte[] salt)
			throws Exception {

		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt,
				PASSWORD_HASH_ITERATIONS, 256);
		byte[] hash = SecretKeyFactory.getInstance(PASSWORD_HASH)
				.generateSecret(spec).getEncoded();

		return PASSWORD_HASH + VALUE_COLON
				+ Base64.getEncoder().encodeToString(salt) + VALUE_COLON
				+ Base64.getEncoder().encodeToString(hash);
	}

	/**
	 * A null stored value never matches. For a hashed value, the supplied password is hashed again
	 * with the salt from field 1, and the full strings are compared, so prefix, salt and hash must
	 * all agree.
	 */
	private static boolean passwordMatches(String supplied, String stored)
			throws Exception {

		if (stored == null) {

			return false;
		}

		// a password stored before hashing is compared as it stands

		if (stored.startsWith(PASSWORD_HASH + VALUE_COLON)) {

			supplied = hashPassword(supplied,
					Base64.getDecoder().decode(stored.split(VALUE_COLON)[1]));
		}

		Charset utf8 = Charset.forName("UTF-8");
		// Arrays of different lengths compare as unequal.
		return MessageDigest.isEqual(supplied.getBytes(utf8),
				stored.getBytes(utf8));
	}

	/**
	 * Pool failures are logged and give null, and the caller's later connect call then fails
	 * inside its own try block.
	 */
	public CaConnector pop(String databaseName) {

		CaConnector connector = null;
		try {
			connector = m_pool.pop(databaseName);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}

		return connector;
	}

	/**
	 * Pool errors are logged and not rethrown, so a push in a finally block never replaces the
	 * exception that is already propagating.
	 */
	public void push(CaConnector connector) {

		try {
			m_pool.push(connector);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}
	}
	
	public void close() {

		try {
			m_pool.close();
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);
		}
	}

	/**
	 * Any failure at any step is logged and rethrown as CaDriverException.
	 */
	public CaDatabase createDatabase(String databaseName, String userName,
			String password) throws CaDriverException, CaAuthException {

		CaDatabase database = null;
		CaConnector connector = null;
		try {

			// normalize keyspace to conform to cassandra names

			String normalizedName = normalize(databaseName);

			// get cached instance or new instance from pool

			connector = pop(normalizedName);

			// get client instance from connector

			LOGGER.info(CLASS_NAME, "connecting ... ");

			Cassandra.Client client = connector.connect();

			LOGGER.info(CLASS_NAME, "keyspace[" + normalizedName + "]");

			// used to set the column family

			CfDef cfDef = new CfDef();
			cfDef.name = COLUMN_FAMILY_SYSTEM;
			cfDef.keyspace = normalizedName;

			List<CfDef> columnFamilyList = new ArrayList<CfDef>();
			columnFamilyList.add(cfDef);

			// used to set the keyspace

			KsDef ksDef = new KsDef(normalizedName,
					"org.apache.cassandra.locator.SimpleStrategy",
					columnFamilyList);

			// set the replication options

			Map<String, String> map = new HashMap<String, String>();
			// SimpleStrategy with factor 1 keeps a single copy of each row.
			map.put("replication_factor", "1");

			ksDef.strategy_options = map;

			// add the keyspace

			client.system_add_keyspace(ksDef);

			// Selecting the new keyspace lets the inserts below land in it. The flag lets a reused
			// connector skip set_keyspace in findDatabase and removeDatabase.
			client.set_keyspace(normalizedName);
			connector.isKeyspaceSet(true);

			LOGGER.info(CLASS_NAME, "added keyspace[" + normalizedName + "]");
			LOGGER.info(CLASS_NAME, "added column family["
					+ COLUMN_FAMILY_SYSTEM + "]");

			ColumnParent parent = new ColumnParent(COLUMN_FAMILY_SYSTEM);

			// A new random 16-byte salt for each database, stored inside the hash string.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);

			CaDataSource dataSource = new CaDataSource(normalizedName,
					userName, hashPassword(password, salt));

			Column column = new Column();
			column.setName(COLUMN_OBJECT.getBytes());
			column.setValue(this.toBytes(dataSource));
			column.setTimestamp(System.currentTimeMillis());

			// The data source row is keyed by the normalized database name in the "system" column
			// family.
			client.insert(ByteBuffer.wrap(normalizedName.getBytes()), parent,
					column, ConsistencyLevel.ONE);

			LOGGER.info(CLASS_NAME, "added column[" + COLUMN_OBJECT + "] key["
					+ normalizedName + "]");

			CaCollectionRecord caCollectionRecord = new CaCollectionRecord();

			List<CollectionRecord> recordList = new ArrayList<CollectionRecord>();

			CollectionRecord record = new CollectionRecord();
			// Seeds the record with "system" itself, so a later scan lists it and exists("system")
			// is true.
			record.setCollectionName(COLUMN_FAMILY_SYSTEM);
			record.setNormalizedName(COLUMN_FAMILY_SYSTEM);

			recordList.add(record);

			caCollectionRecord.setCollectionRecords(recordList);

			column = new Column();
			column.setName(COLUMN_OBJECT.getBytes());
			column.setValue(this.toBytes(caCollectionRecord));
			column.setTimestamp(System.currentTimeMillis());

			client.insert(ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()),
					parent, column, ConsistencyLevel.ONE);

			LOGGER.info(CLASS_NAME, "added column[" + COLUMN_OBJECT
					+ "] key[" + KEY_COLLECTION_RECORD + "]");

			connector.flush();

			// create return type

			database = new CaDatabase(dataSource);
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);

			throw new CaDriverException(e);
		}
		finally {

			// Return connector instance to pool

			this.push(connector);
		}

		return database;
	}

	/**
	 * Returns null when describe_ring gives null or the server rejects a request. Wrong
	 * credentials raise CaAuthException, and other failures become CaDriverException.
	 */
	public CaDatabase findDatabase(String databaseName, String userName,
			String password) throws CaDriverException, CaAuthException {

		CaDatabase database = null;
		CaConnector connector = null;
		try {

			// normalize keyspace to conform to cassandra names

			String normalizedName = normalize(databaseName);

			// get cached instance or new instance from pool

			connector = pop(normalizedName);

			Cassandra.Client client = connector.connect();

			// used to check connectivity to cluster and keyspace

			LOGGER.info(CLASS_NAME, "find[" + normalizedName + "]");

			List<TokenRange> rings = client.describe_ring(normalizedName);

			if (rings == null) {

				return null;
			}

			// Selects the keyspace only once per pooled connector.
			if (!connector.isKeyspaceSet()) {

				// set the keyspace if needed
				
				client.set_keyspace(normalizedName);
				connector.isKeyspaceSet(true);
			}

			// used to get certain columns of certain rows

			ColumnPath columnPath = new ColumnPath();
			columnPath.column_family = COLUMN_FAMILY_SYSTEM;
			columnPath.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

			ColumnOrSuperColumn csc = client.get(
					ByteBuffer.wrap(normalizedName.getBytes()), columnPath,
					ConsistencyLevel.ONE);

			// now get column off row object[key]

			Column column = csc.getColumn();
			CaDataSource dataSource = m_mapper.readValue(
					new String(column.getValue()), CaDataSource.class);

			LOGGER.info(CLASS_NAME, "datasource databaseName["
					+ dataSource.getDatabaseName() + "] userName["
					+ dataSource.getUserName() + "]");

			// now verify user and password

			if (!userName.equals(dataSource.getUserName())
					|| !passwordMatches(password, dataSource.getPassword())) {

				// Both a wrong user name and a wrong password give the same message.
				throw new CaAuthException("invalid username or password");
			}

			// create new return type

			database = new CaDatabase(dataSource);
		}
		catch (InvalidRequestException ire) {

			return null;
		}
		catch (CaAuthException cae) {

			// Rethrown as is so the catch-all below does not wrap it as CaDriverException.
			throw cae;
		}
		catch (Exception e) {

			LOGGER.logStackTrace(e);

			throw new CaDriverException(e);
		}
		finally {

			// Return connector instance to pool

			this.push(connector);
		}

		return database;
	}

	/**
	 * Returns true only after the keyspace is dropped. A rejected request gives false, and wrong
	 * credentials raise CaAuthException.
	 */
	public boolean removeDatabase(String databaseName, String userName,
			String password) throws CaDriverException, CaAuthException {

		boolean didRemove = false;
		CaConnector connector = null;
		try {

			// normalize keyspace to conform to cassandra names

			String normalizedName = normalize(databaseName);

			// get cached instance or new instance from pool

			connector = pop(normalizedName);

			// get client instance from connector

			Cassandra.Client client = connector.connect();

			if (!connector.isKeyspaceSet()) {

				// set the keyspace if needed

				client.set_keyspace(normalizedName);
				connector.isKeyspaceSet(true);
			}

			// used to get certain columns of certain rows

			ColumnPath path = new ColumnPath();
			path.column_family = COLUMN_FAMILY_SYSTEM;
			path.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

			ColumnOrSuperColumn familyColumn = client
					.get(ByteBuffer.wrap(normalizedName.getBytes()), path,
							ConsistencyLevel.ONE);

			Column column = familyColumn.getColumn();
			CaDataSource dataSource = m_mapper.readValue(
					new String(column.getValue()), CaDataSource.class);

			// now verify user and password

			if (!userName.equals(dataSource.getUserName())
					|| !passwordMatches(password, dataSource.getPassword())) {

				throw new CaAuthException("invalid username or password");
			}

			// The drop happens only after the stored credentials have matched.
			client.system_drop_keyspace(normalizedName);

			didRemove = true;
		}
		catch (InvalidRequestException ire) {

		}
		catch (CaAuthException cae) {

			throw cae;
		}
		catch (Exception e) {

			throw new CaDriverException(e);
		}
		finally {

			// Return connector instance to pool

			this.push(connector);
		}

		return didRemove;
	}
}
