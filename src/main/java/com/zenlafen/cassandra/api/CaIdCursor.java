/*
 * Collects ids and then iterates over them once; hasNext must be called before next.
 */
package com.zenlafen.cassandra.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CaIdCursor {

	private List<CaId> m_idList = new ArrayList<CaId>();
	private Iterator m_iterator = null;

	public void add(CaId id) {

		m_idList.add(id);
	}

	public boolean hasNext() {

		if (m_idList == null || m_idList.size() <= 0) {

			return false;
		}

		// The iterator is created on the first hasNext over a non-empty list. Adding ids after
		// that makes the ArrayList iterator throw ConcurrentModificationException on the next call
		// to next.
		if (m_iterator == null) {

			m_iterator = m_idList.iterator();
		}

		return m_iterator.hasNext();
	}

	/**
	 * Throws NullPointerException if hasNext has not yet created the iterator.
	 */
	public CaId next() {

		return (CaId) m_iterator.next();
	}
}
