/*
 * Checks BootstrapConfig against the test bootstrap settings. A present key wins over a default,
 * and a missing key gives the default, even a null one, or MissingResourceException when no
 * default is given. getMap gathers every key starting with a prefix and keeps the prefix in the
 * keys unless told to strip it.
 */
package com.dalmeto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.MissingResourceException;

import org.junit.Test;

public class BootstrapConfigTest {

	@Test
	public void readsSettingsFromConfigBootstrap() {
		assertEquals("test", BootstrapConfig.getString("deployment.name"));
		assertEquals("test", BootstrapConfig.getString("deployment.name", "other"));
		assertEquals("other", BootstrapConfig.getString("no.such.key", "other"));
		assertNull(BootstrapConfig.getString("no.such.key", null));
		try {
			BootstrapConfig.getString("no.such.key");
			fail("a missing key without a default");
		} catch (MissingResourceException expected) {
		}

		String listener = "com.dalmeto.management.config.client.mbean.listeners.LoggingChangeListenerMBean";
		// Only one setting carries this prefix, so the map has a single entry keyed by its full
		// name.
		Map withPrefix = BootstrapConfig.getMap("JMXListeners.className.");
		assertEquals(1, withPrefix.size());
		assertEquals(listener, withPrefix.get("JMXListeners.className.logging"));
		Map withoutPrefix = BootstrapConfig.getMap("JMXListeners.className.", true);
		assertEquals(listener, withoutPrefix.get("logging"));
	}
}
