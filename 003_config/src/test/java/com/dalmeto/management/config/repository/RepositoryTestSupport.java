package com.dalmeto.management.config.repository;

import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.config.cache.CacheFactory;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

/**
 * Sets up the tests' repository: the PostgreSQL of .ci/postgres with the schema made anew from the
 * shipped file, and the example application registered in it.
 */
public class RepositoryTestSupport {

	public static final String JDBC_URL = "jdbc:postgresql://localhost:5432/configrepo";
	public static final String APP = "PartyApp";
	public static final String VERSION = "1.0.0";

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(JDBC_URL, "config", "config");
	}

	public static String example(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get("../example/src/main/resources/example", file)),
				StandardCharsets.UTF_8);
	}

	/** Drops and creates the schema, empties the shared caches and returns the repository. */
	public static Repository newRepository() throws Exception {
		InputStream sql = Repository.class.getResourceAsStream("database/postgresql.sql");
		try (Connection con = connect(); Statement st = con.createStatement(); Scanner s = new Scanner(sql, "UTF-8")) {
			st.execute("DROP TABLE IF EXISTS APPSOFTWARE, APPDEPLOYMENT, APPINSTANCE, CONFIGELEMENT, H_CONFIGELEMENT;"
					+ "DROP FUNCTION IF EXISTS CONFIGELEMENT_HISTORY");
			st.execute(s.useDelimiter("\\A").next());
		}
		for (String cache : new String[] { "ApplicationCache", "TopologySessionCache", "ConfigSessionCacheLoader" }) {
			CacheFactory.getInstance().getCache("ConfigurationRepository", cache).clear();
		}
		URI uri = new URI(BootstrapConfig.getString("repository.uri"));
		return RepositoryFactoryManager.getRepositoryFactory(uri).getRepository(uri, "tester");
	}

	public static Deployment registerApplication(Repository repository) throws Exception {
		return registerApplication(repository, "test");
	}

	/**
	 * Registers the example application with the deployment and its instance "server1", and
	 * imports the example configuration into the deployment.
	 */
	public static Deployment registerApplication(Repository repository, String deploymentName) throws Exception {
		TopologySession topology = repository.createTopologySession();
		Application application = topology.addApplication(APP, VERSION, example("party-config.xsd"),
				example("party-config.xml"));
		application.addDeployment(deploymentName).addInstance("server1");
		topology.commitChanges();
		Deployment deployment = topology.getApplication(APP, VERSION).getDeployment(deploymentName);
		ConfigSession session = repository.createConfigSession(deployment);
		session.importConfig(new StringReader(example("party-config.xml")));
		session.commitChanges();
		return deployment;
	}
}
