/*
 * Tests editing configuration through repository config sessions. It covers reading typed values
 * by canonical or relative name, adding, resetting and deleting items and nodes, committing, and
 * reading the result back in a read session. Further tests check that an instance keeps an
 * instance-specific value apart from its deployment, and that importing XML into a node updates
 * the items under it.
 */
package com.dalmeto.management.config.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class ConfigSessionTest {

	@Test
	public void editACommittedConfiguration() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		Deployment deployment = RepositoryTestSupport.registerApplication(repository);
		ConfigSession session = repository.createConfigSession(deployment);

		Node party = session.getNode("/IBM/Party");
		assertEquals("Search", party.getNode("Search").getName());
		// Typed getters parse the stored text: 100 reads as an int, and US fails getBooleanValue
		// with an exception rather than reading as false.
		assertEquals(100, session.getItem("/IBM/Party/Search/maxResults").getIntValue());
		assertEquals("US", party.getItem("defaultCountry").getValue());
		assertFalse(party.getNode("Search").getItem("caseSensitive").getBooleanValue());
		try {
			party.getItem("defaultCountry").getBooleanValue();
			fail("US is no boolean");
		} catch (ConfigurationRepositoryException expected) {
		}
		try {
			// A name containing a / must start with it; IBM/Party is neither a plain relative name
			// nor canonical, so it is refused.
			session.getItem("IBM/Party");
			fail("a relative name with a /");
		} catch (ConfigurationRepositoryException expected) {
		}
		try {
			session.getNode("/IBM/Nothing");
			fail("no such node");
		} catch (ElementNotFoundException expected) {
		}

		// a canonical name starts at the root, whichever node it is given to
		assertEquals("off", session.getItem("/tracing").getValue());
		// The leading / makes the name canonical, so Archive is added under the root, not under
		// Party.
		assertEquals("/Archive", party.addNode("/Archive", true).getCanonicalName());
		assertSame(session.getRootNode(), session.getNode("/Archive").getParentNode());

		session.getItem("/IBM/Party/Search/maxResults").setValue("50");
		party.getItem("defaultCountry").setValue("DE");
		// reset drops the uncommitted DE, so the fresh session below still reads US.
		party.getItem("defaultCountry").reset();
		party.addItem("currency", null, "EUR", true, false);
		session.getNode("/IBM").addNode("Audit", true).addItem("enabled", null, "true", true, true);
		session.getItem("/IBM/Party/Search/caseSensitive").delete();
		session.getNode("/IBM/DWLCommonServices").delete();
		// One commit writes every pending change: the maxResults update, the added nodes and
		// items, and both deletes.
		session.commitChanges();

		ConfigSession fresh = repository.createReadConfigSession(deployment);
		fresh.refresh();
		assertEquals("50", fresh.getItem("/IBM/Party/Search/maxResults").getValue());
		assertEquals("US", fresh.getItem("/IBM/Party/defaultCountry").getValue());
		assertEquals("EUR", fresh.getItem("/IBM/Party/currency").getValue());
		assertTrue(fresh.getItem("/IBM/Audit/enabled").getBooleanValue());
		// findItem and findNode return null for missing elements, whereas getItem and getNode
		// throw ElementNotFoundException.
		assertNull(fresh.getRootNode().findItem("/IBM/Party/Search/caseSensitive"));
		assertNull(fresh.getRootNode().findNode("/IBM/DWLCommonServices"));
		try {
			// In a read session either setting a value or committing must throw
			// IllegalStateException.
			fresh.getItem("/IBM/Party/currency").setValue("USD");
			fresh.commitChanges();
			fail("a read session");
		} catch (IllegalStateException expected) {
		}
		try (Connection con = RepositoryTestSupport.connect()) {
			// Counts the CONFIGELEMENT rows through a direct connection, apart from any session's
			// view.
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM CONFIGELEMENT");
			rs.next();
			assertEquals(5, rs.getInt(1));
		}
	}

	@Test
	public void anInstanceKeepsItsOwnValue() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		Deployment deployment = RepositoryTestSupport.registerApplication(repository);
		Instance instance = deployment.getInstance("server1");
		ConfigSession session = repository.createConfigSession(instance);
		session.refresh();
		Item item = session.getItem("/IBM/Party/Search/maxResults");
		// Marking the item instance-specific before setting it makes the commit store 7 for
		// server1 only; the deployment session below still reads 100.
		item.setInstanceSpecific(true);
		item.setValue("7");
		session.commitChanges();

		ConfigSession instanceSession = repository.createReadConfigSession(instance);
		instanceSession.refresh();
		assertEquals("7", instanceSession.getItem("/IBM/Party/Search/maxResults").getValue());
		ConfigSession deploymentSession = repository.createReadConfigSession(deployment);
		deploymentSession.refresh();
		assertEquals("100", deploymentSession.getItem("/IBM/Party/Search/maxResults").getValue());
	}

	@Test
	public void importIntoANodeSkipsTheElementsBeforeIt() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		ConfigSession session = repository.createConfigSession(RepositoryTestSupport.registerApplication(repository));
		// The example gains an Archive node after Party and a FINE logging override; importing
		// into the Logging node must pick up the FINE value.
		String xml = RepositoryTestSupport.example("party-config.xml").replace("</Party>", "</Party><Archive/>")
				.replace(".level=INFO", ".level=FINE");
		session.getNode("/IBM/DWLCommonServices/Logging").importConfig(new StringReader(xml),
				new StringReader(RepositoryTestSupport.example("party-config.xsd")));
		assertEquals(".level=FINE", session.getItem("/IBM/DWLCommonServices/Logging/configurationOverride").getValue());
	}
}
