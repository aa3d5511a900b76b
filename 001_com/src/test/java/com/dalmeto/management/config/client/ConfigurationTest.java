/*
 * Exercises Configuration against a repository that RepositoryTestSupport creates and fills once
 * for the whole class, and that the tests then change through direct SQL on the CONFIGELEMENT
 * table. The tests cover lookups by absolute path and through a ConfigContext, refresh from the
 * repository and from a pushed map, and a value stored for one instance winning over the
 * deployment-wide value while MDM_INSTANCE_NAME names that instance.
 */
package com.dalmeto.management.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryTestSupport;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.InstanceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

	/**
	 * Shared by all tests; rows inserted straight into CONFIGELEMENT must use this deployment's id
	 * and the ids of its instances.
	 */
	private static Repository repository;
	private static Deployment deployment;

	/**
	 * Runs once before any test, so every test sees the same registered application when
	 * Configuration loads.
	 */
	@BeforeClass
	public static void registerApplication() throws Exception {
		repository = RepositoryTestSupport.newRepository();
		deployment = RepositoryTestSupport.registerApplication(repository);
	}

	@Test
	public void servesTheImportedConfiguration() throws Exception {
		Configuration configuration = Configuration.getConfiguration();
		assertEquals("false", configuration.getConfigItem("/IBM/Party/Search/caseSensitive").getValue());
		assertEquals("off", configuration.getConfigItem("tracing").getValue());
		assertEquals("Search", configuration.getNode("/IBM/Party/Search").getName());
		assertTrue(configuration.doesConfigItemExist("/IBM/Party/Search/caseSensitive"));
		assertFalse(configuration.doesConfigItemExist("/IBM/Party/Search/missing"));
		try {
			// An unknown path throws IllegalArgumentException here, while doesConfigItemExist
			// answers false for the same path.
			configuration.getConfigItem("/IBM/Party/Search/missing");
			fail("unknown item");
		} catch (IllegalArgumentException expected) {
		}

		ConfigContext context = configuration.createContext();
		assertFalse(configuration.getConfigItem("/IBM/Party/Search/caseSensitive", context).getBooleanValue());
		// Once the context's root is /IBM/Party, the relative name "Search" is expected to resolve
		// beneath it.
		context.setRootNode(configuration.getNode("/IBM/Party"));
		assertEquals("Search", configuration.getNode("Search", context).getName());
		try {
			// A null context is rejected instead of falling back to the absolute lookup.
			configuration.getConfigItem("/IBM/Party/Search/maxResults", null);
			fail("no context");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void refreshReadsDynamicItemsAndTakesPushedValues() throws Exception {
		Configuration configuration = Configuration.getConfiguration();
		// Reading the item first means the configuration already holds it before the row changes,
		// so the later value of 250 can only come from refresh.
		configuration.getConfigItem("/IBM/Party/Search/maxResults");
		try (Connection con = RepositoryTestSupport.connect()) {
			con.createStatement().executeUpdate("UPDATE CONFIGELEMENT SET VALUE = '250' WHERE NAME = '/IBM/Party/Search/maxResults'");
			con.createStatement().executeUpdate("UPDATE CONFIGELEMENT SET VALUE = 'DE' WHERE NAME = '/IBM/Party/defaultCountry'");
		}
		configuration.refresh();
		assertEquals("250", configuration.getConfigItem("/IBM/Party/Search/maxResults").getValue());
		// This row was also changed, to DE, yet US is expected after refresh, so refresh does not
		// reread every item.
		assertEquals("US", configuration.getConfigItem("/IBM/Party/defaultCountry").getValue());

		// A pushed map sets the value directly, which the plain refresh did not do for this item.
		configuration.refresh(Collections.singletonMap("/IBM/Party/defaultCountry", "FR"));
		assertEquals("FR", configuration.getConfigItem("/IBM/Party/defaultCountry").getValue());
	}

	@Test
	public void anInstanceValueWinsInThatInstance() throws Exception {
		// The row ties the value true to both this deployment and the instance server1, next to
		// the deployment-wide false.
		try (Connection con = RepositoryTestSupport.connect(); PreparedStatement insert = con.prepareStatement(
				"INSERT INTO CONFIGELEMENT (ELEMENT_ID, DEPLOYMENT_ID, INSTANCE_ID, NAME, VALUE) VALUES (?, ?, ?, ?, ?)")) {
			insert.setLong(1, 1);
			insert.setLong(2, ((DeploymentImpl) deployment).getId());
			insert.setLong(3, ((InstanceImpl) deployment.getInstance("server1")).getId());
			insert.setString(4, "/IBM/Party/Search/caseSensitive");
			insert.setString(5, "true");
			insert.executeUpdate();
		}
		System.setProperty("MDM_INSTANCE_NAME", "server1");
		try {
			// Init runs after the property is set and again in finally after it is cleared; the
			// assertions expect the instance name to follow the property only after init.
			ConfigurationClientConstants.init();
			// getConfiguration(true) is used whenever the instance name has changed, and the
			// assertions expect the result to reflect the new name.
			Configuration configuration = Configuration.getConfiguration(true);
			assertEquals("server1", Configuration.getInstanceName());
			assertEquals("true", configuration.getConfigItem("/IBM/Party/Search/caseSensitive").getValue());
		} finally {
			System.clearProperty("MDM_INSTANCE_NAME");
			ConfigurationClientConstants.init();
		}
		// Without an instance name, the deployment-wide value false comes back.
		assertEquals("false", Configuration.getConfiguration(true).getConfigItem("/IBM/Party/Search/caseSensitive").getValue());
	}
}
