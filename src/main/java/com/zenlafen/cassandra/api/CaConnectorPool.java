package com.zenlafen.cassandra.api;

import com.zenlafen.core.common.service.LOGGER;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 *	Creates and maintains a pool of database connectors
 */

public class CaConnectorPool
{
	private final static String CLASS_NAME = CaConnectorPool.class.getName();
	
	private Map<String, LinkedList<CaConnector>> m_connectorMap = new HashMap<String, LinkedList<CaConnector>>();

	private String m_host = null;
	private String m_port = null;
	private String m_databaseName = null;
	
	private CaConnectorPool()
	{
	}
	
	protected CaConnectorPool( String host, String port )
	{
		// Since we do not know the databasename, just the server
		// we get the parms from the server node
		m_host = host;
		m_port = port;
	}

	/**
	 * Return an existing database connector (per database) if one exists, 
	 * otherwise create a new one and give it to the client.
	 * 
	 * NOTE: This connector should connect only to the database named in 
	 * the databaseName parameter
	 */
	protected synchronized CaConnector pop( String databaseName )
	{
		// Connectors are pooled per database name, so a connector bound to another keyspace is
		// never handed out.
		LinkedList<CaConnector> connectorList = m_connectorMap.get( databaseName ); 
		
		if ( connectorList != null )
		{
			if ( connectorList.size() > 0 )
			{
				LOGGER.info( CLASS_NAME, "pop existing connector[" + databaseName + "] host[" + m_host + "] port[" + m_port + "]" );
				// The list works as a stack: the connector pushed most recently is reused first.
				return connectorList.pop();
			}
		}
		
		LOGGER.info( CLASS_NAME, "pop new connector[" + databaseName + "] host[" + m_host + "] port[" + m_port + "]" );
		
		// The pool has no size limit. A fresh connector opens no socket until connect is called.
		CaConnector connector = new CaConnector( m_host, m_port, databaseName );
		
		return connector;
	}
	
	/**
	 * If the client is done with the connection, then push the connection
	 * into this pool. We pool connectors ONLY against their associated 
	 * database
	 */
	protected synchronized void push( CaConnector connector )
	{
		LinkedList<CaConnector> connectorList = m_connectorMap.get( connector.getDatabaseName() );
		
		// A database's list is created on the first return, so before that, pop always builds a
		// new connector for it.
		if ( connectorList == null )
		{
			connectorList = new LinkedList<CaConnector>();
			m_connectorMap.put( connector.getDatabaseName(), connectorList );
		}
		
		LOGGER.info( CLASS_NAME, "push connector[" + connector.getDatabaseName() + "] host[" + m_host + "] port[" + m_port + "]" );
		connectorList.push( connector );
	}
	
	/**
	 * This closes all the pooled connectors
	 */
	protected void close()
	{
		// The try wraps both loops, so one failing close stops the rest. The map keeps its entries
		// afterwards.
		try
		{
			for ( LinkedList<CaConnector> list : m_connectorMap.values() )
			{
				for ( int ix = 0; ix < list.size(); ++ix )
				{
					CaConnector connector = list.get( ix );
					connector.close();
				}
			}
		}
		catch ( Exception ex )
		{
			LOGGER.logStackTrace( ex );
		}
	}
}
