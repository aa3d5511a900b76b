/*
 * Keeps one ComponentCacheManager per component name in a static map, so all callers asking for
 * the same component share its manager and therefore its caches. Each manager reads its
 * component's properties resource once, when created, and builds a named cache on first getCache
 * by instantiating the listed loader class. Session caches exist only after createCache, which the
 * manager offers by being its own CacheProvider. All map access is synchronized, either on the
 * static map or on the manager.
 */
package com.ibm.mdm.cache.impl;

import com.ibm.mdm.cache.common.CacheException;
import com.ibm.mdm.cache.interfaces.Cache;
import com.ibm.mdm.cache.interfaces.CacheManager;
import com.ibm.mdm.cache.interfaces.CacheProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out one cache manager per component, shared by all callers. A component's named caches and
 * the loader class of each are listed in the resource com/ibm/mdm/cache/COMPONENT.properties, as
 * cacheName=loaderClassName.
 */
public class CacheManagerProvider {

	/**
	 * Static, so sharing spans every CacheManagerProvider instance; access is guarded by
	 * synchronizing on the map itself.
	 */
	private static final Map<String, CacheManager> managers = new HashMap<String, CacheManager>();

	public CacheManager getCacheManager(ComponentContext context) throws CacheException {
		synchronized (managers) {
			CacheManager manager = managers.get(context.getComponent());
			if (manager == null) {
				// Created inside the lock, so two threads asking for a new component still get one
				// manager; if reading the properties throws, nothing is stored and the next call
				// tries again.
				manager = new ComponentCacheManager(context.getComponent());
				managers.put(context.getComponent(), manager);
			}
			return manager;
		}
	}

	private static class ComponentCacheManager implements CacheManager, CacheProvider {

		private final String component;
		private final Properties loaderClassNames = new Properties();
		private final Map<String, Cache> namedCaches = new HashMap<String, Cache>();
		private final Map<String, Cache> sessionCaches = new HashMap<String, Cache>();

		ComponentCacheManager(String component) throws CacheException {
			this.component = component;
			// A missing resource is no error: the manager then lists no caches, and every getCache
			// call throws.
			InputStream in = CacheManagerProvider.class.getResourceAsStream("/com/ibm/mdm/cache/" + component + ".properties");
			if (in != null) {
				try {
					loaderClassNames.load(in);
					in.close();
				} catch (IOException e) {
					throw new CacheException("Cache configuration of " + component + " could not be read", e);
				}
			}
		}

		public synchronized Cache getCache(String name) throws CacheException {
			Cache cache = namedCaches.get(name);
			if (cache == null) {
				String loaderClassName = loaderClassNames.getProperty(name);
				if (loaderClassName == null) {
					throw new CacheException("Component " + component + " has no cache " + name);
				}
				try {
					// The name is trimmed because Properties keeps trailing spaces in values. The
					// class must extend CacheLoaderImpl and have a public no-argument constructor;
					// any failure is wrapped in CacheException and nothing is stored, so a later
					// call tries again.
					cache = new CacheImpl(name, (CacheLoaderImpl) Class.forName(loaderClassName.trim(), true,
							CacheManagerProvider.class.getClassLoader()).newInstance());
				} catch (Exception e) {
					throw new CacheException("Loader of cache " + name + " could not be created", e);
				}
				namedCaches.put(name, cache);
			}
			return cache;
		}

		public synchronized Cache getSessionCache(String id) throws CacheException {
			Cache cache = sessionCaches.get(id);
			if (cache == null) {
				throw new CacheException("Component " + component + " has no session cache " + id);
			}
			return cache;
		}

		public CacheProvider getCacheProvider() {
			return this;
		}

		public synchronized Cache createCache(String id, CacheLoaderImpl loader) {
			Cache cache = new CacheImpl(id, loader);
			// A second createCache under the same id replaces the earlier cache, so holders of the
			// old one stop sharing with getSessionCache.
			sessionCaches.put(id, cache);
			return cache;
		}
	}
}
