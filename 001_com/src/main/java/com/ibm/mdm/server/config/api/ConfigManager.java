package com.ibm.mdm.server.config.api;

/**
 * The OSGi service that finds the installed application bundle and loads its configuration.
 * Configuration.getConfiguration() inside a framework waits for it to be registered.
 */
public interface ConfigManager {
}
