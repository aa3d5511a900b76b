package com.dalmeto.management.config.client.mbean.listeners;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.client.mbean.ConfigChangeNotification;

import java.util.Map;

import javax.management.Notification;

/**
 * 
 * The following class is an implementation of NotificationListener object,
 * which is used to listen to changes (within in the configuration repository
 * ) which are related to the Logging change.
 * 
 */

public class LoggingChangeListener implements LoggingChangeListenerMBean {

	public static final String copyright = "Licensed Materials -- Property of Acme Holdings\n" +
	"(c) Copyright Acme Holdings 2007, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Acme Holdings.";

	/*
	 * The name item within the configurations that holds the logging configuration.
	 */
	private static final String loggingItemName = "/IBM/DWLCommonServices/Logging/configurationOverride";

	/*
	 * A logger instance used to log all messages. 
	 */
	private static final IDWLLogger logger = 
		DWLLoggerManager.getLogger(LoggingChangeListener.class);

	/*
	 * A constant message used to indicate the logging setting that will be used
	 */
	private static final String Logging_Changing_Message =
		"Following logging setting will be used: ";
	
	/*
	 * A constant message used to indicate the logging setting that is being used
	 */
	private static final String Logging_Change_Message =
		"Following logging setting is used: ";

	/**
	 * Key into the ConfigurationClientStrings bundle; the logging value is passed as its only
	 * argument.
	 */
	private static final String WARN_Logging_Changing_Message = "Warn_LoggingChangeListener_LoggingChangingMessage";

	/** Key of the message that reports the logging setting in use after the change. */
	private static final String WARN_Logging_Change_Message = "Warn_LoggingChangeListener_LoggingChangeMessage";
	
	/**
	 * The following method is implementation of the NotificationListener used to
	 * listen to changes (with reference to logging) in the configuration repository.
	 * @param nf
	 * @param handback
	 * 
	 */

	@Override
	public void handleNotification(Notification nf, Object handback) {
		// Every notification delivered here is assumed to be a ConfigChangeNotification; any other
		// Notification type raises ClassCastException.
		ConfigChangeNotification configChangeNotification =
			(ConfigChangeNotification) nf;

		Map configChangeData =
			configChangeNotification.getConfigChangeData();

		// Changes that do not include the logging override item are ignored, so no logging change
		// takes place.
		if (configChangeData.containsKey(
			LoggingChangeListener.loggingItemName)) {

			// containsKey is also true for a key mapped to null, so a null value can reach
			// overwriteLogging below.
			String loggingValue = 
				(String) configChangeData.get
					(LoggingChangeListener.loggingItemName);
			
			if (logger.isWarnEnabled()) {
				logger.warn(ResourceBundleHelper.resolve(
						"com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
						WARN_Logging_Changing_Message,
						new Object[]{loggingValue}));					
			
			}

			// The warning before this call is written under the settings in force so far, and the
			// one after it under whichever settings this call leaves.
			DWLLoggerManager.overwriteLogging(loggingValue);
			
			if (logger.isWarnEnabled()) {
				logger.warn(ResourceBundleHelper.resolve(
						"com.dalmeto.management.config.client.nl.ConfigurationClientStrings",
						WARN_Logging_Change_Message,
						new Object[]{loggingValue}));					
			
			}
		}
	}
}
