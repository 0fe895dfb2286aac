/*
 * Creates, finds, lists and drops collections inside one keyspace, where each collection is a
 * Cassandra column family. The keyspace's "system" column family keeps one JSON collection record
 * in the row keyed "key.collection.record". That record maps each collection's name as given to
 * its normalized name. Listing and lookup read the record, and creating or removing a collection
 * changes the column family and then rewrites the whole record. Each public operation borrows a
 * connector from the pool reached through CaDriver.instance() and returns it in a finally block,
 * so a CaDriver must be constructed before any method here is called.
 */
package com.zenlafen.cassandra.api;

import com.zenlafen.cassandra.api.CaCollectionRecord.CollectionRecord;
import com.zenlafen.core.common.service.LOGGER;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CfDef;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.thrift.TException;
import org.codehaus.jackson.map.ObjectMapper;

public class CaDatabase extends CaObject implements CaLiterals {

	private final static String CLASS_NAME = CaDatabase.class.getName();

	/**
	 * Supplies the keyspace name, which picks the pooled connector and names the keyspace for
	 * every schema change.
	 */
	private CaDataSource m_dataSource = null;
	/**
	 * Used only to parse the collection record JSON; writing it back goes through the inherited
	 * toBytes.
	 */
	private ObjectMapper m_mapper = null;

	private CaDatabase() {
	}

	public CaDatabase(CaDataSource dataSource) {

		m_dataSource = dataSource;
		m_mapper = new ObjectMapper();
	}

	public String getDatabaseName() {
		return m_dataSource.getDatabaseName();
	}

	/**
	 * Returns one CaCollection per record entry, built from its normalized name, in record order.
	 * This includes the "system" entry that CaDriver.createDatabase seeds. A missing row, column,
	 * parsed record or entry list gives an empty list instead of an error.
	 */
	public List<CaCollection> scan() throws CaDatabaseException {

		CaConnector connector = null;
		List<CaCollection> collectionList = new ArrayList<CaCollection>();
		try {
			// get cached instance or new instance from pool

			connector = CaDriver.instance().pop(m_dataSource.getDatabaseName());

			// get client instance from connector

			Cassandra.Client client = connector.connect();

			// used to get certain columns of certain rows

			ColumnPath path = new ColumnPath();
			path.column_family = COLUMN_FAMILY_SYSTEM;
			path.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

			ColumnOrSuperColumn familyColumn = client.get(
					ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()), path,
					ConsistencyLevel.ONE);

			// Each early return still runs the finally block, so the connector goes back to the
			// pool.
			if (familyColumn == null) {

				return collectionList;
			}

			Column column = familyColumn.getColumn();

			if (column == null) {

				return collectionList;
			}

			CaCollectionRecord caCollectionRecord = m_mapper
					.readValue(new String(column.getValue()),
							CaCollectionRecord.class);

			LOGGER.info(CLASS_NAME,
					"scan collection record[" + new String(column.getValue())
							+ "]");

			if (caCollectionRecord == null) {

				return collectionList;
			}

			List<CollectionRecord> recordList = caCollectionRecord
					.getCollectionRecords();

			if (recordList == null || recordList.size() <= 0) {

				return collectionList;
			}

			// Collections are addressed by normalized name; the original name is kept only in the
			// record.
			for (CollectionRecord record : recordList) {

				CaCollection collection = new CaCollection(
						record.getNormalizedName(), m_dataSource);

				collectionList.add(collection);
			}
		}
		catch (NotFoundException nfe) {

			// no collection record yet, so no collections
		}
		catch (InvalidRequestException ire) {

			throw new CaDatabaseException(ire);
		}
		catch (TException te) {

			throw new CaDatabaseException(te);
		}
		catch (Exception e) {

			throw new CaDatabaseException(e);
		}
		finally {

			// Return connector instance to pool

			CaDriver.instance().push(connector);
		}

		return collectionList;
	}

	/**
	 * If the original name is already listed, this returns a handle and changes no schema.
	 * Otherwise it adds the column family and then appends the record entry. exists borrows and
	 * returns its own connector, so it runs before this method takes one and two connectors are
	 * never held at once.
	 */
	public CaCollection createCollection(String collectionName)
			throws CaDatabaseException {

		CaConnector connector = null;
		CaCollection collection = null;
		try {
			// normalize keyspace to conform to cassandra names

			String normalizedName = normalize(collectionName);

			LOGGER.info(CLASS_NAME, "create collection[" + normalizedName + "]");

			// The check uses the original name, so "a.b" and "a_b" count as different entries even
			// though both normalize to "a_b".
			if (this.exists(collectionName)) {

				collection = new CaCollection(normalizedName, m_dataSource);
				return collection;
			}

			// get cached instance or new instance from pool

			connector = CaDriver.instance().pop(m_dataSource.getDatabaseName());

			// get client instance from connector

			Cassandra.Client client = connector.connect();

			// used to set the column family

			CfDef cfDef = new CfDef();
			// Column family name is the normalized form, such as "Xmy_coll6x" for "1my.coll-x".
			cfDef.name = normalizedName;
			cfDef.keyspace = m_dataSource.getDatabaseName();

			client.system_add_column_family(cfDef);

			// add to collection record

			this.createCollectionRecord(collectionName, normalizedName, client);

			LOGGER.info(CLASS_NAME, "added column family[" + normalizedName
					+ "] keyspace[" + m_dataSource.getDatabaseName() + "]");

			collection = new CaCollection(normalizedName, m_dataSource);

			connector.flush();
		}
		catch (InvalidRequestException ire) {

			throw new CaDatabaseException(ire);
		}
		catch (TException te) {

			throw new CaDatabaseException(te);
		}
		catch (Exception e) {

			throw new CaDatabaseException(e);
		}
		finally {

			// Return connector instance to pool

			CaDriver.instance().push(connector);
		}

		return collection;
	}

	/**
	 * Returns null when the name is not listed in the collection record.
	 */
	public CaCollection findCollection(String collectionName)
			throws CaDatabaseException {

		CaCollection collection = null;
		String normalizedName = normalize(collectionName);
		try {
			if (this.exists(collectionName)) {

				collection = new CaCollection(normalizedName, m_dataSource);
			}
		}
		catch (Exception e) {

			throw new CaDatabaseException(e);
		}

		return collection;
	}

	/**
	 * Reports only whether the name is listed and creates nothing.
	 */
	public boolean indexCollection(String collectionName)
			throws CaDatabaseException {

		boolean didFind = false;
		try {
			didFind = this.exists(collectionName);
		}
		catch (Exception e) {

			throw new CaDatabaseException(e);
		}

		return didFind;
	}

	/**
	 * Returns false without contacting the schema when the name is not listed. Otherwise it drops
	 * the column family, removes the record entry and returns true.
	 */
	public boolean removeCollection(String collectionName)
			throws CaDatabaseException {

		CaConnector connector = null;
		boolean didRemove = false;
		String normalizedName = normalize(collectionName);
		try {
			if (!this.exists(collectionName)) {

				return false;
			}

			// get cached instance or new instance from pool

			connector = CaDriver.instance().pop(m_dataSource.getDatabaseName());

			// get client instance from connector

			Cassandra.Client client = connector.connect();

			// The drop uses the normalized name, while the record entry is removed by the original
			// name.
			client.system_drop_column_family(normalizedName);

			// remove from collection record

			this.removeCollectionRecord(collectionName, client);

			didRemove = true;

		}
		catch (InvalidRequestException ire) {

			throw new CaDatabaseException(ire);

		}
		catch (TException te) {

			throw new CaDatabaseException(te);
		}
		catch (Exception e) {

			throw new CaDatabaseException(e);
		}
		finally {

			// Return connector instance to pool

			CaDriver.instance().push(connector);
		}

		return didRemove;
	}

	/**
	 * Reads the collection record and is true only if an entry's original name equals the argument
	 * exactly, case included. InvalidRequestException and NotFoundException mean false; other
	 * exceptions propagate to the caller, who wraps them.
	 */
	private boolean exists(String collectionName) throws Exception {

		CaConnector connector = null;
		boolean exists = false;
		try {

			// get cached instance or new instance from pool

			connector = CaDriver.instance().pop(m_dataSource.getDatabaseName());

			// get client instance from connector

			Cassandra.Client client = connector.connect();

			// used to get certain columns of certain rows

			ColumnPath path = new ColumnPath();
			path.column_family = COLUMN_FAMILY_SYSTEM;
			path.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

			ColumnOrSuperColumn familyColumn = client.get(
					ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()), path,
					ConsistencyLevel.ONE);

			Column column = familyColumn.getColumn();

			CaCollectionRecord caCollectionRecord = m_mapper
					.readValue(new String(column.getValue()),
							CaCollectionRecord.class);

			LOGGER.info(CLASS_NAME, "collection record["
					+ new String(column.getValue()) + "]");

			List<CollectionRecord> recordList = caCollectionRecord
					.getCollectionRecords();

			if (recordList == null || recordList.size() <= 0) {

				return false;
			}

			for (CollectionRecord record : recordList) {

				// Compared with equals against the un-normalized argument, so "Orders" and
				// "orders" are different collections.
				if (!record.getCollectionName().equals(collectionName)) {

					continue;
				}

				exists = true;
				break;
			}

			LOGGER.info(CLASS_NAME, "key[" + collectionName + "] exists["
					+ exists + "]");
		}
		catch (InvalidRequestException ire) {

			exists = false;
		}
		catch (NotFoundException nfe) {

			exists = false;
		}
		catch (TException te) {

			throw te;
		}
		catch (Exception e) {

			throw e;
		}
		finally {

			// Return connector instance to pool

			CaDriver.instance().push(connector);
		}

		return exists;
	}

	/**
	 * Read-modify-write of the whole record document, run on the caller's client so it shares the
	 * caller's connector and keyspace.
	 */
	private void removeCollectionRecord(String collectionName,
			Cassandra.Client client) throws Exception {

		// used to get certain columns of certain rows

		ColumnPath path = new ColumnPath();
		path.column_family = COLUMN_FAMILY_SYSTEM;
		path.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

		ColumnOrSuperColumn familyColumn = client.get(
				ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()), path,
				ConsistencyLevel.ONE);

		CaCollectionRecord caCollectionRecord = m_mapper
				.readValue(new String(familyColumn.getColumn().getValue()),
						CaCollectionRecord.class);

		// Removes every entry with this name; when none match, the record is rewritten unchanged.
		caCollectionRecord.getCollectionRecords().removeIf(
				record -> record.getCollectionName().equals(collectionName));

		LOGGER.info(CLASS_NAME, "remove collection record[" + collectionName
				+ "] keyspace[" + m_dataSource.getDatabaseName() + "]");

		Column column = new Column();
		column.setName(COLUMN_OBJECT.getBytes());
		column.setValue(this.toBytes(caCollectionRecord));
		// A timestamp in milliseconds that is newer than the earlier write lets this column
		// replace the stored record, because Cassandra keeps the value with the highest timestamp.
		column.setTimestamp(System.currentTimeMillis());

		client.insert(ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()),
				new ColumnParent(COLUMN_FAMILY_SYSTEM), column,
				ConsistencyLevel.ONE);
	}

	/**
	 * Appends one entry without checking for duplicates, so callers must first confirm through
	 * exists that the name is absent, as createCollection does.
	 */
	private void createCollectionRecord(String collectionName,
			String normalizedName, Cassandra.Client client)
			throws CaDatabaseException {

		CaConnector connector = null;
		try {

			LOGGER.info(CLASS_NAME, "create column family id["
					+ normalizedName + "] keyspace["
					+ m_dataSource.getDatabaseName() + "]");

			// used to get certain columns of certain rows

			ColumnPath path = new ColumnPath();
			path.column_family = COLUMN_FAMILY_SYSTEM;
			path.column = ByteBuffer.wrap(COLUMN_OBJECT.getBytes());

			ColumnOrSuperColumn familyColumn = client.get(
					ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()), path,
					ConsistencyLevel.ONE);

			Column column = familyColumn.getColumn();

			CaCollectionRecord caCollectionRecord = m_mapper
					.readValue(new String(column.getValue()),
							CaCollectionRecord.class);

			LOGGER.info(CLASS_NAME, "collection record["
					+ new String(column.getValue()) + "]");

			List<CollectionRecord> recordList = caCollectionRecord
					.getCollectionRecords();

			CollectionRecord record = new CollectionRecord();
			record.setCollectionName(collectionName);
			record.setNormalizedName(normalizedName);

			// Appended to the list parsed from the stored document, which is then written back in
			// full under the same row key.
			recordList.add(record);

			caCollectionRecord.setCollectionRecords(recordList);

			ColumnParent parent = new ColumnParent(COLUMN_FAMILY_SYSTEM);

			column = new Column();
			column.setName(COLUMN_OBJECT.getBytes());
			column.setValue(this.toBytes(caCollectionRecord));
			column.setTimestamp(System.currentTimeMillis());

			client.insert(ByteBuffer.wrap(KEY_COLLECTION_RECORD.getBytes()),
					parent, column, ConsistencyLevel.ONE);
		}
		catch (Exception e) {

			// Any failure, including a missing record row, is logged and wrapped as
			// CaDatabaseException.
			LOGGER.logStackTrace(e);

			throw new CaDatabaseException(e);
		}
	}
}
