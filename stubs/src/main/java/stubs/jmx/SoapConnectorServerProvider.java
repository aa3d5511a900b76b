package stubs.jmx;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Stand-in for the JMX connector server of the "soap" protocol, which application servers bring
 * and the JDK does not. JMXConnectorServerFactory finds it through META-INF/services. Its server
 * only keeps its address and whether it is started; it serves no remote clients.
 */
public class SoapConnectorServerProvider implements JMXConnectorServerProvider {

	public JMXConnectorServer newJMXConnectorServer(final JMXServiceURL url, Map<String, ?> environment,
			MBeanServer mbeanServer) throws MalformedURLException {
		if (!"soap".equals(url.getProtocol())) {
			throw new MalformedURLException("Not a soap URL: " + url);
		}
		return new JMXConnectorServer(mbeanServer) {
			private boolean active;

			public synchronized void start() {
				active = true;
			}

			public synchronized void stop() {
				active = false;
			}

			public synchronized boolean isActive() {
				return active;
			}

			public JMXServiceURL getAddress() {
				return url;
			}

			public Map<String, ?> getAttributes() {
				return Collections.emptyMap();
			}
		};
	}
}
