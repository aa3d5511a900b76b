/*
 * Reaches the repository through a JNDI name instead of a JDBC URL. System properties name a stub
 * initial context factory and give it the name and the test database URL, and REPOSITORY_URI is
 * set to the config:db: URI that uses that name. The test then reads configuration, topology and
 * items over the name, and expects an unbound name to fail.
 */
package com.dalmeto.management.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryConnection;
import com.dalmeto.management.config.repository.RepositoryFactoryManager;
import com.dalmeto.management.config.repository.RepositoryTestSupport;

import java.net.URI;

import javax.naming.Context;

import org.junit.Test;

public class JndiRepositoryTest {

	private static final String JNDI_URI = "config:db:java:comp/env/jdbc/Config";

	/**
	 * Looks up a factory for the URI and asks it for a repository for that same URI, passing
	 * "tester" as the second argument.
	 */
	private static Repository repository(String uri) throws Exception {
		return RepositoryFactoryManager.getRepositoryFactory(new URI(uri)).getRepository(new URI(uri), "tester");
	}

	@Test
	public void theRepositoryIsReachedThroughItsJndiName() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "stubs.naming.DataSourceContextFactory");
		System.setProperty("stubs.naming.name", "java:comp/env/jdbc/Config");
		System.setProperty("stubs.naming.url", RepositoryTestSupport.JDBC_URL + "?user=config&password=config");
		// Set before the application is registered, so the Configuration read below goes through
		// the JNDI URI.
		ConfigurationClientConstants.REPOSITORY_URI = JNDI_URI;
		Deployment deployment = RepositoryTestSupport.registerApplication(RepositoryTestSupport.newRepository());

		assertEquals("100", Configuration.getConfiguration().getConfigItem("/IBM/Party/Search/maxResults").getValue());
		Repository overJndi = repository(JNDI_URI);
		assertEquals(1, overJndi.createReadTopologySession().getApplications().size());
		assertEquals("US", overJndi.createReadConfigSession(deployment).getItem("/IBM/Party/defaultCountry").getValue());
		try {
			((RepositoryConnection) repository("config:db:jdbc/Unbound")).getConnection();
			fail("the name is not bound");
		} catch (ConfigurationRepositoryException expected) {
		}
	}
}
