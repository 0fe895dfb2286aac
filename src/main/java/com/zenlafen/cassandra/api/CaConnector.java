package com.zenlafen.cassandra.api;

import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.InvalidRequestException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 *	The CaConnector class creates a connection to a backend Cassandra instance.
 */

public class CaConnector
{
	private static final String CLASS_NAME = CaConnector.class.getName();
	
	private String m_host 			= null;	// Host of the Cassandra server
	private String m_port 			= null;
	private TSocket m_socket 		= null;	// Socket the connector will use
	private Cassandra.Client m_client 		= null;
	private String m_databaseName 	= null; 	// Used for keyspace
	private boolean m_isKeyspaceSet = false;
	
	private CaConnector()
	{
		// Not allowed
	}
	
	protected CaConnector( String host, String port, String databaseName )
	{
		m_host 			= host;
		m_port 			= port;
		m_databaseName 	= databaseName;
	}
	
	/**
	 * For Cassandra, a DatabaseName is a <keyspace-name>
	 */
	protected String getDatabaseName()
	{
		return m_databaseName;
	}

	protected boolean isKeyspaceSet()
	{
		return m_isKeyspaceSet;
	}
	
	protected void isKeyspaceSet( boolean isKeyspaceSet )
	{
		m_isKeyspaceSet = isKeyspaceSet;
	}
	
	/**
	 * Connect to Cassandra and get the client
	 */
	protected Cassandra.Client connect() throws TTransportException, TException, InvalidRequestException
	{
		// The client is built once and then reused. Later calls return it without opening the
		// socket again.
		if ( m_client != null )
			return m_client;

		// A port that is not numeric throws NumberFormatException here.
		m_socket = new TSocket( m_host, Integer.parseInt( m_port ) );
		TTransport transport = new TFramedTransport(  m_socket );
		
		TProtocol protocol = new TBinaryProtocol( transport, true, true );
		
		m_socket.open();
		
		m_client = new Cassandra.Client( protocol );
		
		return m_client;
	}
	
	/**
	 * This closes the socket created by this class
	 */
	public void close()
	{
		// Valid only after connect, because m_socket is null before that.
		m_socket.close();
	}
	
	/**
	 * Try to force data into Cassandra
	 */
	
	public void flush()
	{
		try
		{
			// Errors here are ignored, so callers cannot tell whether the data was flushed.
			m_socket.flush();
		}
		catch( Exception ex )
		{
			
		}
	}
}
