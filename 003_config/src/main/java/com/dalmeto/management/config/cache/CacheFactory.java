/*
 * Hands out cache objects: getInstance returns one shared factory, and each getCache or
 * getSessionCache call builds a new GenericCacheImpl from a component name plus a cache name or
 * transaction id, optionally with a loader. Any CacheException from construction is logged and
 * turned into a null result, so callers must check for null. The factory keeps no state beyond the
 * shared instance and a logger.
 */
package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.ibm.mdm.cache.common.CacheException;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;

public class CacheFactory {
    public static final String copyright = "Licensed Materials -- Property of Example Corp\n" + "(c) Copyright Example Corp. 2007, 2011\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Shared instance, created lazily by getInstance.
     */
    private static CacheFactory cacheController = null;
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(CacheFactory.class);

    private CacheFactory() {
    };

    /**
     * Checks for null outside and again inside the class lock, so threads racing here create at
     * most one factory.
     */
    public static CacheFactory getInstance() {
        if (cacheController == null) {
            synchronized (CacheFactory.class) {
                if (cacheController == null) {
                    cacheController = new CacheFactory();
                }
            }
        }

        return cacheController;
    }

    /**
     * Returns null rather than throwing when the cache cannot be built; the error is always
     * logged, the info message only when info logging is on.
     */
    public GenericCache getCache(String componetName, String cacheName) {
        try {
            GenericCache cache = new GenericCacheImpl(componetName, cacheName);
            return cache;
        } catch (CacheException e) {
            logger.error(e);
            if (logger.isInfoEnabled())
                logger.info("Couldn't get the cache from CacheManager :" + cacheName + "\n" + e);
        }
        return null;
    }

    /**
     * Same as the two-argument form but also passes a transaction id to the cache.
     */
    public GenericCache getCache(String componetName, String cacheName, String tnxID) {
        try {
            GenericCache cache = new GenericCacheImpl(componetName, cacheName, tnxID);
            return cache;
        } catch (CacheException e) {
            logger.error(e);
            if (logger.isInfoEnabled())
                logger.info("Couldn't get the cache from CacheManager :" + cacheName + "\n" + e);
        }
        return null;
    }

    public GenericCache getSessionCache(String componetName, String tnxID, Object loaderObj) {
        try {
            CacheLoaderImpl loader = null;
            GenericCache cache = null;
            // Both branches build the cache the same way; when loaderObj is null the loader stays
            // null. A loaderObj that is not a CacheLoaderImpl throws ClassCastException, which
            // escapes because the catch takes only CacheException.
            if (loaderObj == null) {
                cache = new GenericCacheImpl(componetName, tnxID, loader);
            } else {
                loader = (CacheLoaderImpl) loaderObj;
                cache = new GenericCacheImpl(componetName, tnxID, loader);
            }
            return cache;
        } catch (CacheException e) {
            logger.error(e);
            if (logger.isInfoEnabled())
                logger.info("Couldn't get the Session cache from CacheManager \n" + e);
        }
        return null;
    }

    /**
     * alwaysNew goes straight to the cache constructor; the factory adds no reuse logic of its
     * own.
     */
    public GenericCache getSessionCache(String componetName, String tnxID, Object loaderObj, boolean alwaysNew) {
        try {
            CacheLoaderImpl loader = null;
            GenericCache cache = null;
            if (loaderObj == null) {
                cache = new GenericCacheImpl(componetName, tnxID, loader, alwaysNew);
            } else {
                loader = (CacheLoaderImpl) loaderObj;
                cache = new GenericCacheImpl(componetName, tnxID, loader, alwaysNew);
            }
            return cache;
        } catch (CacheException e) {
            logger.error(e);
            if (logger.isInfoEnabled())
                logger.info("Couldn't get the Session cache from CacheManager :" + componetName + "\n" + e);
        }
        return null;
    }

}
