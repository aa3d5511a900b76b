package com.ibm.mdm.cache.impl;

import java.util.HashMap;

/**
 * Fills a cache: loadData() gives its whole content, on first use and after each clear, and
 * getData(key) gives the value of a key that is missing or was invalidated.
 */
public abstract class CacheLoaderImpl {

	/**
	 * @return the value for the key, or null where there is none
	 */
	public abstract Object getData(Object key);

	public abstract HashMap loadData();
}
