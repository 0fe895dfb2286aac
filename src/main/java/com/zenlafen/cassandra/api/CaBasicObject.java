/*
 * Holds one stored record as plain fields: an id, the value as a string made by the inherited
 * toString, the class name needed to rebuild that value, and optionally the absolute file path of
 * a blob. toObject rebuilds the value through Class.forName, and blobStream opens the file at the
 * stored path.
 */
package com.zenlafen.cassandra.api;

import com.zenlafen.core.common.service.LOGGER;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

/**
 *	The CaBasicObject is a flat object which has the objects class name and 
 *	string version of the object. It can also refer to a blob by its file path.
 */

public class CaBasicObject extends CaObject
{
	/**
	 * Set from the millisecond clock when the instance is built, so two objects built in the same
	 * millisecond share a value; setInternalId can replace it.
	 */
	private Long 	m_internalId = System.currentTimeMillis();
	private String	m_className	= null;
	private String	m_object 	= null;
	private CaId	m_id 		= null;
	private String  m_uri		= null;	// For stored blobs

	public CaBasicObject()
	{
		
	}
	
	public CaBasicObject( CaId id, Object object, Class<?> classInstance )
	{
		m_id 		= id;
		m_object 	= toString( object );
		m_className = classInstance.getName();
	}
	
	public CaBasicObject( CaId id, Object object, Class<?> classInstance, URI blob )
	{
		m_id 		= id;
		m_object 	= toString( object );
		m_className = classInstance.getName();
		// new File(URI) accepts only an absolute file: URI and throws IllegalArgumentException for
		// anything else; only the absolute path is kept, and the file itself is not read here.
		m_uri		= (new File( blob ) ).getAbsolutePath();
	}

	/**
	 * Blob-only form: the class name and value stay null, so toObject on such an instance logs an
	 * exception and returns null.
	 */
	public CaBasicObject( CaId id, URI blob )
	{
		m_id 	= id;
		m_uri	= (new File( blob )).getAbsolutePath();
	}

	public Long		 getInternalId()
	{
		return m_internalId;
	}
	
	public String	getClassName()
	{
		return m_className;
	}
	
	public String	getObject()
	{
		return m_object;
	}
	
	public CaId	getId()
	{
		return m_id;
	}
	
	public String	getUri()
	{
		return m_uri;
	}
	
	public void 	setInternalId( Long internalId )
	{
		m_internalId = internalId;
	}

	public void 	setClassName( String className )
	{
		m_className = className;
	}
		
	public void 	setObject( String object )
	{
		m_object = object;
	}
	
	public void 	setId( CaId id )
	{
		m_id = id;
	}
	
	public void		setUri( String uri )
	{
		m_uri = uri;
	}
	
	/**
	 * Returns null instead of throwing when the class cannot be loaded or the inherited conversion
	 * fails; the exception is only logged.
	 */
	public Object	toObject()
	{
		Object o = null;
		
		try
		{
			o = toObject( Class.forName( m_className ), m_object );
		}
		catch ( Exception e )
		{
			LOGGER.logStackTrace( e );
		}
		
		return o;
	}

	/**
	 * The caller owns the returned stream and must close it; null means no path was set or the
	 * file could not be opened, and the second case is logged.
	 */
	public InputStream blobStream()
	{
		FileInputStream fis = null;
		
		try
		{
			if ( m_uri == null )
				return null;
			
			fis = new FileInputStream( m_uri );
		}
		catch( Exception e )
		{
			LOGGER.logStackTrace( e );
		}
		
		return fis;
	}	
}
