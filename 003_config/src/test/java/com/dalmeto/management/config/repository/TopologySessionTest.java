/*
 * Tests the topology session against the PostgreSQL repository, checking what it writes by
 * querying the tables directly over JDBC. Each test calls newRepository first, which drops and
 * recreates the schema and clears the shared caches, so no test depends on another's data. Most
 * tests then register PartyApp with deployment test and instance server1 and import its
 * configuration before acting.
 */
package com.dalmeto.management.config.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.URI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TopologySessionTest {

	@Test
	public void registerAndImportAnApplication() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		RepositoryTestSupport.registerApplication(repository);

		Map<String, String> defaults = new HashMap<String, String>();
		try (Connection con = RepositoryTestSupport.connect()) {
			ResultSet rs = con.createStatement().executeQuery(
					"SELECT A.NAME, A.VERSION, D.NAME, I.NAME FROM APPSOFTWARE A, APPDEPLOYMENT D, APPINSTANCE I"
							+ " WHERE D.APPLICATION_ID = A.APPLICATION_ID AND I.DEPLOYMENT_ID = D.DEPLOYMENT_ID");
			// Only the first joined row is read, because registration created one application, one
			// deployment and one instance.
			rs.next();
			assertEquals("PartyApp 1.0.0 test server1",
					rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
			rs = con.createStatement().executeQuery("SELECT NAME, VALUE, VALUE_DEFAULT, INSTANCE_ID FROM CONFIGELEMENT");
			// Every imported element must have a null VALUE and a null INSTANCE_ID, so the import
			// stores only deployment-level defaults.
			while (rs.next()) {
				assertNull(rs.getString(2));
				assertNull(rs.getObject(4));
				defaults.put(rs.getString(1), rs.getString(3));
			}
		}
		// The map is keyed by element name, so this counts distinct names; three of the five are
		// checked by value.
		assertEquals(5, defaults.size());
		assertEquals("100", defaults.get("/IBM/Party/Search/maxResults"));
		assertEquals("US", defaults.get("/IBM/Party/defaultCountry"));
		assertEquals("off", defaults.get("tracing"));

		TopologySession topology = repository.createTopologySession();
		try {
			// Empty schema and configuration are passed because the test expects
			// DuplicateElementException for the existing name and version.
			topology.addApplication(RepositoryTestSupport.APP, RepositoryTestSupport.VERSION, "", "");
			fail("the application exists");
		} catch (DuplicateElementException expected) {
		}
		try {
			topology.getApplication(RepositoryTestSupport.APP, "9.9");
			fail("no such version");
		} catch (ElementNotFoundException expected) {
		}
	}

	@Test
	public void refreshReadsTheTopologyAgain() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		RepositoryTestSupport.registerApplication(repository);
		TopologySession topology = repository.createTopologySession();
		Application application = topology.getApplication(RepositoryTestSupport.APP, RepositoryTestSupport.VERSION);
		Deployment deployment = application.getDeployment("test");
		assertEquals(100, deployment.getRootNode().getItem("/IBM/Party/Search/maxResults").getIntValue());

		// After refresh the application's dirty marker must be 0. Objects fetched before the
		// refresh must still work, including a clone that keeps the one deployment.
		topology.refresh();
		assertEquals(0, application.getDirtyMarker());
		assertEquals(1, ((Application) application.clone()).getDeployments().size());
		assertEquals(100, deployment.getRootNode().getItem("/IBM/Party/Search/maxResults").getIntValue());
	}

	@Test
	public void listUpdateAndDeleteTheTopology() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		Deployment deployment = RepositoryTestSupport.registerApplication(repository);
		// A session opened on instance server1 makes maxResults instance-specific with the value
		// 7, which adds one instance-level row to the five defaults.
		ConfigSession session = repository.createConfigSession(deployment.getInstance("server1"));
		session.refresh();
		Item item = session.getItem("/IBM/Party/Search/maxResults");
		item.setInstanceSpecific(true);
		item.setValue("7");
		session.commitChanges();

		TopologySession topology = repository.createTopologySession();
		topology.addApplication("OtherApp", "2.0", RepositoryTestSupport.example("party-config.xsd"), "<MDMMergedConfiguration/>").addDeployment("qa");
		topology.commitChanges();
		assertEquals(2, topology.getApplications().size());

		Application application = topology.getApplication(RepositoryTestSupport.APP, RepositoryTestSupport.VERSION);
		application.setMergedXml("<MDMMergedConfiguration version=\"2\"/>");
		application.setDirtyMarker(2);
		application.getDeployment("test").getInstance("server1").delete();
		topology.commitChanges();
		// The test expects the instance-specific row to be deleted with the instance, leaving the
		// five deployment-level rows.
		assertEquals(0, count("APPINSTANCE"));
		assertEquals(5, count("CONFIGELEMENT"));
		// A separate read session must see the committed merged XML.
		assertEquals("<MDMMergedConfiguration version=\"2\"/>", repository.createReadTopologySession()
				.getApplication(RepositoryTestSupport.APP, RepositoryTestSupport.VERSION).getMergedXml());

		topology.getApplication(RepositoryTestSupport.APP, RepositoryTestSupport.VERSION).getDeployment("test").delete();
		topology.getApplication("OtherApp", "2.0").delete();
		topology.commitChanges();
		// Only PartyApp remains in APPSOFTWARE. The deployments test and qa are both gone, and so
		// are all elements of test.
		assertEquals(1, count("APPSOFTWARE"));
		assertEquals(0, count("APPDEPLOYMENT"));
		assertEquals(0, count("CONFIGELEMENT"));
		assertEquals(1, topology.getApplications().size());
	}

	/**
	 * Opens a new connection on each call, so it counts only what commits have written. The table
	 * name is concatenated into the query and is passed only as a fixed name.
	 */
	private static int count(String table) throws Exception {
		try (Connection con = RepositoryTestSupport.connect()) {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void unsupportedRepositoryUrisAreRefused() throws Exception {
		// The first URI has the wrong outer scheme and the second the wrong inner protocol. Either
		// call inside the try may throw the expected exception.
		for (String uri : new String[] { "http:db:jdbc:postgresql://localhost/configrepo", "config:db:http://localhost/configrepo" }) {
			try {
				RepositoryFactoryManager.getRepositoryFactory(new URI(uri)).getRepository(new URI(uri), "tester");
				fail(uri);
			} catch (ConfigurationRepositoryException expected) {
			}
		}
	}
}
