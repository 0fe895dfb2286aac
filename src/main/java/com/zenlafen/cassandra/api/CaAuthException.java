package com.zenlafen.cassandra.api;

/**
 *	This class does not represent the exact Cassandra Error.
 *	All the Cassandra errors pertaining to Authentication will 
 *	be translated to this one class.
 */
public class CaAuthException extends Exception
{
	public CaAuthException()
	{
		super();
	}
	
	public CaAuthException(String msg)
	{
		super(msg);
	}
	
	/**
	 * The Cassandra error is kept as the cause, so its type and stack trace survive the
	 * translation.
	 */
	public CaAuthException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
	public CaAuthException(Throwable cause)
	{
		super(cause);
	}
}
