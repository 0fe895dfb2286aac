/*
 * Holds the database name, user name and password for one data source as plain mutable fields.
 */
package com.zenlafen.cassandra.api;

/**
 *	A data source holds the database name and the credentials used to reach it
 */

public class CaDataSource
{
	/**
	 * CaCollection reads only this field, to choose which connectors to borrow; nothing in
	 * CaCollection reads the user name or password.
	 */
	private String m_databaseName 	= null;
	private String m_userName 		= null;
	private String m_password 		= null;

	// Not allowed
	private CaDataSource()
	{
	}
	
	public CaDataSource( String databaseName, String userName, String password )
	{
		m_databaseName 	= databaseName;
		m_userName 		= userName;
		m_password 		= password;
	}
	
	public String getDatabaseName()
	{
		return m_databaseName;
	}
	
	public String getUserName()
	{
		return m_userName;
	}
	
	public String getPassword()
	{
		return m_password;
	}
	
	public void setDatabaseName( String param )
	{
		m_databaseName = param;
	}
	
	public void setUserName( String param )
	{
		m_userName = param;
	}
	
	public void setPassword( String param )
	{
		m_password = param;
	}
}
