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
 * This class is used to get the configuration data of a given deployment.
 * <p>
 * When pre-loading the cache into memory it loads the config items of the
 * deployment, instance and repository passed in.
 * 
 * When refreshing the data, it asks the caching loader helper to refresh the
 * entry for the given key.
 * </p>
 */

public class ConfigSessionDynamicCacheLoader
    extends CacheLoaderImpl {
    public final static String copyright = "Licensed Materials -- Property of Example Vendor\n(c) Copyright Example Vendor 2007, 2011\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    /** Logger for the class */
    private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigSessionDynamicCacheLoader.class);

    /**
     * Deployment, instance and repository are fixed when the loader is built and reused for every
     * preload.
     */
    private DeploymentImpl deployment;

    private InstanceImpl instance;

    private RepositoryImpl repository;

    /**
     * 
     * @param repository
     *            the repository for which the loader is built
     * @param deployment
     *            the deployment for which the loader gets data
     * @param instance
     *            the instance for which the loader gets the data
     */
    public ConfigSessionDynamicCacheLoader(RepositoryImpl repository, DeploymentImpl deployment, InstanceImpl instance) {
        super();
        // The references are stored as passed in, with no null check.
        this.deployment = deployment;
        this.instance = instance;
        this.repository = repository;
    }

    /**
     * Prepare for PreLoad and update in memory cache
     * 
     * @param oMap
     *            cache data structure to be updated
     * @throws Exception
     */
    private void prepareForPreLoad(HashMap oMap) throws Exception {
        CachingLoaderHelper cachHelper = CachingLoaderHelperImpl.getCachingLoader();
        // Unlike ConfigSessionCacheLoader, this does not check whether an application is deployed.
        // It always loads for the stored deployment, instance and repository.
        cachHelper.loadConfigItemsMap(oMap, deployment, instance, repository);
    }

    /**
     * Prepare for the refresh of the data for a particular key
     * 
     * @param key
     *            key to be refreshed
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
     * A refresh goes only by key. The stored deployment, instance and repository are not used
     * here. Any failure is logged and rethrown wrapped in a RuntimeException.
     */
    public Object getData(Object key) {
        try {
            return prepareForRefresh(key);
        } catch (Exception e) {

            logger.error(e);
            if (logger.isFinerEnabled()) {
                logger.finer("RETURN " + ConfigSessionDynamicCacheLoader.class.getName() + " loader");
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
                logger.finer("RETURN " + ConfigSessionDynamicCacheLoader.class.getName() + " loader");
            }
            throw new RuntimeException(e);
        }
    }

}
