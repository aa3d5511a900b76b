package com.ibm.mdm.cache.impl;

import com.ibm.mdm.cache.common.CacheException;
import com.ibm.mdm.cache.interfaces.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An in-memory cache. With a loader it fills itself from loadData() on first use and again after
 * clearCache(), and asks getData(key) for a key it does not hold, keeping a non-null answer.
 * What callers put into it stands before what the loader gives.
 */
class CacheImpl implements Cache {

	private final String name;
	private final CacheLoaderImpl loader;
	private final Map<Object, Object> entries = new HashMap<Object, Object>();
	private boolean loaded;

	CacheImpl(String name, CacheLoaderImpl loader) {
		this.name = name;
		this.loader = loader;
	}

	public String getCacheName() {
		return name;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Fills the cache from the loader once; entries that callers put before stay as they are. A
	 * failed load is not tried again until the cache is cleared.
	 */
	private void load() throws CacheException {
		if (loaded) {
			return;
		}
		loaded = true;
		if (loader == null) {
			return;
		}
		Map<?, ?> data;
		try {
			data = loader.loadData();
		} catch (RuntimeException e) {
			throw new CacheException("Cache " + name + " could not be loaded", e);
		}
		if (data != null) {
			for (Map.Entry<?, ?> entry : data.entrySet()) {
				if (!entries.containsKey(entry.getKey())) {
					entries.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized Object getObject(Object key, String transactionID) throws CacheException {
		load();
		Object value = entries.get(key);
		if (value == null && loader != null) {
			try {
				value = loader.getData(key);
			} catch (RuntimeException e) {
				throw new CacheException("Cache " + name + " could not load " + key, e);
			}
			if (value != null) {
				entries.put(key, value);
			}
		}
		return value;
	}

	public synchronized void putObject(Object key, Object value, String transactionID) throws CacheException {
		entries.put(key, value);
		load();
	}

	public synchronized void putAllObjects(Map map, String transactionID) throws CacheException {
		entries.putAll(map);
		load();
	}

	public synchronized void removeObject(Object key, String transactionID) throws CacheException {
		load();
		entries.remove(key);
	}

	public synchronized void invalidateObject(Object key, String transactionID) throws CacheException {
		entries.remove(key);
	}

	public synchronized void clearCache() {
		entries.clear();
		loaded = false;
	}

	public synchronized Iterator keySetIterator() {
		try {
			load();
		} catch (CacheException e) {
			return new ArrayList().iterator();
		}
		return new ArrayList<Object>(entries.keySet()).iterator();
	}

	public synchronized int size() {
		try {
			load();
		} catch (CacheException e) {
			return 0;
		}
		return entries.size();
	}
}
