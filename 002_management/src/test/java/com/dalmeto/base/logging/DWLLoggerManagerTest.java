/*
 * Checks that DWLLoggerManager.overwriteLogging applies semicolon-separated logger=level settings
 * to loggers it has already handed out and to the java.util.logging root logger. It also checks
 * that ResourceBundleHelper fills message arguments and falls back to the key itself when the key
 * or the whole bundle is missing.
 */
package com.dalmeto.base.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class DWLLoggerManagerTest {

	private static final String BUNDLE = "com.dalmeto.management.config.nl.ManagementCommonStrings";

	@Test
	public void overwriteLoggingChangesTheLevelsInForce() {
		IDWLLogger logger = DWLLoggerManager.getLogger(DWLLoggerManagerTest.class);
		DWLLoggerManager.overwriteLogging("com.dalmeto.base.level=FINER;.level=INFO");
		assertTrue(logger.isFinerEnabled());
		// 700 is the numeric value of Level.CONFIG, which lies above FINER (400), so with FINER in
		// force it is loggable as well.
		assertTrue(logger.isLoggable(700));
		assertEquals(Level.INFO, Logger.getLogger("").getLevel());

		DWLLoggerManager.overwriteLogging("com.dalmeto.base.level=WARNING");
		assertFalse(logger.isInfoEnabled());
		assertTrue(logger.isWarnEnabled());

		// A null or empty setting changes nothing: WARNING from the call before still holds, so
		// info stays disabled.
		DWLLoggerManager.overwriteLogging(null);
		DWLLoggerManager.overwriteLogging("");
		assertFalse(logger.isInfoEnabled());
	}

	@Test
	public void messagesResolveWithArgumentsAndFallBackToTheKey() {
		assertEquals("Starting the RMI registry on port 9999.",
				ResourceBundleHelper.resolve(BUNDLE, "Info_RMIConnectorActivator_StartingRMI", new Object[] { 9999 }, "en_US", false));
		assertEquals("No MBean server is available.",
				ResourceBundleHelper.resolve(BUNDLE, "Exception_ConfigurationClientManager_MBeanServerCannotBeNull"));
		assertEquals("No_Such_Key", ResourceBundleHelper.resolve(BUNDLE, "No_Such_Key", new Object[] { 1 }));
		// An unknown bundle also yields the key rather than an exception.
		assertEquals("Some_Key", ResourceBundleHelper.resolve("no.such.Bundle", "Some_Key", "en", false));
	}
}
