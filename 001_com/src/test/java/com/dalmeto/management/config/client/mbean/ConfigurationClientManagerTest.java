/*
 * Starts ConfigurationClientManager, which the tests expect to register a client MBean and a
 * logging listener MBean for deployment test and to open a connector. The tests then drive it
 * remotely through J2SEMBeanServerAccessor. They cover remote refresh with and without changes,
 * notifications to a local listener, a logging override carried in the changes, remote attribute
 * access, how failures reach the caller, stop and restart, and start with a SOAP URL. Each test
 * stops the manager, and the assertions expect stop to leave no MBean server behind.
 */
package com.dalmeto.management.config.client.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.config.repository.RepositoryTestSupport;
import com.dalmeto.management.util.J2SEMBeanServerAccessor;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationClientManagerTest {

	/** remote.connector.url of the tests' bootstrap settings */
	private static final String URL = "service:jmx:rmi://localhost/jndi/rmi://localhost:9998/ConfigurationClient";
	/**
	 * The deployment=test key comes from the application the class registers.
	 */
	private static final String CLIENT = "DWL:type=com.dalmeto.management.config.client.mbean.ConfigurationClient,deployment=test";
	private static final String LISTENER = "DWL:type=com.dalmeto.management.config.client.mbean.listeners.LoggingChangeListenerMBean,deployment=test";

	/**
	 * Registers the application once, so the client MBean has a deployment to serve in every test.
	 */
	@BeforeClass
	public static void registerApplication() throws Exception {
		RepositoryTestSupport.registerApplication(RepositoryTestSupport.newRepository());
	}

	@Test
	public void remoteRefreshReachesTheApplicationAndItsListeners() throws Exception {
		ConfigurationClientManager manager = ConfigurationClientManager.getInstance();
		// Null here and "" below are both passed as the connector URL, and both times the
		// assertions reach the connector at URL.
		manager.start(null, null);
		// The first MBean server known to MBeanServerFactory is taken to be the manager's, since
		// that list is expected to be empty after stop.
		MBeanServer server = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
		final List<Notification> received = new ArrayList<Notification>();
		server.addNotificationListener(new ObjectName(CLIENT), new NotificationListener() {
			public void handleNotification(Notification notification, Object handback) {
				received.add(notification);
			}
		}, null, null);

		J2SEMBeanServerAccessor accessor = new J2SEMBeanServerAccessor(URL, null);
		// Two names match: the client MBean and the logging listener MBean.
		assertEquals(2, accessor.queryNames("DWL:deployment=test,*").size());
		Map<String, String> changes = new HashMap<String, String>();
		changes.put("/IBM/Party/Search/maxResults", "33");
		// The override is a java.util.logging entry, and the test expects level FINEST on the
		// logger com.dalmeto.example once the refresh is done.
		changes.put("/IBM/DWLCommonServices/Logging/configurationOverride", "com.dalmeto.example.level=FINEST");
		// The signature names Map, so the server selects the refresh that takes a map of changes.
		accessor.invokeMethod(CLIENT, "refresh", new Object[] { changes }, new String[] { Map.class.getName() });
		assertEquals("33", Configuration.getConfiguration().getConfigItem("/IBM/Party/Search/maxResults").getValue());
		assertEquals(1, received.size());
		// The notification carries exactly the map that was sent.
		assertEquals(changes, ((ConfigChangeNotification) received.get(0)).getConfigChangeData());
		assertEquals(Level.FINEST, Logger.getLogger("com.dalmeto.example").getLevel());

		// A refresh without changes sends no notification, so the count stays at one.
		accessor.invokeMethod(CLIENT, "refresh", new Object[0], new String[0]);
		assertEquals(1, received.size());

		manager.stop();
		// Stopping removes the MBean server, and the connector no longer accepts connections.
		assertTrue(MBeanServerFactory.findMBeanServer(null).isEmpty());
		try {
			new J2SEMBeanServerAccessor(URL, null).connect();
			fail("the connector is stopped");
		} catch (ManagementException expected) {
		}
		// An empty URL is expected to behave like null and open the same connector.
		manager.start("", null);
		assertEquals(2, new J2SEMBeanServerAccessor(URL, null).queryNames("DWL:deployment=test,*").size());
		manager.stop();
	}

	@Test
	public void accessorReadsWritesAndInvokesRemotely() throws Exception {
		ConfigurationClientManager manager = ConfigurationClientManager.getInstance();
		manager.start(URL, null);
		try {
			MBeanServer server = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
			// The thread MXBean has a writable boolean attribute, which lets the test check set
			// and get round trips over the connector.
			server.registerMBean(ManagementFactory.getThreadMXBean(), new ObjectName("DWL:type=Threads"));
			J2SEMBeanServerAccessor accessor = new J2SEMBeanServerAccessor(URL, null);
			accessor.setAttribute("DWL:type=Threads", "ThreadContentionMonitoringEnabled", Boolean.TRUE);
			assertEquals(Boolean.TRUE, accessor.getAttribute("DWL:type=Threads", "ThreadContentionMonitoringEnabled"));
			accessor.setAttribute("DWL:type=Threads", "ThreadContentionMonitoringEnabled", Boolean.FALSE);
			assertEquals(Boolean.FALSE, accessor.getAttribute("DWL:type=Threads", "ThreadContentionMonitoringEnabled"));
			// The listener MBean is found by its exact name.
			assertTrue(accessor.queryNames(new ObjectName(LISTENER)).contains(new ObjectName(LISTENER)));

			// a repository failure inside the MBean reaches the caller as itself
			try (Connection con = RepositoryTestSupport.connect()) {
				// Renaming the table makes the client's read of its items fail. The rename back in
				// finally restores the table even when the assertion fails, so later tests still
				// find it.
				con.createStatement().execute("ALTER TABLE CONFIGELEMENT RENAME TO CONFIGELEMENT_AWAY");
				try {
					accessor.invokeMethod(CLIENT, "refresh", new Object[0], new String[0]);
					fail("the items cannot be read");
				} catch (RepositoryStoreException expected) {
				} finally {
					con.createStatement().execute("ALTER TABLE CONFIGELEMENT_AWAY RENAME TO CONFIGELEMENT");
				}
			}
			try {
				// An MBean that is not registered reaches the caller as a ManagementException.
				accessor.getAttribute("DWL:type=Nothing", "Count");
				fail("no such MBean");
			} catch (ManagementException expected) {
			}
		} finally {
			manager.stop();
		}
		try {
			// A malformed service URL fails at connect with ManagementException.
			new J2SEMBeanServerAccessor("not a url", null).connect();
			fail("a bad URL");
		} catch (ManagementException expected) {
		}
	}

	@Test
	public void aSoapUrlGetsItsConnector() throws Exception {
		ConfigurationClientManager manager = ConfigurationClientManager.getInstance();
		// With a SOAP URL, the MBeans are still expected to be registered on the local server, and
		// that is all this test checks.
		manager.start("service:jmx:soap://localhost:8880", null);
		try {
			MBeanServer server = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
			assertTrue(server.isRegistered(new ObjectName(CLIENT)));
			assertTrue(server.isRegistered(new ObjectName(LISTENER)));
		} finally {
			manager.stop();
		}
		// stop leaves no MBean server behind.
		assertFalse(MBeanServerFactory.findMBeanServer(null).size() > 0);
	}
}
