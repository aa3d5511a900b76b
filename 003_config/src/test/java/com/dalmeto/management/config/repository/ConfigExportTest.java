/*
 * Tests exporting a deployment's configuration: the current values, the values as they stood at a
 * past moment, and a report of changes between two moments. Each test builds a new repository
 * holding the registered example application, imported with defaultCountry US, Search maxResults
 * 100 and tracing off, and then commits changes through a config session. Short sleeps place each
 * Date clearly between two commits.
 */
package com.dalmeto.management.config.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Date;

import org.junit.Test;

public class ConfigExportTest {

	/**
	 * Patterns of the exported elements; assertConfig fills in the expected values and searches
	 * for each as text in the output.
	 */
	private static final String PARTY = "<Party defaultCountry=\"%s\">";
	private static final String SEARCH = "<Search caseSensitive=\"false\" maxResults=\"%s\"/>";
	private static final String TRACING = "<ExtendedParam name=\"tracing\" value=\"%s\"/>";

	private static void assertConfig(String xml, String country, String maxResults, String tracing) {
		assertTrue(xml, xml.contains(String.format(PARTY, country)));
		assertTrue(xml, xml.contains(String.format(SEARCH, maxResults)));
		assertTrue(xml, xml.contains("<ExtendedConfigParams>") && xml.contains(String.format(TRACING, tracing)));
	}

	/**
	 * Commits one change set: three existing items get new values, and Party gains the item
	 * currency.
	 */
	private static ConfigSession changedSession(Repository repository, Deployment deployment) throws Exception {
		ConfigSession session = repository.createConfigSession(deployment);
		session.getItem("/IBM/Party/Search/maxResults").setValue("50");
		session.getItem("/IBM/Party/defaultCountry").setValue("DE");
		session.getItem("tracing").setValue("on");
		session.getNode("/IBM/Party").addItem("currency", null, "EUR", true, false);
		session.commitChanges();
		return session;
	}

	@Test
	public void exportWritesTheCurrentValues() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		ConfigSession session = changedSession(repository, RepositoryTestSupport.registerApplication(repository));
		StringWriter xml = new StringWriter();
		session.exportConfig(xml);
		assertConfig(xml.toString(), "DE", "50", "on");
		// The added currency item is written as an extended parameter named by its full path.
		assertTrue(xml.toString().contains("<ExtendedParam name=\"/IBM/Party/currency\" value=\"EUR\"/>"));
		xml = new StringWriter();
		// the tree's export leaves out an item that the merged XML does not hold
		session.getRootNode().exportConfig(xml);
		assertConfig(xml.toString(), "DE", "50", "on");
	}

	@Test
	public void historyShowsTheConfigurationAsItStood() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		Deployment deployment = RepositoryTestSupport.registerApplication(repository);
		// The sleeps keep imported strictly after the import commit and before the change commit,
		// even on a coarse clock.
		Thread.sleep(20);
		Date imported = new Date();
		Thread.sleep(20);
		ConfigSession session = changedSession(repository, deployment);
		session.getItem("/IBM/Party/Search/caseSensitive").delete();
		session.commitChanges();
		Thread.sleep(20);
		Date changed = new Date();

		StringWriter xml = new StringWriter();
		// As of imported, before any change, the export shows the originally imported values.
		session.exportConfigHistory(xml, imported);
		assertConfig(xml.toString(), "US", "100", "off");
		xml = new StringWriter();
		// dynamic items as they stood when changed, the others as they stood when imported
		session.exportEffectiveConfigHistory(xml, imported, changed);
		// maxResults 50 and tracing on as at changed, with defaultCountry still US as at imported.
		assertConfig(xml.toString(), "US", "50", "on");

		StringWriter report = new StringWriter();
		session.reportChangeHistory(report, imported, changed);
		// The report opens with the application and deployment lines. Then each change gives the
		// path, four spaces, the kind, the value and the time.
		String[] lines = report.toString().split("\n");
		assertEquals("Application: PartyApp", lines[0]);
		assertEquals("Deployment: test", lines[1]);
		String changes = report.toString();
		assertTrue(changes, changes.contains("/IBM/Party/Search/caseSensitive    deleted, value false, at "));
		assertTrue(changes, changes.contains("/IBM/Party/Search/maxResults    updated, value 50, at "));
		assertTrue(changes, changes.contains("/IBM/Party/currency    inserted, value EUR, at "));
		// the import lies before the reported time
		assertTrue(changes, !changes.contains("inserted, value 100"));
		try {
			// A moment a minute in the future is refused with ConfigurationRepositoryException.
			session.exportConfigHistory(new StringWriter(), new Date(System.currentTimeMillis() + 60000));
			fail("a date in the future");
		} catch (ConfigurationRepositoryException expected) {
		}
	}

	@Test
	public void instanceHistoryHoldsTheInstanceValue() throws Exception {
		Repository repository = RepositoryTestSupport.newRepository();
		ConfigSession session = repository.createConfigSession(RepositoryTestSupport.registerApplication(repository).getInstance("server1"));
		session.refresh();
		Item item = session.getItem("/IBM/Party/Search/maxResults");
		// Made instance-specific, the value 7 belongs to server1 alone, and the instance's history
		// shows 7 where the deployment holds 100.
		item.setInstanceSpecific(true);
		item.setValue("7");
		session.commitChanges();
		Thread.sleep(20);

		StringWriter xml = new StringWriter();
		// later on the day of the change
		session.exportConfigHistory(xml, new Date());
		assertConfig(xml.toString(), "US", "7", "off");
	}
}
