package com.dalmeto.management.config.cache;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.InstanceImpl;
import com.ibm.mdm.cache.impl.CacheLoaderImpl;

import java.util.HashMap;

/**
 * 
 * <p>
 * When pre-Loading the cache into memory it loads following Data.
 * <ul>
 * <li>Application Name and Version for the current application
 * <li>The name of the config session loader, keyed by deployment and instance id
 * <li>Repository: The Repository for the current deployment
 * </ul>
 * </p>
 * 
 */

public class TopologySessionCacheLoader extends CacheLoaderImpl {
	public final static String copyright = "Licensed Materials -- Property of Example Vendor\n"
			+ "(c) Copyright Example Vendor 2007, 2011\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	/** Logger for the class */
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(TopologySessionCacheLoader.class);

	/**
	 * Method to get the Data to be loaded into the Cache
	 * 
	 * @param key
	 * @return always null
	 */
	public Object getData(Object key) {
		// Nothing is loaded on demand. Entries come only from loadData.
		return null;

	}

	/**
	 * Prepare for PreLoad and update in memory cache
	 * 
	 * @return HashMap after the cache is updated.
	 */
	public HashMap loadData() {
		HashMap oMap = null;
		try {
			oMap = new HashMap();

			// Get the caching loader helper
			CachingLoaderHelper cachingLoaderHelper = CachingLoaderHelperImpl
					.getCachingLoader();
			// If no application deployed for this repositry.
			if (cachingLoaderHelper.getApplicationName() == null) {
				// If no application is deployed, the map returned is empty.
				return oMap;
			}
			
			// Populate the in memory cache
			oMap.put("ApplicationName", cachingLoaderHelper.getApplicationName());
			oMap.put("ApplicationVersion", cachingLoaderHelper
					.getApplicationVersion());			
			
			// Load the Individual Config Session Data
			Long deploymentID = ((DeploymentImpl) cachingLoaderHelper
					.getDeployment()).getId();
			InstanceImpl instance = (InstanceImpl) cachingLoaderHelper
					.getInstance();
			// Deployment id 12 with instance id 34 gives key "1234". With no instance the key is
			// just "12".
			String configsessionKey = deploymentID.toString()
					+ (instance != null ? instance.getId().toString() : "");
			// The value stored is the loader's simple class name, not a loader instance.
			oMap
					.put(configsessionKey,
							ConfigSessionCacheLoader.class
									.getSimpleName());
			oMap.put("Repository", cachingLoaderHelper.getRepository());
		} catch (Exception e) {
			logger.error(e);
			if (logger.isFinerEnabled()) {
				logger.finer("RETURN " + TopologySessionCacheLoader.class.getName() + " loader");
			}
			// A failure is logged and rethrown unchecked, so no partly filled map is returned.
			throw new RuntimeException(e);
		}
		return oMap;
	}

}
