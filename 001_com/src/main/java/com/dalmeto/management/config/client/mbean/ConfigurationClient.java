/*
 * A JMX MBean that refreshes the shared Configuration and tells registered listeners what changed.
 * The no-argument refresh reloads the whole configuration and only logs. refresh(Map) runs three
 * steps in a fixed order: the preRefresh hook, the in-memory update of the given items, then
 * postRefresh. postRefresh wraps the same map in a ConfigChangeNotification and sends it through
 * the inherited NotificationBroadcasterSupport. Subclasses can override preRefresh to reject an
 * update by throwing, which stops both the update and the notification.
 */
package com.dalmeto.management.config.client.mbean;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;

import java.util.Map;

import javax.management.NotificationBroadcasterSupport;

public class ConfigurationClient extends NotificationBroadcasterSupport 
			implements ConfigurationClientMBean {

	public static final  String copyright = 
		"Licensed Materials -- Property of Sample Software Ltd.\n" +
		"(c) Copyright Sample Software Ltd. 2005, 2014\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Software Ltd.";
	
	/**
	 * Message text given to every change notification that broadcastConfigChange builds.
	 */
	private static final String CONFIG_CHANGE_NOTIFICATION_MESSAGE = "Configuration Change Notification";
	
	private static final IDWLLogger logger = DWLLoggerManager.getLogger(ConfigurationClient.class);

	/**
	 * Keys looked up in the ConfigurationClientStrings resource bundle for the info log lines
	 * below.
	 */
	private static final String INFO_SENDNOTIFICATION = "Info_ConfigurationClient_SendNotification";

	private static final String INFO_SENDINGNOTIFICATION = "Info_ConfigurationClient_SendingNotification";

	private static final String INFO_CONFIGURATION_REFRESHREQUEST_RECEIVEDPROCESSED = "Info_ConfigurationClient_ConfigurationRefreshRequestReceivedProcessed";

	private static final String INFO_POSTREFRESH = "Info_ConfigurationClient_PostRefresh";

	private static final String INFO_REFRESHUPDATEITEMS = "Info_ConfigurationClient_RefreshUpdateItems";

	private static final String INFO_GETCONFIGURATIONCLASS = "Info_ConfigurationClient_GetConfigurationClass";

	private static final String INFO_REFRESHCONFIGURATIONCLIENT = "Info_ConfigurationClient_RefreshConfigurationClient";
		
	public ConfigurationClient() throws ManagementException {		
		super();		
	}	
	
	/**
	 * Reloads the whole configuration through the singleton; this path sends no change
	 * notification, unlike refresh(Map).
	 */
	public void refresh() throws ManagementException {
		Configuration.getConfiguration().refresh();
		// The info check skips the resource bundle lookup when info logging is off.
		if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings", 
                    INFO_CONFIGURATION_REFRESHREQUEST_RECEIVEDPROCESSED));
        }
	}
	
	public void refresh(Map updatedItems) throws ManagementException {
		
	    if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                    INFO_REFRESHCONFIGURATIONCLIENT));
        }
	    
		// Runs first so that an exception thrown here leaves memory untouched and sends no
		// notification.
		preRefresh(updatedItems);
		
		if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                    INFO_GETCONFIGURATIONCLASS));
        }
		
		Configuration configuration = Configuration.getConfiguration();
		
		if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                    INFO_REFRESHUPDATEITEMS));
        }
		
		// The singleton applies the changed items before postRefresh runs, so listeners that read
		// the configuration see the new values.
		configuration.refresh(updatedItems);
		
		if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                    INFO_POSTREFRESH));
        }
		
		// Reached only if both earlier steps returned normally, so listeners are told only about
		// updates that were applied.
		postRefresh(updatedItems);
		
		if(logger.isInfoEnabled()){
        	logger.info(ResourceBundleHelper.resolve(
                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
                    INFO_CONFIGURATION_REFRESHREQUEST_RECEIVEDPROCESSED));
        }	
	}
	
	/** 
	 * Executes before refreshing in memory data. 
	 * No refresh processing in memory data will occur if validation fails in this method
	 * This default implementation does nothing
	 * */	
	protected void preRefresh(Map updatedItems) throws ConfigurationRepositoryException {
	}
	
	/** 
	 * Executes after refreshing in memory data. This implementation broadcasts a JMX notification.
	 * */
	protected void postRefresh(Map updatedItems) throws ManagementException {
		//send notification to clients
		broadcastConfigChange(updatedItems);
	}
	/**
	 * Sends a configuration change notification carrying the updated items to all listeners.
	 */
	private void broadcastConfigChange(Map updatedItems) throws ManagementException {
		// The type is the MBean interface's class name and the source is this client. The sequence
		// number is always 0, so listeners cannot order notifications by it and must use the
		// timestamp.
		ConfigChangeNotification configChangeNotification = new ConfigChangeNotification(
                ConfigurationClientMBean.class.getName(),
                this,
                0, 
                System.currentTimeMillis(), 
                CONFIG_CHANGE_NOTIFICATION_MESSAGE);
		
		// The map is stored by reference, so listeners receive the same map object that the caller
		// passed to refresh.
		configChangeNotification.setConfigChangeData(updatedItems);
				
		//send notification using Synchronous mechanism
		 if(logger.isInfoEnabled()){
	        	logger.info(ResourceBundleHelper.resolve(
	                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
	                    INFO_SENDINGNOTIFICATION));
	        }
		
				
		 // NotificationBroadcasterSupport delivers to each listener added through the MBean
		 // server, using the same notification object for all of them.
		 sendNotification(configChangeNotification);
		 
		 if(logger.isInfoEnabled()){
	        	logger.info(ResourceBundleHelper.resolve(
	                    "com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
	                    INFO_SENDNOTIFICATION));
	        }
	}
}
