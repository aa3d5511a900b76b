package com.ibm.mdm.server.config;

import com.ibm.mdm.server.config.api.ConfigManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the configuration inside an OSGi framework: creates the ConfigManager with this bundle,
 * runs its init and registers it as the ConfigManager service that Configuration waits for.
 */
public class ConfigManagerActivator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		ConfigManagerImpl configManager = new ConfigManagerImpl(context.getBundle());
		configManager.init();
		context.registerService(ConfigManager.class.getName(), configManager, null);
	}

	public void stop(BundleContext context) {
	}
}
