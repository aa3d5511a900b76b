package com.dalmeto.management.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalmeto.management.config.repository.RepositoryTestSupport;

import org.junit.Test;
import org.osgi.framework.launch.Framework;

public class OsgiExampleTest {

	@Test
	public void configurationIsServedInsideFelix() throws Exception {
		// the settings bundle names the deployment dev
		RepositoryTestSupport.registerApplication(RepositoryTestSupport.newRepository(), "dev");
		Framework framework = OsgiExample.launch();
		try {
			// all references: the test's class path holds its own copy of the service interface
			assertNotNull(framework.getBundleContext().getAllServiceReferences("com.ibm.mdm.server.config.api.ConfigManager", null));
			assertEquals("100", OsgiExample.configItem(framework, "/IBM/Party/Search/maxResults"));
			assertEquals("off", OsgiExample.configItem(framework, "tracing"));
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}
}
