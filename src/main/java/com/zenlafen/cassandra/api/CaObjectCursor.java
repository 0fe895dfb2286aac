/*
 * Collects objects and then iterates over them once; hasNext must be called before next.
 */
package com.zenlafen.cassandra.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CaObjectCursor {

	private List<CaBasicObject> m_objectList = new ArrayList<CaBasicObject>();
	private Iterator m_iterator = null;

	public void add(CaBasicObject object) {

		m_objectList.add(object);
	}

	public boolean hasNext() {

		if (m_objectList == null || m_objectList.size() <= 0) {

			return false;
		}

		// Created only when the list is non-empty, so a hasNext call on an empty cursor leaves
		// later adds visible.
		if (m_iterator == null) {

			m_iterator = m_objectList.iterator();
		}

		return m_iterator.hasNext();
	}

	/**
	 * Throws NullPointerException if hasNext has not yet created the iterator, and
	 * NoSuchElementException once the list is used up.
	 */
	public CaBasicObject next() {

		return (CaBasicObject) m_iterator.next();
	}
}
