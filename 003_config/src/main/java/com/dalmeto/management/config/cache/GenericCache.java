package com.dalmeto.management.config.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This interface defines the get and put operations on a cache.
 * This serves as an interface for generic or dynamic caching technologies.
 * 
 * Any Class which needs the cache service can make use of this interface and not 
 * worry about the cache implementation technology.
 */

public interface GenericCache {
	final String copyright = "Licensed Materials -- Property of Example Vendor\n" + 
	"(c) Copyright Example Vendor 2007, 2011\n" + 
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

/**
 * Returns the cached value for the key.
 */
public Object get(Object key);
	
	/**
	 * Check is caching service is running
	 * 
	 * @return Is Activated
	 */
	public boolean isActivated();
	
	public void putAll(Map map);
	
	/**
	 * Per the implementation's notes, invalidating a key makes the next get have the loader reload
	 * it. Removing a key does not involve the loader.
	 */
	public void invalidate(Object key);
	
	public void remove(Object key);
	
	/**
	 * In GenericCacheImpl this returns -1 when there is no underlying cache, and 0 when the cache
	 * exists but is empty.
	 */
	public int size();
	
	public Iterator keySetIterator();	
	
	/**
	 * 
	 * @return Collection
	 */
	public Collection values();
	
	/**
	 * @return Set
	 */
	public Set keySet();
	
	public void put(Object key, Object value);
	
	public void clear();
	
	/**
	 * Replaces the value held for the key.
	 */
	public void update(Object key, Object value);
	
	public boolean isEmpty();

	/**
	 * Whether get finds a value for the key.
	 */
	public boolean containsKey(Object key);
}
