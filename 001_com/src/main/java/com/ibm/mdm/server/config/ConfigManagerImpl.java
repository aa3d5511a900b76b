/*
 * Works out which installed OSGi bundle is a known application and sets up configuration for it.
 * init first scans the bundles through initApplication and writes the matching name and version
 * into the topology session cache. Only after that does it load the configuration. If no bundle
 * matches, nothing is written and loading still goes ahead.
 */
package com.ibm.mdm.server.config;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.cache.CacheFactory;
import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.client.Configuration;
import com.ibm.mdm.server.config.api.ConfigManager;

import java.util.Set;

import org.osgi.framework.Bundle;

public class ConfigManagerImpl implements ConfigManager {

	public static final String copyright = 
		"Licensed Materials -- Property of Acme Holdings\n" +
		"(c) Copyright Acme Holdings 2013, 2014\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure " +
		"restricted by GSA ADP Schedule Contract with Acme Holdings.";
	
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigManagerImpl.class);
	/**
	 * Used only to reach the bundle context that lists every installed bundle, so it must be
	 * non-null before init is called.
	 */
	private Bundle bpBundle = null;
	
	public ConfigManagerImpl(Bundle bpBundle) {
		this.bpBundle = bpBundle;
	}

	private void initApplication() {
		CacheFactory cacheController = CacheFactory.getInstance();
		GenericCache applications = cacheController.
											getCache("ConfigurationRepository", "ApplicationCache");
		Set appKeys = applications.keySet();
		Bundle[] installedBundles = bpBundle.getBundleContext().getBundles();
		for (Bundle b : installedBundles) {
			String applicationName = b.getSymbolicName();
			String featrueVersion = b.getVersion().toString();
			String majorVersion = featrueVersion;
			// A four-part version is cut to three parts, so "8.5.0.abc" gives "8.5.0". The cache
			// key joins name and major version with no separator, e.g. "app8.5.0".
			String[] versions = featrueVersion.split("\\.");
			if (versions.length > 3) {
				majorVersion = versions[0] + "." +versions[1] + "." +versions[2];
			}
			
			// If the bundle is a known application, record its name and version
			if (appKeys.contains(applicationName + majorVersion)) {
				logger.info("MDM Application found: " + applicationName + " Version: "  +
						featrueVersion);
				// recorded where Configuration reads the application's name and version
				GenericCache topology = cacheController.getCache("ConfigurationRepository", "TopologySessionCache");
				topology.put("ApplicationName", applicationName);
				topology.put("ApplicationVersion", majorVersion);
				// Stops at the first match in the order getBundles returns, so any later matching
				// bundle is ignored.
				break;
				
			}
		}
	}
	
	/**
	 * A ManagementException is logged and rethrown, so the caller is told that init failed.
	 */
	public void init() throws ManagementException {
		logger.info("Initializing MDM Server Application...");
		try {
			initApplication();
			logger.info("Initializing MDM Server Configurations...");
			// Runs after initApplication so that the topology entries already exist when
			// configuration is loaded.
			Configuration.getConfiguration(true);
		} catch (ManagementException e) {
			logger.fatal("Error initializing Configurations." + e.getMessage()); 
			logger.error(e);
			throw e;
		}
	}

}
