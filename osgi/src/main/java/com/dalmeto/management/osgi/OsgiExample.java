package com.dalmeto.management.osgi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Apache Felix with the library's bundles, the driver, ICU4J, the settings bundle and the
 * application bundle, then reads configuration items through Configuration inside the framework.
 * Run it in the osgi folder after the build, against a repository that holds the application
 * PartyApp 1.0.0 with the deployment dev (as the example registers it).
 */
public class OsgiExample {

	private static final String[] ITEMS = { "/IBM/Party/Search/maxResults", "/IBM/Party/defaultCountry", "tracing" };

	public static void main(String[] args) throws Exception {
		Framework framework = launch();
		try {
			for (String item : ITEMS) {
				System.out.println(item + " = " + configItem(framework, item));
			}
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/** Starts Felix with the bundles in target/bundles and bundles/, the folders first. */
	public static Framework launch() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-cache").getAbsolutePath());
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File folder : new File("bundles").listFiles()) {
			bundles.add(context.installBundle("reference:" + folder.toURI()));
		}
		for (File jar : new File("target/bundles").listFiles()) {
			bundles.add(context.installBundle(jar.toURI().toString()));
		}
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR) == null) {
				bundle.start();
			}
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		return framework;
	}

	/** The item's value as Configuration.getConfiguration().getConfigItem(name) gives it in the framework. */
	public static String configItem(Framework framework, String name) throws Exception {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if ("com.dalmeto.management.com".equals(bundle.getSymbolicName())) {
				Class<?> configuration = bundle.loadClass("com.dalmeto.management.config.client.Configuration");
				Object facade = configuration.getMethod("getConfiguration").invoke(null);
				Object item = configuration.getMethod("getConfigItem", String.class).invoke(facade, name);
				return (String) item.getClass().getMethod("getValue").invoke(item);
			}
		}
		throw new IllegalStateException("The configuration bundle is not installed");
	}
}
