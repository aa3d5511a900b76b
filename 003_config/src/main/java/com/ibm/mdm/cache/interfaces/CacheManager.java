package com.ibm.mdm.cache.interfaces;

import com.ibm.mdm.cache.common.CacheException;

/**
 * The caches of one component: its named caches and the session caches created for it.
 */
public interface CacheManager {

	/**
	 * @return the component's named cache; an unknown name throws CacheException
	 */
	Cache getCache(String name) throws CacheException;

	/**
	 * @return the session cache created under the id; where there is none, CacheException
	 */
	Cache getSessionCache(String id) throws CacheException;

	CacheProvider getCacheProvider();
}
