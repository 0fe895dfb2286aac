/*
 * Stores and reads values in one Cassandra column family named by the collection, with each row
 * keyed by an id string, the value in the COLUMN_OBJECT column and a blob file reference in the
 * COLUMN_BLOB column. Every method borrows a connector from CaDriver for the data source's
 * database, connects through Thrift, and pushes the connector back in a finally block, so it goes
 * back on normal returns, early returns and exceptions alike. Values are wrapped in CaBasicObject,
 * turned into bytes by the inherited toBytes on write and back by the inherited toObject on read.
 * Scans fetch at most 100 rows, and all reads and writes use ConsistencyLevel.ONE. Every failure
 * reaches the caller as CaCollectionException.
 */
package com.zenlafen.cassandra.api;

import com.zenlafen.core.common.service.LOGGER;

import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.Column;
import org.apache.cassandra.thrift.ColumnOrSuperColumn;
import org.apache.cassandra.thrift.ColumnParent;
import org.apache.cassandra.thrift.ColumnPath;
import org.apache.cassandra.thrift.ConsistencyLevel;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.cassandra.thrift.KeyRange;
import org.apache.cassandra.thrift.KeySlice;
import org.apache.cassandra.thrift.NotFoundException;
import org.apache.cassandra.thrift.SlicePredicate;
import org.apache.cassandra.thrift.SliceRange;
import org.apache.thrift.TException;

/**
 *	A Cassandra Collection
 */
public class CaCollection extends CaObject implements CaLiterals
{
	private static final String CLASS_NAME = CaCollection.class.getName();
	
	/**
	 * Only its database name is read, to choose which pooled connectors to borrow.
	 */
	private CaDataSource	m_dataSource 		= null;
	private String			m_collectionName 	= null;
	
	private CaCollection() 
	{
	}
	
	public CaCollection( String collectionName, CaDataSource dataSource )
	{
		m_dataSource 		= dataSource;
		m_collectionName 	= collectionName;
	}
	
	public String getCollectionName()
	{
		return m_collectionName;
	}

	/*
	 * Find all objects in the collection. Returns null
	 * when the collection has no rows.
	 */
	public CaObjectCursor find() throws CaCollectionException
	{
		CaObjectCursor cursor = new CaObjectCursor();
		CaConnector connector = null;
		
		try
		{
			// A pop that succeeds is matched by the push in finally on every exit, including the
			// early return of null below when the scan finds no rows.
			connector = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
			
			ColumnParent columnParent 	= new ColumnParent( m_collectionName );
			SlicePredicate predicate 	= new SlicePredicate();
			
			// Return all columns
			predicate.setSlice_range( new SliceRange( ByteBuffer.wrap( new byte[ 0 ] ), ByteBuffer.wrap( new byte[ 0 ] ), false, 100 ) );
			
			// Get all ranges for all of the rows
			KeyRange keyRange = new KeyRange( 100 );
			// Empty start and end keys span the whole key range, but KeyRange(100) caps the scan
			// at 100 rows and the slice range above caps it at 100 columns per row, so rows past
			// the first 100 are not returned.
			keyRange.setStart_key( new byte[ 0 ] );
			keyRange.setEnd_key( new byte[ 0 ] );
			
			// ConsistencyLevel.ONE means an answer from a single replica is enough.
			List<KeySlice> keySlices = client.get_range_slices( columnParent, predicate, keyRange, ConsistencyLevel.ONE );
			
			if ( keySlices == null || keySlices.size() <= 0 )
				return null;
			
			for ( KeySlice keySlice : keySlices )
			{
				// Key bytes become a String through the platform default charset, and the get
				// below turns the key back into bytes with the same charset.
				String key = new String( keySlice.getKey() );
				
				ColumnPath path = new ColumnPath();
				path.column_family 	= m_collectionName;
				path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
				
				// The stored object is read again from its own column. A row that holds no object
				// column, such as a removed row or one with only a blob, is passed over.
				ColumnOrSuperColumn familyColumn = null;
				try
				{
					familyColumn = client.get( ByteBuffer.wrap( key.getBytes() ), path, ConsistencyLevel.ONE);
				}
				catch( NotFoundException nfe )
				{
					continue;
				}
				
				Column column = familyColumn.getColumn();
				
				// The column holds a CaBasicObject that persist or merge serialized, and the
				// cursor receives these wrappers rather than the rebuilt values that find(String)
				// returns.
				CaBasicObject basicObject = (CaBasicObject) toObject( CaBasicObject.class, column.getValue() );
				
				cursor.add( basicObject );
			}
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return cursor;
	}
	
	public CaObjectCursor find( String stem, boolean startsWith ) throws CaCollectionException
	{
		// Runs the same scan as find(), then keeps a row only if its key starts with stem when
		// startsWith is true, or ends with it otherwise. Example: with keys user1 and admin1, stem
		// 1 and startsWith false keep both, while stem user and startsWith true keep only user1.
		// An empty stem matches every key. Filtering happens after the 100-row fetch, so a
		// matching key beyond that cap is never seen.
		CaObjectCursor cursor = new CaObjectCursor();
		CaConnector connector = null;
		
		try
		{
			connector = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
			
			ColumnParent columnParent 	= new ColumnParent( m_collectionName );
			SlicePredicate predicate 	= new SlicePredicate();
			
			// Return all columns
			predicate.setSlice_range( new SliceRange( ByteBuffer.wrap( new byte[ 0 ] ), ByteBuffer.wrap( new byte[ 0 ] ), false, 100 ) );
			
			// Get all ranges for all of the rows
			KeyRange keyRange = new KeyRange( 100 );
			keyRange.setStart_key( new byte[ 0 ] );
			keyRange.setEnd_key( new byte[ 0 ] );
			
			List<KeySlice> keySlices = client.get_range_slices( columnParent, predicate, keyRange, ConsistencyLevel.ONE );
			
			// Returns null when the scan finds no rows, but an empty cursor when rows exist and
			// none of them match.
			if ( keySlices == null || keySlices.size() <= 0 )
				return null;
			
			for ( KeySlice keySlice : keySlices )
			{
				String key = new String( keySlice.getKey() );
				
				if ( startsWith )
				{
					if ( ! key.startsWith( stem ) )
						continue;
				}
				else
				{
					if ( ! key.endsWith( stem ) )
						continue;
				}
				
				ColumnPath path = new ColumnPath();
				path.column_family 	= m_collectionName;
				path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
				
				ColumnOrSuperColumn familyColumn = null;
				try
				{
					familyColumn = client.get( ByteBuffer.wrap( key.getBytes() ), path, ConsistencyLevel.ONE);
				}
				catch( NotFoundException nfe )
				{
					continue;
				}
				
				Column column = familyColumn.getColumn();
				
				CaBasicObject basicObject = (CaBasicObject) toObject( CaBasicObject.class, column.getValue() );
				
				cursor.add( basicObject );
			}
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return cursor;
	}
	
	// Return the object that corresponds to the id
	public Object find( String id ) throws CaCollectionException
	{
		Object object = null;
		CaConnector connector = null;
		
		try
		{
			connector = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
						
			ColumnPath path = new ColumnPath();
			path.column_family 	= m_collectionName;
			path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
			
			// Unlike index(String), this method does not catch a missing row or object column: the
			// NotFoundException falls into the generic catch and reaches the caller as
			// CaCollectionException.
			ColumnOrSuperColumn familyColumn = client.get( ByteBuffer.wrap( id.getBytes() ), path, ConsistencyLevel.ONE );
											
			Column column = familyColumn.getColumn();
			
			CaBasicObject basicObject = (CaBasicObject) toObject( CaBasicObject.class, column.getValue() );
			
			// toObject rebuilds the value from its stored class name and returns null, after
			// logging, if that fails, so a null result here does not mean the id is absent.
			object = basicObject.toObject();
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return object;
	}
	
	// Given an id of the object stored via a URI, return the
	// stream
	public InputStream	findBlobStream( String id ) throws CaCollectionException
	{
		InputStream inputStream = null;
		CaConnector connector = null;
		
		try
		{
			connector = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();

			ColumnPath path = new ColumnPath();
			path.column_family 	= m_collectionName;
			// Reads the blob column written by persist(String, URI), not the object column, so an
			// id stored only with persist(String, Object, Class) ends in a wrapped
			// NotFoundException.
			path.column 		= ByteBuffer.wrap( COLUMN_BLOB.getBytes() );
			
			ColumnOrSuperColumn familyColumn = client.get( ByteBuffer.wrap( id.getBytes() ), path, ConsistencyLevel.ONE );
											
			Column column = familyColumn.getColumn();
			
			CaBasicObject basicObject = (CaBasicObject) toObject( CaBasicObject.class, column.getValue() );
			
			// The file is opened by its path on the local filesystem of this process and is not
			// fetched from Cassandra; the blobStream comment covers when null comes back.
			if ( basicObject != null )
				inputStream = basicObject.blobStream();
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return inputStream;
	}

	// Obtain the index of the collection
	public CaIdCursor index() throws CaCollectionException
	{
		CaIdCursor cursor = new CaIdCursor();
		CaConnector connector = null;
		
		try
		{
			connector = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
			
			ColumnParent columnParent 	= new ColumnParent( m_collectionName );
			SlicePredicate predicate 	= new SlicePredicate();
			
			// Return all columns
			predicate.setSlice_range( new SliceRange( ByteBuffer.wrap( new byte[ 0 ] ), ByteBuffer.wrap( new byte[ 0 ] ), false, 100 ) );
			
			// Get all ranges for all of the rows
			KeyRange keyRange = new KeyRange( 100 );
			keyRange.setStart_key( new byte[ 0 ] );
			keyRange.setEnd_key( new byte[ 0 ] );
			
			List<KeySlice> keySlices = client.get_range_slices( columnParent, predicate, keyRange, ConsistencyLevel.ONE );
			
			// Unlike both find methods, an empty scan gives an empty cursor rather than null.
			if ( keySlices == null || keySlices.size() <= 0 )
				return cursor;
			
			for ( KeySlice keySlice : keySlices )
			{
				// A removed row still comes back, with no columns, and is passed over. Every other
				// row key is listed whatever columns it holds, up to the 100-row cap.
				if ( keySlice.getColumnsSize() <= 0 )
					continue;
				
				// Because rows that hold only a blob are listed too, an id taken from this cursor
				// can still fail in find(String).
				cursor.add( new CaId( new String( keySlice.getKey() ) ) );
			}
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return cursor;
	}

	// Does the Cassandra id exist
	public boolean index( String id ) throws CaCollectionException
	{
		CaConnector connector 	= null;
		
		try
		{
			LOGGER.info( CLASS_NAME, "collection[" + m_collectionName + "] index[" + id + "]" );
			
			connector  = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
			
			ColumnPath path = new ColumnPath();
			path.column_family 	= m_collectionName;
			path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
			
			// A row without an object column, including one that holds only a blob or was removed,
			// raises NotFoundException, which the catch below turns into false; the finally block
			// still returns the connector after each return.
			ColumnOrSuperColumn familyColumn = client.get( ByteBuffer.wrap( id.getBytes() ), path, ConsistencyLevel.ONE );
			
			Column column = familyColumn.getColumn();
			
			if ( column.getValue() != null )
				return true;
			else
				return false;
		}
		catch( NotFoundException nfe )
		{
			return false;
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally 
		{
			CaDriver.instance().push( connector );
		}
	}
	
	// Persist the object into the collection
	public boolean persist( String id, Object object, Class<?> classInstance ) throws CaCollectionException
	{
		boolean didPersist = false;
		CaConnector connector = null;
		
		try
		{
			connector  = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
						
			// The value is wrapped with its id and class name so that find(String) can later
			// rebuild it through Class.forName.
			CaBasicObject caObject = new CaBasicObject( new CaId( id ), object, classInstance );
			
			ColumnParent parent = new ColumnParent( m_collectionName );
			
			Column column = new Column();
			column.setName( COLUMN_OBJECT.getBytes() );
			column.setValue( ByteBuffer.wrap( toBytes( caObject ) ) );
			// Timestamps are milliseconds, the same unit that remove and merge use, because
			// Cassandra resolves competing writes and deletes on one column by comparing
			// timestamps.
			column.setTimestamp(  System.currentTimeMillis() );
			
			client.insert( ByteBuffer.wrap( id.getBytes() ), parent, column, ConsistencyLevel.ONE );
			
			// flush only pushes buffered bytes out on the socket, and any error it hits is
			// swallowed.
			connector.flush();
			// The method either returns true or throws, so false never reaches the caller.
			didPersist = true;
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return didPersist;
	}
	
	// Persist the blob reference into the collection
	public boolean persist( String id, URI blobUri ) throws CaCollectionException
	{
		boolean didPersist = false;
		CaConnector connector = null;
		
		try
		{
			connector  = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
						
			// Only the absolute path of a file: URI is stored, so the file must stay at that path
			// for findBlobStream to open it; a URI that is not a file URI throws
			// IllegalArgumentException, which is wrapped as CaCollectionException.
			CaBasicObject object = new CaBasicObject( new CaId( id ), blobUri );
			
			ColumnParent parent = new ColumnParent( m_collectionName );
			
			Column column = new Column();
			// The blob column sits beside the object column in the same row, so one id can hold
			// both a value and a blob reference.
			column.setName( COLUMN_BLOB.getBytes() );
			column.setValue( ByteBuffer.wrap( toBytes( object ) ) );
			column.setTimestamp(  System.currentTimeMillis() );
			
			client.insert( ByteBuffer.wrap( id.getBytes() ), parent, column, ConsistencyLevel.ONE );
			
			connector.flush();
			didPersist = true;
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return didPersist;
	}
	
	// Merge the object into the collection
	public boolean merge( String id, Object object, Class<?> classInstance ) throws CaCollectionException
	{
		boolean didMerge = false;
		CaConnector connector = null;
		
		try
		{
			connector  = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
						
			CaBasicObject caObject = new CaBasicObject( new CaId( id ), object, classInstance );
			
			// One timestamp for both calls: the insert is dated one millisecond after the remove,
			// as a deletion wins over a write with the same timestamp.
			long timestamp = System.currentTimeMillis();
			
			// Remove first
			ColumnPath path = new ColumnPath();
			path.column_family 	= m_collectionName;
			path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
			client.remove( ByteBuffer.wrap( id.getBytes() ), path, timestamp, ConsistencyLevel.ONE );
			
			ColumnParent parent = new ColumnParent( m_collectionName );
			
			Column column = new Column();
			column.setName( COLUMN_OBJECT.getBytes() );
			column.setValue( ByteBuffer.wrap( toBytes( caObject ) ) );
			// Example: a clock reading of 1000 dates the remove at 1000 and the insert at 1001, so
			// the new value is newer than the deletion and survives it.
			column.setTimestamp(  timestamp + 1 );
			
			client.insert( ByteBuffer.wrap( id.getBytes() ), parent, column, ConsistencyLevel.ONE );
			connector.flush();
			didMerge = true;
		}
		catch( InvalidRequestException ire )
		{
			throw new CaCollectionException( ire );
		}
		catch( TException te )
		{
			throw new CaCollectionException( te );
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return didMerge;
	}
	
	// Remove the object given by id from the collection
	public boolean remove( String id ) throws CaCollectionException
	{
		boolean didRemove = false;
		CaConnector connector = null;
		
		try
		{
			connector  = CaDriver.instance().pop( m_dataSource.getDatabaseName() );
			Cassandra.Client client = connector.connect();
									
			ColumnPath path = new ColumnPath();
			path.column_family 	= m_collectionName;
			path.column 		= ByteBuffer.wrap( COLUMN_OBJECT.getBytes() );
			
			// Only the object column is deleted, so a blob column under the same id survives:
			// findBlobStream still answers for it and index() still lists the row.
			client.remove( ByteBuffer.wrap( id.getBytes() ), path, System.currentTimeMillis(), ConsistencyLevel.ONE );
			// As in persist, the method returns true or throws; every failure, not only Thrift
			// errors, is wrapped in CaCollectionException.
			didRemove = true;
		}
		catch( Exception e )
		{
			throw new CaCollectionException( e );
		}
		finally
		{
			CaDriver.instance().push( connector );
		}
		
		return didRemove;
	}
}
