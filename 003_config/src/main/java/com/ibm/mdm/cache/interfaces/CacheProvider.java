package com.ibm.mdm.cache.interfaces;

import com.ibm.mdm.cache.common.CacheException;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;

/**
 * Creates session caches.
 */
public interface CacheProvider {

	/**
	 * Creates a new session cache under the id, replacing any earlier one.
	 * @param loader the loader that fills the cache, or null for a cache filled by its callers
	 */
	Cache createCache(String id, CacheLoaderImpl loader) throws CacheException;
}
