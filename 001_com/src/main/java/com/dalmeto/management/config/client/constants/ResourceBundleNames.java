/*
 * Holds, as a constant, the base name of the resource bundle for the configuration client's
 * strings.
 */
package com.dalmeto.management.config.client.constants;

public class ResourceBundleNames {
public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" + "(c) Copyright Example Vendor 2006, 2011\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " + "ADP Schedule Contract with Example Vendor.";

	/**
	 * A dotted base name of the kind passed to ResourceBundle.getBundle.
	 */
	public static final String CONFIG_CLIENT_STRINGS = "com.dalmeto.management.config.client.nl.ConfigurationClientStrings";
}
