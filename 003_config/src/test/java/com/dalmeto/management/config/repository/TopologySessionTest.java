package com.dalmeto.management.config.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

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
			rs.next();
			assertEquals("PartyApp 1.0.0 test server1",
					rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
			rs = con.createStatement().executeQuery("SELECT NAME, VALUE, VALUE_DEFAULT, INSTANCE_ID FROM CONFIGELEMENT");
			while (rs.next()) {
				assertNull(rs.getString(2));
				assertNull(rs.getObject(4));
				defaults.put(rs.getString(1), rs.getString(3));
			}
		}
		assertEquals(5, defaults.size());
		assertEquals("100", defaults.get("/IBM/Party/Search/maxResults"));
		assertEquals("US", defaults.get("/IBM/Party/defaultCountry"));
		assertEquals("off", defaults.get("tracing"));

		TopologySession topology = repository.createTopologySession();
		try {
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
}
