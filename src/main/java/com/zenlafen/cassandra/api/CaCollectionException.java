package com.zenlafen.cassandra.api;

/**
 *	This class does not represent the exact Cassandra Error.
 *	All the Cassandra errors pertaining to Collections will 
 *	be translated to this one class.
 */

public class CaCollectionException extends Exception
{
	public CaCollectionException()
	{
		super();
	}
	
	public CaCollectionException( String msg )
	{
		super( msg );
	}
	
	/**
	 * The Cassandra error is kept as the cause, so its type and stack trace survive the
	 * translation.
	 */
	public CaCollectionException( String msg, Throwable cause )
	{
		super( msg, cause );
	}

	public CaCollectionException( Throwable cause )
	{
		super( cause );
	}
}
