/*
 * Holds an identifier as a string, built from a string, Long, Integer or UUID; the numeric and
 * UUID forms go through toString, so a null argument of those types throws.
 */
package com.zenlafen.cassandra.api;

import java.util.UUID;

public class CaId {

	private String m_id = null;
	
	private CaId() {}
	
	public CaId(String id) {
		
		m_id = id;
	}
	
	public CaId(Long id) {
		
		m_id = id.toString();
	}
	
	public CaId(Integer id) {
		
		m_id = id.toString();
	}
	
	public CaId(UUID id) {
		
		m_id = id.toString();
	}
	
	public String getId() {
		
		return m_id;
	}
	
	public void setId(String id) {
		
		m_id = id;
	}
	
}
