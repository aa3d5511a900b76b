package com.dalmeto.management.config.repository.constants;

/**
 * <p>
 * Contains constants for various resource bundle names for the repository classes.
 * </p>
 * 
 *
 */
public class ResourceBundleNames {
	/**
	 * Messages for keys such as Exception_TopologySession_ApplicationNotFound come from the bundle
	 * named below, resolved through ResourceBundleHelper.
	 */
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2006, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings
	 */
	public static final String CONFIG_REPOSITORY_STRINGS = "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings";

}
