package com.ibm.mdm.cache.interfaces;

import com.ibm.mdm.cache.common.CacheException;

import java.util.Iterator;
import java.util.Map;

/**
 * A cache of objects by key. The transaction id of each operation names the caller's unit of
 * work.
 */
public interface Cache {

	String getCacheName();

	boolean isActive();

	Object getObject(Object key, String transactionID) throws CacheException;

	void putObject(Object key, Object value, String transactionID) throws CacheException;

	void putAllObjects(Map map, String transactionID) throws CacheException;

	void removeObject(Object key, String transactionID) throws CacheException;

	/**
	 * Drops the key's value so that the next read asks the cache's loader for it again.
	 */
	void invalidateObject(Object key, String transactionID) throws CacheException;

	/**
	 * Empties the cache; a cache with a loader fills itself again on its next use.
	 */
	void clearCache() throws CacheException;

	Iterator keySetIterator();

	int size();
}
