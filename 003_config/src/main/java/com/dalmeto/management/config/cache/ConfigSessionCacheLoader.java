package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.InstanceImpl;
import com.dalmeto.management.config.repository.database.RepositoryImpl;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;

import java.util.HashMap;
import java.util.List;

/**
 * This class is used to get the configuration data of the current deployment.
 * <p>
 * When pre-loading the cache into memory it loads the config items of the
 * current deployment, instance and repository, provided an application is
 * deployed.
 * 
 * When refreshing the data, it asks the caching loader helper to refresh the
 * entry for the given key.
 * </p>
 */

public class ConfigSessionCacheLoader
    extends CacheLoaderImpl {
    public final static String copyright = "Licensed Materials -- Property of Example Vendor\n" + 
    "(c) Copyright Example Vendor 2007, 2011\n" + 
    "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/** Logger for the class */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigSessionCacheLoader.class);

    /**
     * Prepare for PreLoad and update in memory cache
     * 
     * @param oMap cache data structure to be updated
     * @throws Exception
     */
    private void prepareForPreLoad(HashMap oMap) throws Exception {
        CachingLoaderHelper cachHelper = CachingLoaderHelperImpl.getCachingLoader();
        // If no application deployed for this repositry.
        if (cachHelper.getApplicationName() == null) {
            // With no application name there is nothing to load, so the map is left empty and
            // loadData returns it empty instead of failing.
            return;
        }
        DeploymentImpl deployment = (DeploymentImpl) cachHelper.getDeployment();
        InstanceImpl instance = (InstanceImpl) cachHelper.getInstance();
        RepositoryImpl repository = (RepositoryImpl) CachingLoaderHelperImpl.getCachingLoader().getRepository();
        // The helper fills oMap in place. The caller gets back the same map object it passed in.
        cachHelper.loadConfigItemsMap(oMap, deployment, instance, repository);

    }

    /**
     * Prepare for the refresh of the data for a particular key
     * 
     * @param key key to be refreshed
     * @return list of updated objects
     * @throws Exception
     */
    private List prepareForRefresh(Object key) throws Exception {
        CachingLoaderHelper cachHelper = CachingLoaderHelperImpl.getCachingLoader();
        List listOfReturnedObjects;
        listOfReturnedObjects = cachHelper.refreshCache(key);
        return listOfReturnedObjects;
    }

    /**
     * This runs on refresh for one key and returns the helper's list for that key. getData
     * declares no checked exceptions, so any failure is logged and rethrown wrapped in a
     * RuntimeException.
     */
    public Object getData(Object key) {
        try {
            return prepareForRefresh(key);
        } catch (Exception e) {

            logger.error(e);
            if (logger.isFinerEnabled()) {
                logger.finer("RETURN " + ConfigSessionCacheLoader.class.getName() + " loader");
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * A new map is built on each call. If the preload fails, the map is not returned and the cause
     * is rethrown unchecked.
     */
    public HashMap loadData() {
        HashMap oMap = new HashMap();
        try {
            prepareForPreLoad(oMap);
            return oMap;
        } catch (Exception e) {
            logger.error(e);
            if (logger.isFinerEnabled()) {
                logger.finer("RETURN " + ConfigSessionCacheLoader.class.getName() + " loader");
            }
            throw new RuntimeException(e);
        }
    }

}
