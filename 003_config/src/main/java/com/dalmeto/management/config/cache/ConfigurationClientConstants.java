/*
 * Holds client settings in public static fields, which are filled when the class loads and
 * refilled whenever init is called again; BootstrapConfig supplies every value except the instance
 * name.
 */
package com.dalmeto.management.config.cache;

import com.dalmeto.management.BootstrapConfig;

public class ConfigurationClientConstants {
	public final static String copyright = "Licensed Materials -- Property of Example Vendor\n" +
			"(c) Copyright Example Vendor 2005, 2011\n"+
			"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

	public static String J2SE_APPLICATION_MBEAN_JMX_URL = null;
	public static String APPLICATION_TYPE = null;
	public static String DEPLOYMENT_NAME = null;
	public static String INSTANCE_NAME = null;
	public static String REPOSITORY_URI = null;
	public static String APPLICATION_MANIFEST_LOCATION = null;
	
	static{
		// Runs init at class load, so the fields are set before any code can read them.
		init();
	}

	// The instance name comes from the system properties, not from the bootstrap configuration.
	public static synchronized void init(){
		J2SE_APPLICATION_MBEAN_JMX_URL = BootstrapConfig.getString("remote.connector.url", "service:jmx:rmi://localhost/jndi/rmi://localhost:9999/ManagementAgent");
		APPLICATION_TYPE = BootstrapConfig.getString("application.java.edition","j2ee");
		DEPLOYMENT_NAME = BootstrapConfig.getString("deployment.name","");
		// Null when the MDM_INSTANCE_NAME system property is not set, since no default is given.
		INSTANCE_NAME = System.getProperty("MDM_INSTANCE_NAME");

		REPOSITORY_URI = BootstrapConfig.getString("repository.uri");
		// Whitespace around the configured location is trimmed before it is stored.
		APPLICATION_MANIFEST_LOCATION = BootstrapConfig.getString("application.manifest.location","").trim();
	}
}
