/*
 * Checks that, under the bootstrap settings this class selects, the client MBean's name gets
 * J2EEApplication, Location and ServerRuntime keys next to deployment. It also checks that
 * WebLogicSpecificBehavior turns a t3 JMX service URL and a user and password pair into a naming
 * environment.
 */
package com.dalmeto.management.config.client.mbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeto.management.config.client.ConfigurationClientConstants;
import com.dalmeto.management.config.repository.RepositoryTestSupport;
import com.dalmeto.management.platform.wl.WebLogicSpecificBehavior;

import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;

import org.junit.Test;

public class WebLogicServerTest {

	static {
		// selects config/bootstrap_wl.properties, which names the WebLogic behaviour
		Locale.setDefault(new Locale("wl"));
	}

	@Test
	public void clientMBeansCarryLocationAndServerRuntime() throws Exception {
		RepositoryTestSupport.registerApplication(RepositoryTestSupport.newRepository());
		// The expected name carries J2EEApplication=test, and the test pairs that with
		// APPLICATION_TYPE j2ee.
		ConfigurationClientConstants.APPLICATION_TYPE = "j2ee";
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The object name is what counts here: its Name value test reappears as Location and
		// ServerRuntime in the expected client name.
		server.registerMBean(new Timer(), new ObjectName("com.bea:Type=Server,Name=test"));

		ConfigurationClientManager manager = ConfigurationClientManager.getInstance();
		manager.start(null, null);
		assertTrue(server.isRegistered(new ObjectName("DWL:type=com.dalmeto.management.config.client.mbean.ConfigurationClient"
				+ ",deployment=test,J2EEApplication=test,Location=test,ServerRuntime=test")));
		manager.stop();

		// The environment is expected to hold the scheme, host and port with the /jndi path
		// dropped, the two credentials as principal and credentials, and the remote protocol
		// provider package.
		Map environment = new WebLogicSpecificBehavior().getNamingContextEnvironment(
				new JMXServiceURL("service:jmx:t3://wlhost:7001/jndi/weblogic.management.mbeanservers.runtime"),
				new Object[] { "admin", "secret" });
		assertEquals("t3://wlhost:7001", environment.get("java.naming.provider.url"));
		assertEquals("admin", environment.get("java.naming.security.principal"));
		assertEquals("secret", environment.get("java.naming.security.credentials"));
		assertEquals("weblogic.management.remote", environment.get("jmx.remote.protocol.provider.pkgs"));
	}
}
