package com.dalmeto.management.config.client.mbean;

import java.util.Map;

import javax.management.Notification;

/**
*<p>This notification is a JMX notification sent out when a change in configuration is made.
*It carries a java.util.Map of the impacted ConfigItemMetaData.</p>
*/

public class ConfigChangeNotification extends Notification {
	
	public static final String copyright = "Licensed Materials -- Property of Sample Software Ltd.\n"
			+ "(c) Copyright Sample Software Ltd. 2007, 2014\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure "
			+ "restricted by GSA ADP Schedule Contract with Sample Software Ltd.";

	/**
	 * Map Of Impacted and updated ConfigItemMetaData
	 */
	private Map configChangeDataMap;

	/**
	 * Standard constructor Notification(String type, Object source, long
	 * sequenceNumber, long timeStamp, String message)
	 */
	public ConfigChangeNotification(String type, Object source,
			long sequenceNumber, long timeStamp, String message) {
		// The sequence number and time stamp are kept exactly as the caller passes them.
		super(type, source, sequenceNumber, timeStamp, message);
	}

	/**
	 * method to set refresh data
	 * 
	 * @param updatedConfigItemMap : Map of impacted items
	 */
	public void setConfigChangeData(Map updatedConfigItemMap) {
		// The map reference is stored as given, so listeners see the caller's map, and any later
		// changes to it. It may be null.
		this.configChangeDataMap = updatedConfigItemMap;
	}

	/**
	 * Method to get the map of impacted and updated Config Items
	 * 
	 * @return Map of impacted and updated Config Items
	 */
	public Map getConfigChangeData() {
		// Returns null until setConfigChangeData has been called.
		return this.configChangeDataMap;
	}
}
