/*
 * Hands out configuration repositories, caching one RepositoryImpl per requested URI in a
 * synchronized map so that repeated requests for the same URI share one instance. The two-argument
 * getRepository delegates to the three-argument one. That method rejects a null URI and returns
 * any cached entry. Otherwise it strips two outer scheme layers from the URI with
 * getRepositoryURI, then builds and caches a new repository.
 */
package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.RepositoryFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>RepositoryFactoryImpl</code>
 * is an object used to create connections to the Config Repository
 * @see RepositoryFactory
 */
public class RepositoryFactoryImpl implements RepositoryFactory {

    public static final String copyright =
    "Licensed Materials -- Property of Sample Vendor\n"
        + "(c) Copyright Sample Vendor 2005, 2011\n"
        + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
        + "Contract with Sample Vendor.";

    private static final IDWLLogger logger = DWLLoggerManager.getLogger(RepositoryFactoryImpl.class);

    /**
     * A Map of the repositories available, keyed by the requested URI
     */
    private Map repositories = Collections.synchronizedMap(new HashMap());

    private static final String ERROR_NULL_URI = "Error_RepositoryFactoryImpl_NullURI";
    private static final String EXCEPTION_NULL_URI = "Exception_RepositoryFactoryImpl_NullURI";

    @Override
    public Repository getRepository(URI uri, String user) throws ConfigurationRepositoryException {
        // Passes null params, so a repository created through this overload gets no parameter map.
        return getRepository(uri, user, null);
    }

    @Override
    public synchronized Repository getRepository(URI uri, String user, Map params) throws ConfigurationRepositoryException {
        if (uri == null) {
            if (logger.isErrorEnabled()) {
                	logger.error(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", ERROR_NULL_URI));
            }

            throw new IllegalArgumentException(ResourceBundleHelper.resolve("com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings", EXCEPTION_NULL_URI));
        }
        // A cache hit ignores user and params, so the values from the first request for that URI
        // stay in effect.
        if (repositories.containsKey(uri)) {
            return (Repository) repositories.get(uri);
        }
        // The cache key is the URI as requested, not the stripped one; if construction throws,
        // nothing is cached and the next call tries again.
        Repository repository = new RepositoryImpl(getRepositoryURI(uri), user, params);
        repositories.put(uri, repository);
        return repository;
    }

    /**
     * Strips the two outer scheme layers from the given URI
     * and returns the remaining part as the repository URI.
     *
     * @param uri
     * @return URI for the configuration repository
     */
    private URI getRepositoryURI(URI uri) throws ConfigurationRepositoryException {
        URI repositoryURI = null;
        try {
            String specificPart1 = uri.getSchemeSpecificPart();
            URI uri1 = new URI(specificPart1);

            String specificPart2 = uri1.getSchemeSpecificPart();
            repositoryURI = new URI(specificPart2);

            return repositoryURI;
        } catch (java.net.URISyntaxException e) {
            logger.error(e);
            if (logger.isErrorEnabled()) {
                logger.error(e.toString());
            }

            // A layer that is not valid URI syntax surfaces as ConfigurationRepositoryException
            // rather than URISyntaxException.
            throw new ConfigurationRepositoryException(e);
        }
    }
}
