/*
 * Checks that when the platform MBean server holds the application server's own server MBean with
 * process, cell and node keys, the manager copies those keys, along with deployment and
 * J2EEApplication, into the names of both MBeans it registers in the DWL domain. The test also
 * expects stop to unregister both.
 */
package com.dalmeto.management.config.client.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeto.management.config.client.ConfigurationClientConstants;
import com.dalmeto.management.config.repository.RepositoryTestSupport;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import org.junit.Test;

public class WebSphereServerTest {

	@Test
	public void clientMBeansCarryTheServersKeys() throws Exception {
		RepositoryTestSupport.registerApplication(RepositoryTestSupport.newRepository());
		ConfigurationClientConstants.APPLICATION_TYPE = "j2ee";
		// the application server's own server MBean
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The process, cell and node values in this name are the ones the expected names below
		// repeat.
		server.registerMBean(new Timer(), new ObjectName("WebSphere:j2eeType=J2EEServer,process=server1,cell=cell1,node=node1"));

		ConfigurationClientManager manager = ConfigurationClientManager.getInstance();
		manager.start(null, null);
		String keys = ",deployment=test,J2EEApplication=test,process=server1,cell=cell1,node=node1";
		// Exactly two DWL MBeans are expected, the client and the logging listener.
		assertEquals(2, server.queryNames(new ObjectName("DWL:*"), null).size());
		assertTrue(server.isRegistered(new ObjectName("DWL:type=com.dalmeto.management.config.client.mbean.ConfigurationClient" + keys)));
		assertTrue(server.isRegistered(new ObjectName("DWL:type=com.dalmeto.management.config.client.mbean.listeners.LoggingChangeListenerMBean" + keys)));
		manager.stop();
		// After stop, no MBean is left in the DWL domain.
		assertFalse(server.queryNames(new ObjectName("DWL:*"), null).size() > 0);
	}
}
