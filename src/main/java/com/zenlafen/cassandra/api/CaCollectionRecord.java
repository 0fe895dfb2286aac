package com.zenlafen.cassandra.api;

import java.util.ArrayList;
import java.util.List;

/**
 *	Cassandra Collection Name Class
 *
 *	Maps the cassandra internal name of the column family to the collection name
 */
public class CaCollectionRecord
{
	static public class CollectionRecord
	{
		private String m_normalizedName = null;
		private String m_collectionName = null;

		public String getNormalizedName()
		{
			return m_normalizedName;
		}
		
		public String getCollectionName()
		{
			return m_collectionName;
		}
		
		public void setNormalizedName( String param )
		{
			m_normalizedName = param;
		}
		
		public void setCollectionName( String param )
		{
			m_collectionName = param;
		}
	}
	
	/**
	 * The getter returns this list itself, so changes made by callers change the record. The
	 * setter replaces the list and accepts null, which the getter then returns.
	 */
	private List<CollectionRecord> m_recordList = new ArrayList<CollectionRecord>();
	
	public List<CollectionRecord> getCollectionRecords()
	{
		return m_recordList;
	}
		
	public void setCollectionRecords( List<CollectionRecord> recordList )
	{
		m_recordList = recordList;
	}
}
