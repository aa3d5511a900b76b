package stubs.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Stand-in for an application server's naming service: its context binds one name, set by
 * stubs.naming.name, to a PostgreSQL DataSource for the JDBC URL set by stubs.naming.url. Both
 * settings are read from the JNDI environment, else from the system properties. Selected with
 * java.naming.factory.initial=stubs.naming.DataSourceContextFactory.
 */
public class DataSourceContextFactory implements InitialContextFactory {

	public Context getInitialContext(final Hashtable<?, ?> environment) {
		final String name = setting(environment, "stubs.naming.name");
		final String url = setting(environment, "stubs.naming.url");
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("lookup") && args[0].toString().equals(name)) {
							PGSimpleDataSource dataSource = new PGSimpleDataSource();
							dataSource.setURL(url);
							return dataSource;
						} else if (method.getName().equals("lookup")) {
							throw new NameNotFoundException(args[0] + " is not bound");
						} else if (method.getName().equals("close")) {
							return null;
						} else if (method.getName().equals("getEnvironment")) {
							return environment;
						}
						throw new OperationNotSupportedException(method.getName());
					}
				});
	}

	private static String setting(Hashtable<?, ?> environment, String key) {
		Object value = environment == null ? null : environment.get(key);
		return value != null ? value.toString() : System.getProperty(key);
	}
}
