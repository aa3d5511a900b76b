package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.ibm.mdm.cache.common.CacheException;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;
import com.ibm.mdm.cache.impl.CacheManagerProvider;
import com.ibm.mdm.cache.impl.ComponentContext;
import com.ibm.mdm.cache.interfaces.Cache;
import com.ibm.mdm.cache.interfaces.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is an Implementation of the {@link GenericCache} interface. It proxies
 * a cache obtained from the cache manager to work as a session or object
 * based cache. This class uses the caching API and calls the underlying
 * interfaces to put and get data in the actual cache.
 * Invalidating the cache makes the get operation to force the CacheLoader to
 * reload the cache.
 */
public class GenericCacheImpl implements GenericCache {
	public final static String copyright = "Licensed Materials -- Property of Example Vendor\n"
			+ "(c) Copyright Example Vendor 2007, 2011\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	/**
	 * Used for every get and put. Constructors that do not set a transaction id keep this default.
	 */
	private String transactionID = "-1983";

	private Cache objectCache;
	private CacheManager cacheManager = null;

	/** Logger which is used for logging */
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(GenericCacheImpl.class);

	/**
	 * Constructor for the generic cache.
	 * 
	 * @param componetName
	 *            the name of the component using the cache
	 * @throws CacheException
	 */
	private GenericCacheImpl(String componetName) throws CacheException {
		// Only the cache manager is resolved here. objectCache stays null until a public
		// constructor assigns it.
		ComponentContext context = new ComponentContext(componetName);
		cacheManager = (new CacheManagerProvider()).getCacheManager(context);
	}

	/**
	 * This constructor keeps the default transaction id.
	 */
	public GenericCacheImpl(String componetName, String cacheName)
			throws CacheException {
		this(componetName);
		try {
			objectCache = cacheManager.getCache(cacheName);
		} catch (CacheException e) {
			logger.error(e);
			throw e;
		}

	}

	/**
	 * Constructor which should be used by the user to get a cache instance
	 * 
	 * @param componetName
	 *            The name of the component using the cache
	 * @param cacheName
	 *            The name of the cache
	 * @param tnxID
	 *            The Tnx ID to be used in get and put operations
	 * @throws CacheException
	 */
	public GenericCacheImpl(String componetName, String cacheName, String tnxID)
			throws CacheException {
		this(componetName);
		try {
			objectCache = cacheManager.getCache(cacheName);
			// Assigned only after the cache lookup succeeds.
			transactionID = tnxID;
		} catch (CacheException e) {
			logger.error(e);
			throw e;
		}

	}

	/**
	 * Constructor which creates a session cache with a specific id. If there
	 * exists a session cache with that id it provides that, otherwise it
	 * creates a new one
	 * 
	 * @param componetName
	 *            component name
	 * @param tnxID
	 *            the id of the session cache
	 * @param loader
	 *            the loader to be used in case the cache is not created
	 * @throws CacheException
	 */
	public GenericCacheImpl(String componetName, String tnxID,
			CacheLoaderImpl loader) throws CacheException {
		this(componetName);
		transactionID = tnxID;
		try {
			// Any exception here, not only CacheException, is taken to mean no session cache
			// exists yet, and a new one is created with the loader. The first error is still
			// logged even when creation then succeeds.
			objectCache = cacheManager.getSessionCache(tnxID);
		} catch (Exception e) {
			logger.error(e);
			try {
				objectCache = cacheManager.getCacheProvider().createCache(tnxID,
						loader);
			} catch (CacheException ce) {
				logger.error(ce);
				throw ce;
			}
		}

	}

	/**
	 * alwaysNew is not read. This constructor always creates a new cache.
	 */
	public GenericCacheImpl(String componetName, String tnxID,
			CacheLoaderImpl loader, boolean alwaysNew) throws CacheException {
		this(componetName);
		try {
			objectCache = cacheManager.getCacheProvider().createCache(tnxID,
					loader);
			transactionID = tnxID;
		} catch (CacheException e) {
			logger.error(e);
			throw e;
		}

	}

	/**
	 * Clear the the cache.
	 */
	public synchronized void clear() {
		if (objectCache != null) {
			try {
				objectCache.clearCache();
			} catch (CacheException e) {
				logger.error(e);
				if (logger.isInfoEnabled()) {
					logger.info("Couldn't Clear Cache "
							+ objectCache.getCacheName() + "\n" + e);
				}
			}
		}
	}

	/**
	 * Gets the value from the cache for a specific key.
	 * 
	 * @param key
	 *            The key to be retrived.
	 * @return Object in the cache for the particular key. Null is no object to
	 *         corresponding to the specified key or an exception to get the
	 *         object.
	 */
	public synchronized Object get(Object key) {
		// A missing cache, a missing key and a lookup error all return null, so callers cannot
		// tell them apart.
		if (objectCache == null) {
			return null;
		} else {
			try {
				return objectCache.getObject(key, transactionID);
			} catch (CacheException e) {
				logger.error(e);
				if (logger.isInfoEnabled()) {
					logger.info("Couldn't get value from Cache "
							+ objectCache.getCacheName() + "\n" + e);
				}
				return null;
			}
		}

	}

	/**
	 * Invalidates the object from the cache with the key passed in.
	 * 
	 * @param key
	 *            The key for which the object to be invalidated in the cache.
	 */
	public synchronized void invalidate(Object key) {
		try {
			objectCache.invalidateObject(key, transactionID);
		} catch (CacheException e) {
			logger.error(e);
			if (logger.isInfoEnabled()) {
				logger.info("Couldn't invalidate Cache "
						+ objectCache.getCacheName() + "\n" + e);
			}
		}

	}

	/**
	 * Returns if the cache has been activated.
	 * 
	 * @return boolean the state of the isActive attribute on cache instance.
	 */
	public synchronized boolean isActivated() {
		if (objectCache != null) {
			return objectCache.isActive();
		} else {
			return false;
		}
	}

	/**
	 * Gets the set of keys that form the cache
	 * 
	 * @return the set of keys of objects in the cache
	 */
	public synchronized Set keySet() {
		// The TreeSet sorts keys by natural order, so all keys must be mutually Comparable.
		// Otherwise add throws ClassCastException.
		Set set = new TreeSet();
		if (objectCache != null) {
			Iterator iter = objectCache.keySetIterator();
			while (iter.hasNext()) {
				set.add(iter.next());
			}
		}
		return set;
	}

	/**
	 * Saves the an object in the cache with the key value as a lookup value.
	 * 
	 * @param key
	 *            The key of the object to be saved in the cache.
	 * @param value
	 *            The object to be saved in the cache
	 */
	public synchronized void put(Object key, Object value) {
		if (objectCache != null) {
			// A null value is silently ignored. put(key, null) neither stores nor removes
			// anything.
			if (value != null) {
				try {
					objectCache.putObject(key, value, transactionID);
				} catch (CacheException e) {
					logger.error(e);
					if (logger.isInfoEnabled()) {
						logger.info("Couldn't put value into Cache "
								+ objectCache.getCacheName() + "\n" + e);
					}
				}
			}
		}

	}

	/**
	 * Saves all the objects of the map passed in to the cache
	 * 
	 * @param map
	 *            the map of objects to be saved in the cache
	 */
	public synchronized void putAll(Map map) {
		if (objectCache != null) {
			try {
				objectCache.putAllObjects(map, transactionID);
			} catch (CacheException e) {
				logger.error(e);
				if (logger.isInfoEnabled()) {
					logger.info("Couldn't put value into Cache "
							+ objectCache.getCacheName() + "\n" + e);
				}
			}
		}
	}

	/**
	 * Removes the Object from the cache for the key specified.
	 * 
	 * @param key
	 *            of the object to be removed from the cache.
	 */
	public synchronized void remove(Object key) {
		if (objectCache != null) {
			try {
				objectCache.removeObject(key, transactionID);
			} catch (CacheException e) {
				logger.error(e);
				if (logger.isInfoEnabled()) {
					logger.info("Couldn't remove value from Cache "
							+ objectCache.getCacheName() + "\n" + e);
				}
			}
		}
	}

	/**
	 * Returns the number of elements in the current cache.
	 * 
	 * @return the number of elements in the current cache
	 */
	public synchronized int size() {

		if (objectCache != null) {
			return objectCache.size();
		} else {
			// -1 means there is no cache, which is distinct from 0 for an empty cache. isEmpty
			// treats both as empty.
			return -1;
		}
	}

	/**
	 * Gets the values that form the cache
	 * 
	 * @return the collection of values in the cache
	 */
	public synchronized Collection values() {
		List collection = new ArrayList();
		if (objectCache != null) {
			Iterator iter = objectCache.keySetIterator();
			try {
				// The first CacheException stops the loop, and the values gathered so far are
				// returned.
				while (iter.hasNext()) {	
					collection.add(objectCache.getObject(iter.next(),
							transactionID));
				}
			} catch (CacheException e) {
				logger.error(e);
				if (logger.isInfoEnabled()) {
					logger.info("Couldn't get value from Cache "
							+ objectCache.getCacheName() + "\n" + e);
				}
			}

		}
		return collection;
	}

	/**
	 * Gets an iterator over the keys of the cache, or an empty iterator if
	 * there is no cache.
	 * 
	 * @return the key iterator
	 */
	public synchronized Iterator keySetIterator() {
		if (objectCache != null) {
			// The underlying iterator is returned as is, so iteration happens outside this
			// object's lock.
			return objectCache.keySetIterator();
		}else{
			ArrayList al=new ArrayList(0);
			return al.iterator();
		}
	}

	/**
	 * Updates the object in the cache for a specific key.
	 * 
	 * @param key
	 *            the key which identifies the object within the cache
	 * @param value
	 *            the value of the object which has to be updated
	 */
	public synchronized void update(Object key, Object value) {
		if (objectCache != null) {
			// Removing and then putting means a null value leaves the key absent. The lock is
			// reentrant, so the nested synchronized calls do not block.
			remove(key);
			put(key, value);
		}
	}

	/**
	 * Tests if the cache is empty.
	 * 
	 * @return boolean based on whether the size of the cache is zero.
	 */
	public synchronized boolean isEmpty() {
		if ((objectCache != null) && (objectCache.size() > 0)) {
			return false;
		} else if ((objectCache != null) && (objectCache.size() == 0)) {
			return true;
		}
		// Returns true when there is no cache.
		return true;
	}

	/**
	 * Tests if the cache holds a value for the key, as get would find it.
	 */
	public synchronized boolean containsKey(Object key) {
		return get(key) != null;
	}
}
