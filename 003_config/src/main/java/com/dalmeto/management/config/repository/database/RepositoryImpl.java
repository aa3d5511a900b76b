/*
 * Represents a configuration repository reached through a database URI, which init classifies once
 * as either a JNDI name or a direct JDBC URI. The config and topology sessions it creates draw
 * per-thread connections from getConnection. beginTransaction switches the thread's connection out
 * of auto-commit, which makes releaseConnnection leave it open and cached until commitTransaction
 * or rollbackTransaction ends the transaction. close only sets a flag that the session factory
 * methods check, and getDataSourceFromJDBCURI builds a data source by parsing vendor URI forms and
 * calling setters reflectively.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.config.repository.ConfigSession;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.ErrorConstants;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryConnection;
import com.dalmeto.management.config.repository.RepositoryStoreException;
import com.dalmeto.management.config.repository.TopologySession;

import java.net.URI;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A <code>RepositoryImpl</code> (configuration repository) is a persistent store for user
 * management configuration objects. A configuration repository can store multiple
 * configurations for multiple deployments and multiple instances of such deployments.
 * The repository is provided with configuration metadata. Based on that metadata and user
 * configuration data, the repository creates, updates and removes configuration objects.
 * <p>
 * User management application instances find their configuration by using a <i>config session </i>
 * ({@link ConfigSession}). User management applications retrieve instances of {@link Deployment} and
 * {@link Instance} interfaces supplied by that session. Then those instances are used to retrieve
 * the necessary information about the configuration.
 * <p>
 * The configuration repository is created using a given URI, with optional user credentials and an optional map of properties.
 * <p>
 */
public class RepositoryImpl implements Repository, RepositoryConnection, java.io.Serializable {

    private static final long serialVersionUID = 381589765614112660L;

    public static final String copyright =
    "Licensed Materials -- Property of Sample Vendor\n"
        + "(c) Copyright Sample Vendor 2005, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Sample Vendor.";

    /**
     * Values of uriType: JNDITYPE means the whole URI is looked up as a JNDI data source name, and
     * JDBCTYPE means getConnection loads a driver and connects directly.
     */
    private static final String JNDITYPE = "JndiType";
    private static final String JDBCTYPE = "JdbcType";
    private final static String EXCEPTION_INVALID_URI_FORMAT = "Exception_RepositoryImpl_InvalidURIFormat";
    private final static String EXCEPTION_GET_CONNECTION_FAILED = "Exception_RepositoryImpl_GetDatasourceFailed";

    /**
     * Passed to every session this repository creates; getConnection takes its login details from
     * the URI instead.
     */
    private String user;
    /**
     * One cached connection per thread for this repository. getConnection fills it, and
     * releaseConnnection, commitTransaction and rollbackTransaction clear it.
     */
    public transient ThreadLocal connection = new ThreadLocal();

    private Map params;

    private String uriType;
    private URI uri;
    /**
     * Set by close and read only by checkIfClosed, so getConnection and the transaction methods
     * still run after close.
     */
    private boolean isClosed = false;

    private static final IDWLLogger logger = DWLLoggerManager.getLogger(RepositoryImpl.class);

    private static final String EXCEPTION_CREATE_CONNECTION_FAILED = "Exception_RepositoryImpl_CreateConnectionFailed";

    /**
     * getConnection appends "." and the database type to form the driver property key, e.g.
     * "repository.jdbc.driver.db2".
     */
    private static final String REPOSITORY_JDBC_DRIVER = "repository.jdbc.driver";

    public RepositoryImpl() {
        super();
    }

    /**
      * Constructs a config repository using the given database URI and an optional user name
      *
      * @param uri The URI of the database (never <code>null</code>)
      * @param user The user to use when connecting to the database
      * @throws ConfigurationRepositoryException
      */
    public RepositoryImpl(URI uri, String user) throws ConfigurationRepositoryException {
        init(uri, user, null);
    }

    /**
     * Constructs a config repository using the given database URI an optional credentials and an optional map
     *
     * @param uri The URI of the database (never <code>null</code>)
     * @param user The user to use when connecting to the database
     * @param params Additional map parameters that can be used
     * @throws ConfigurationRepositoryException
     */
    public RepositoryImpl(URI uri, String user, Map params) throws ConfigurationRepositoryException {
        init(uri, user, params);
    }

    @Override
    public void close() {

        // Closes no connection; it only makes later session-creation calls throw
        // IllegalStateException.
        isClosed = true;

    }

    @Override
    public ConfigSession createConfigSession(Deployment deployment) {
        checkIfClosed();
        // The cast requires a DeploymentImpl, and any other Deployment implementation fails with
        // ClassCastException; the read variants below differ only in passing true as the last
        // argument.
        return new ConfigSessionImpl(this, (DeploymentImpl) deployment, user, false);
    }

    @Override
    public ConfigSession createConfigSession(Instance instance) {
        checkIfClosed();
        return new ConfigSessionImpl(this, (InstanceImpl) instance, user, false);
    }

    @Override
    public ConfigSession createReadConfigSession(Deployment deployment) {
        checkIfClosed();
        return new ConfigSessionImpl(this, (DeploymentImpl) deployment, user, true);
    }

    @Override
    public ConfigSession createReadConfigSession(Instance instance) {
        checkIfClosed();
        return new ConfigSessionImpl(this, (InstanceImpl) instance, user, true);
    }

    @Override
    public TopologySession createReadTopologySession() throws ConfigurationRepositoryException {
        checkIfClosed();
        return new TopologySessionImpl(this, user, true);
    }

    /**
     * Shared guard for all five session factories: once close has run, it logs and throws
     * IllegalStateException.
     */
    private void checkIfClosed() {
        if (isClosed) {
            if (logger.isErrorEnabled()) {
                logger.error(ErrorConstants.CLOSED_ERROR);
            }
            throw new IllegalStateException(ErrorConstants.CLOSED_ERROR);
        }
    }

    @Override
    public TopologySession createTopologySession() throws ConfigurationRepositoryException {
        checkIfClosed();
        return new TopologySessionImpl(this, user, false);
    }

    /**
     * Returns the calling thread's cached connection if it is still open. Otherwise it opens a new
     * one, either from the JNDI data source or from a driver named in BootstrapConfig, and caches
     * it for the thread.
     */
    @Override
    public Connection getConnection() throws ConfigurationRepositoryException {

        DataSource datasource = null;
        // Each thread sees only its own cached entry, so concurrent threads do not share a
        // connection through this field.
        Connection con = (Connection) connection.get();

        if ((con != null)) {
            try {
                // An open cached connection is reused; a closed one is discarded and a new one is
                // opened below.
                if (!con.isClosed()) {
                    return con;
                }
                connection.set(null);
            } catch (SQLException e) {
                logger.error(e);
                if (logger.isErrorEnabled()) {
                    logger.error(e.toString());
                }
                throw new ConfigurationRepositoryException(e);
            }
        }

        try {
            // For JNDI the whole URI string is the lookup name, and the data source's
            // getConnection is called without credentials.
            if (uriType.equals(JNDITYPE)) {
                datasource = getDataSourceFromJNDIURI(uri);
                con = datasource.getConnection();
            } else if (uriType.equals(JDBCTYPE)) {
                //get the database driver type
                String uriStr = uri.toString();
                String schemeSpecificPart = uri.getSchemeSpecificPart();
                String dbType = new URI(schemeSpecificPart).getScheme();

                //get the corresponding driver class
                String driverName = BootstrapConfig.getString(REPOSITORY_JDBC_DRIVER + "." + dbType);
                // The catch below wraps any failure here into RepositoryStoreException. This
                // covers BootstrapConfig having no driver for this type, or a driver class that
                // cannot be loaded or instantiated.
                Class driverC = Class.forName(driverName);
                Driver driver = (Driver) driverC.newInstance();
                //parse the URL to get the database name
                String dbUrl = uriStr.substring(0, uriStr.lastIndexOf(":"));
                if (logger.isFineEnabled()) {
                    logger.fine("database url is " + dbUrl);
                }
                String infoStr = uriStr.substring(uriStr.lastIndexOf(":") + 1);
                StringTokenizer infoSringTokenizer = new StringTokenizer(infoStr, ";");
                //get the user and password
                Properties info = new Properties();

                while (infoSringTokenizer.hasMoreTokens()) {
                    String token = infoSringTokenizer.nextToken();
                    // A token with no "=" makes indexOf return -1 and substring throw, which also
                    // ends in RepositoryStoreException; a value may itself contain "=" because
                    // only the first one splits.
                    String key = token.substring(0, token.indexOf("="));
                    String value = token.substring(token.indexOf("=") + 1);
                    info.setProperty(key, value);
                    if (logger.isFineEnabled()) {
                        // The value of a key named password, in any letter case, is masked in the
                        // log.
                        logger.fine("database " + key + " is " + (key.trim().equalsIgnoreCase("password") ? "****" : value));
                    }
                }

                // Driver.connect returns null when the driver does not accept the URL.
                con = driver.connect(dbUrl, info);
                if (con == null) {
                    throw new SQLException("The driver " + driverName + " does not accept " + dbUrl);
                }
            }
        } catch (Exception e) {
            // Every failure in either branch, checked or unchecked, is logged and rethrown as
            // RepositoryStoreException, and nothing is cached for the thread.
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(e.getLocalizedMessage());
            }
            throw new RepositoryStoreException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_CREATE_CONNECTION_FAILED), e);
        }

        // Cached so later calls on this thread, including the transaction methods, get the same
        // connection.
        connection.set(con);
        if (logger.isFineEnabled()) {
            String dburi = uri.toString();
            // The first pattern is greedy and runs to the last semicolon, so "password=p;x=y;"
            // becomes "password=****;". The second covers a password at the very end, turning
            // "user=u;password=p" into "user=u;password=****".
            dburi = dburi.replaceAll("password=.*;", "password=****;");
            dburi = dburi.replaceAll("password=.*", "password=****");
            logger.fine("Configuration Repository connected to database at {0} " + dburi);
        }
        return con;
    }

    /**
     * Closes the connection only when it is open in auto-commit mode. A connection with
     * auto-commit off, as during a transaction, is left open and stays cached so the transaction
     * continues on it. For a null or already closed connection, nothing is closed but the thread's
     * cache entry is still cleared.
     */
    @Override
    public void releaseConnnection(Connection con) throws ConfigurationRepositoryException {

        try {
            //			 if the connection is not closed and ther autocommit
            // mode is not set then can't close the connection
            if (((con == null) || (con.isClosed() == true) || (con.getAutoCommit() == true))) {
                if (con != null && con.isClosed() == false) {
                    if (logger.isFineEnabled()) {
                        logger.fine("Configuration Repository database connection closed");
                    }
                    con.close();
                    con = null;
                }
            } else
                return;

        } catch (SQLException e) {
            logger.error(e);
            throw new ConfigurationRepositoryException(e);
        }

        // Reached after a close or when there was no open connection, so the next getConnection on
        // this thread opens a fresh one.
        connection.set(null);
    }

    /**
     * Turning auto-commit off is what makes releaseConnnection keep the connection cached, so all
     * work until commitTransaction or rollbackTransaction runs on this one connection.
     */
    void beginTransaction() throws ConfigurationRepositoryException {
        try {
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
            throw new ConfigurationRepositoryException(e);
        }
    }

    /**
     * Commits on the thread's cached connection; without a prior beginTransaction it commits on
     * whatever connection getConnection returns.
     */
    void commitTransaction() throws ConfigurationRepositoryException {
        Connection con = null;
        try {
            con = getConnection();
            con.commit();
        } catch (SQLException e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
            throw new ConfigurationRepositoryException(e);
        } finally {
            try {
                // Auto-commit is restored even when commit fails, so a connection that survives is
                // back in the mode in which releaseConnnection closes it.
                if (con != null)
                    con.setAutoCommit(true);
            }
            catch (SQLException e) {
                logger.info(e);
            }
            ConfigUtils.clean(con, null, null);

            // Starts as true, so the cache entry is also cleared when no connection was obtained
            // or its state cannot be read; an open connection stays cached for the thread.
            boolean isConClosed = true;
            try {
				if (con != null) {
					isConClosed = con.isClosed();
				}
			}
			catch (SQLException e) {
				logger.info(e);
			}

            if (isConClosed) {
                connection.set(null);
            }
        }
    }

    /**
     * Rolls back on the thread's connection and always clears the cache entry, so the next
     * getConnection on this thread opens a new connection.
     */
    void rollbackTransaction() throws ConfigurationRepositoryException {
        Connection con = null;
        try {
            con = getConnection();
            con.rollback();
        } catch (SQLException e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(e.toString());
            }
            throw new ConfigurationRepositoryException(e);
        } finally {
            ConfigUtils.clean(con, null, null);
            connection.set(null);
        }
    }

    /**
     * The whole URI string is the JNDI name, e.g. "java:comp/env/jdbc/ConfigDS"; a failed lookup
     * becomes ConfigurationRepositoryException with the URI in its message.
     */
    private DataSource getDataSourceFromJNDIURI(URI uri) throws ConfigurationRepositoryException {
        DataSource ds = null;

        try {
            Context initialContext = new InitialContext();
            ds = (DataSource) initialContext.lookup(uri.toString());
        } catch (NamingException e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_GET_CONNECTION_FAILED, new Object[] { uri }) + e);
            }
            throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_GET_CONNECTION_FAILED, new Object[] { uri }), e);
        }

        return ds;
    }

    /**
     * Builds a data source from a JDBC URI in the db2 or oracle form. It parses server, port,
     * database name, user and password, creates the vendor class by name and calls its setters
     * reflectively. Any other database type, and any parse or reflection failure, ends in
     * ConfigurationRepositoryException.
     */
    private DataSource getDataSourceFromJDBCURI(URI uri) throws ConfigurationRepositoryException {

        String schemeSpecific = uri.getSchemeSpecificPart();

        DataSource datasource = null;
        try {
            URI subUri = new URI(schemeSpecific);

            String dbType = subUri.getScheme();
            String subSchemeSpecific = subUri.getSchemeSpecificPart();

            String serverName = "localhost";
            String portNumber = "";
            String dbName = "";
            String userName = "";
            String password = "";
            String serverUserInfoStr = "";
            String driverType = "";

            //the second part of the subscheme specific is specific to the DB
            //vender
            //so, treate them respectively
            //to create the correct datatsource according to the DB vender

            Class dsClass = null;
            //DB2
            if (dbType.equalsIgnoreCase("db2")) {
                dsClass = Class.forName("COM.ibm.db2.jdbc.DB2DataSource");

                boolean aliasJDBCURI = true;
                // A "//" prefix selects the host form: "//host:50000/DB;user=u;password=p" gives
                // server "host", port "50000" and property string "DB;user=u;password=p". Without
                // it, as in "DB;user=u", the whole part is the property string and the server
                // stays "localhost".
                if (subSchemeSpecific.startsWith("//")) {
                    aliasJDBCURI = false;
                }

                if (!aliasJDBCURI) {
                    String subSchemeSpecific1 = subSchemeSpecific.substring(subSchemeSpecific.indexOf("//") + 2, subSchemeSpecific.lastIndexOf("/"));

                    if (subSchemeSpecific1.indexOf(":") == -1) {
                        serverName = subSchemeSpecific1;
                        portNumber = "";
                    } else {
                        serverName = subSchemeSpecific1.substring(0, subSchemeSpecific1.indexOf(":"));
                        portNumber = subSchemeSpecific1.substring(subSchemeSpecific1.indexOf(":") + 1);
                    }
                    String subSchemeSpecific2 = subSchemeSpecific.substring(subSchemeSpecific.lastIndexOf("/") + 1);
                    serverUserInfoStr = subSchemeSpecific2;
                } else
                    serverUserInfoStr = subSchemeSpecific;
            }
            //ORACLE
            else if (dbType.equalsIgnoreCase("oracle")) {

                dsClass = Class.forName("oracle.jdbc.pool.OracleDataSource");

                // Example: "thin:@host:1521:DB;user=u" gives driverType "thin", server "host",
                // port "1521" and property string "DB;user=u"; only the first two colon tokens of
                // the server info are used, and the property string must hold no colon because the
                // last colon ends the server info.
                driverType = subSchemeSpecific.substring(0, subSchemeSpecific.indexOf(":@"));

                String serverInfoStr =
                    subSchemeSpecific.substring(subSchemeSpecific.indexOf("@") + 1, subSchemeSpecific.lastIndexOf(":"));

                //get the serverInfo

                StringTokenizer st = new StringTokenizer(serverInfoStr, ":");

                int count = 0;
                while (st.hasMoreElements()) {
                    count++;
                    String eleStr = (String) st.nextElement();
                    if (count == 1)
                        serverName = eleStr;
                    if (count == 2)
                        portNumber = eleStr;
                }

                serverUserInfoStr = subSchemeSpecific.substring(subSchemeSpecific.lastIndexOf(":") + 1);

            } else
                throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_INVALID_URI_FORMAT));

            StringTokenizer st = new StringTokenizer(serverUserInfoStr, ";");
            while (st.hasMoreElements()) {
                String eleStr = (String) st.nextElement();
                // A token without "=" is the database name, and the last such token wins; keys are
                // matched by prefix, so any key starting with "user" sets the user name.
                if ((eleStr.indexOf("=") == -1))
                    dbName = eleStr;
                else {
                    String eleValue = eleStr.substring(eleStr.indexOf("=") + 1).trim();
                    if (eleStr.startsWith("user")) {
                        userName = eleValue;
                    } else if (eleStr.startsWith("password")) {
                        password = eleValue;
                    }
                }
            }

            datasource = (DataSource) dsClass.newInstance();

            java.lang.reflect.Method[] methods = datasource.getClass().getMethods();
            Object[] params = new Object[1];
            // Every public method with a matching name is invoked with one argument. An empty port
            // skips setPortNumber, a non-numeric port throws NumberFormatException from new
            // Integer, and that exception is wrapped below.
            for (int i = 0; i < methods.length; i++) {
                java.lang.reflect.Method method = methods[i];
                String methodName = method.getName();
                if (methodName.equals("setServerName")) {
                    params[0] = serverName;
                    method.invoke(datasource, params);
                } else if (methodName.equals("setPortNumber")) {
                    if (!portNumber.equals("")) {
                        params[0] = new Integer(portNumber);
                        method.invoke(datasource, params);
                    }
                } else if (methodName.equals("setDatabaseName")) {
                    params[0] = dbName;
                    method.invoke(datasource, params);
                } else if (methodName.equals("setUser")) {
                    params[0] = userName;
                    method.invoke(datasource, params);
                } else if (methodName.equals("setPassword")) {
                    params[0] = password;
                    method.invoke(datasource, params);
                } else if (methodName.equals("setDriverType") && dbType.equalsIgnoreCase("oracle")) {
                    params[0] = driverType;
                    method.invoke(datasource, params);
                }
            }

        } catch (Exception e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error("Failed to create a connection to " + uri + e);
            }
            throw new ConfigurationRepositoryException("Failed to create a connection to " + uri, e);
        }

        return datasource;
    }

    private void init(URI uri, String user, Map params) throws ConfigurationRepositoryException {
        this.user = user;
        this.uri = uri;
        this.params = params;

        if (logger.isFineEnabled()) {
            logger.fine("Database URI is " + String.valueOf(uri).replaceAll("password=.*;", "password=****;").replaceAll("password=.*", "password=****"));
        }

        String scheme = uri.getScheme();
        // A URI with no scheme that begins with "jdbc", such as "jdbc/ConfigDS", is treated as a
        // JNDI name, as is a "java:" URI. Only a "jdbc:" scheme, compared without case, selects a
        // direct driver connection; any other scheme is rejected.
        if (scheme == null && uri.toString().startsWith("jdbc")) {
            uriType = JNDITYPE;
        } else if ("java".equalsIgnoreCase(scheme)) {
            uriType = JNDITYPE;
        } else if ("jdbc".equalsIgnoreCase(scheme)) {
            uriType = JDBCTYPE;
        } else {
            if (logger.isErrorEnabled()) {
                logger.error(ErrorConstants.URI_IS_INVALID);
            }
            throw new ConfigurationRepositoryException(ErrorConstants.URI_IS_INVALID);
        }

    }

}
