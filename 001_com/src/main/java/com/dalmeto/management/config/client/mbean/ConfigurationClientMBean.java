package com.dalmeto.management.config.client.mbean;

import com.dalmeto.management.ManagementException;

import java.util.Map;

/**
 * This is the interface for the ConfigurationClient mbean.
 * 
 * 
 */
public interface ConfigurationClientMBean {

	/**
	 * This is a standard MBean interface. JMX finds it by the implementation class name plus the
	 * "MBean" suffix, so it must keep this name and package.
	 */
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" + "(c) Copyright Example Vendor 2006, 2011\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " + "ADP Schedule Contract with Example Vendor.";
	
	/**
	 * Refresh configuration data.
	 * 
	 * @throws ManagementException
	 */
	public void refresh() throws ManagementException;

	/**
	 * Refresh configuration data passing the set of changed items
	 * 
	 * @param updatedItems
	 * @throws ManagementException
	 */
	public void refresh(java.util.Map updatedItems) throws ManagementException;

}
