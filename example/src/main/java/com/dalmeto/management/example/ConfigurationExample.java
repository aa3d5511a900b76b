/*
 * Registers PartyApp in the repository named by the bootstrap setting repository.uri, removing any
 * earlier registration first. It then imports the configuration into the deployment and prints
 * four items through the Configuration facade. The topology commit must come before the deployment
 * lookup and the config session.
 */
package com.dalmeto.management.example;

import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.config.client.Configuration;
import com.dalmeto.management.config.repository.Application;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.ElementNotFoundException;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryFactoryManager;
import com.dalmeto.management.config.repository.TopologySession;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Scanner;

/**
 * Plays the application that keeps its configuration in the repository: registers itself (as its
 * manifest names it) with its schema, a deployment and an instance, imports its configuration
 * into the deployment, then reads its settings through the runtime facade.
 */
public class ConfigurationExample {

	private static final String NAME = "PartyApp";
	private static final String VERSION = "1.0.0";

	public static void main(String[] args) throws Exception {
		URI uri = new URI(BootstrapConfig.getString("repository.uri"));
		Repository repository = RepositoryFactoryManager.getRepositoryFactory(uri).getRepository(uri, "example");
		String schema = read("party-config.xsd");
		String config = read("party-config.xml");

		TopologySession topology = repository.createTopologySession();
		// The delete and its commit run only when the application exists. On a first run
		// ElementNotFoundException is thrown and ignored.
		try {
			// start anew where an earlier run registered the application
			topology.getApplication(NAME, VERSION).delete();
			topology.commitChanges();
		} catch (ElementNotFoundException notRegistered) {
		}
		Application application = topology.addApplication(NAME, VERSION, schema, config);
		application.addDeployment(BootstrapConfig.getString("deployment.name")).addInstance("server1");
		topology.commitChanges();

		// Reads deployment.name again, so it must give the same value as on the registration line
		// above.
		Deployment deployment = topology.getApplication(NAME, VERSION).getDeployment(BootstrapConfig.getString("deployment.name"));
		ConfigSession session = repository.createConfigSession(deployment);
		// Imports the same XML that was passed as the application's merged configuration.
		session.importConfig(new StringReader(config));
		session.commitChanges();

		Configuration configuration = Configuration.getConfiguration();
		for (String item : new String[] { "/IBM/Party/Search/maxResults", "/IBM/Party/Search/caseSensitive",
				"/IBM/Party/defaultCountry", "tracing" }) {
			System.out.println(item + " = " + configuration.getConfigItem(item).getValue());
		}
	}

	/**
	 * Loads the file from the class path under /example/. The \A delimiter makes next() return the
	 * whole stream, and an empty file makes it throw NoSuchElementException.
	 */
	private static String read(String file) {
		InputStream in = ConfigurationExample.class.getResourceAsStream("/example/" + file);
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}
}
