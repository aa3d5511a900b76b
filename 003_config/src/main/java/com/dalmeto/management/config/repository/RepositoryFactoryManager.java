package com.dalmeto.management.config.repository;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.BootstrapConfig;
import com.dalmeto.management.config.repository.constants.ResourceBundleNames;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The RepositoryFactoryManager class is used to manage the RepositoryFactory objects.
 * It looks up the registered RepositoryFactory according to the uri's protocol, and then 
 * creates the RepositoryFactory instance if it has not been created yet.
 * 
 */
public class RepositoryFactoryManager {
	/**
	 * Every failure, including the scheme check below, reaches the caller as a
	 * ConfigurationRepositoryException.
	 */
	public static final String copyright = "Licensed Materials -- Property of Example Vendor\n"
		+ "(c) Copyright Example Vendor 2005, 2011\n"
		+ "US Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Vendor.";

	/**
	 * logger declaration
	 */
	private static final IDWLLogger logger = DWLLoggerManager
		.getLogger(RepositoryFactoryManager.class);

	/**
	 * the name prefix of property
	 */
	private static final String FACTORY_KEY_PREFIX = "repository.factory.";
	/**
	 * message key used when the URI scheme is not supported
	 */
	private static final String EXCEPTION_SCHEME_NOT_SUPPORT = "Exception_RepositoryFactoryManager_SchemeNotSupport";
	
	/**
	 * Map object to maintain the RepositoryFactory instances already created, keyed by class name
	 */
	private static Map repositoryFactorys = new HashMap();
	
	/**
	 * Constructor of the RepositoryFactoryManager object.
	 */
	public RepositoryFactoryManager() {
		super();
	}


    /**
     * <p>
     * return the RepositoryFactory object.
     * </p><p>
     * This method will return the correct RepositoryFactory object according to
     * the URI's protocol, if the protocol is not supported, throw
     * ConfigurationRepositoryException. If the factory has already been created, return it, if not,
     * create the new one first, then put it in the Map. 
     * </p>
     * 
     * @param configURI
     *            the URI was used to provide repository access,  The format of the URI 
     *            looks like:
	 * 
     *                     config:      (we need a scheme specific part)
     *                     	local:
     *                     or:
     *                     	db:// or http://.... 
     *                     finally, the URI will be config:local: or config:db://localhost:9080/
     * 
     * @return a RepositoryFactory object
     * @throws IllegalArgumentException if configURI is null
     * @throws ConfigurationRepositoryException 
     */
	public static synchronized RepositoryFactory getRepositoryFactory(URI configURI) throws ConfigurationRepositoryException {
		RepositoryFactory repositoryFactory = null;
		if (configURI == null) {
			throw new IllegalArgumentException();
		}
		try {
			
			String uriScheme = configURI.getScheme(); 
			
			// all the URI used in the repository should start with 'config'
			if (!uriScheme.equalsIgnoreCase("config")) { //$NON-NLS-1$
				// This is thrown inside the try, so the catch below wraps it once more in a new
				// ConfigurationRepositoryException.
				throw new ConfigurationRepositoryException(ResourceBundleHelper.resolve(
						ResourceBundleNames.CONFIG_REPOSITORY_STRINGS,
						EXCEPTION_SCHEME_NOT_SUPPORT));
			}
			
			// this is the scheme of the part after config:, which may end there as in config:local:
			String adapterPart = configURI.getSchemeSpecificPart();
			String scheme = adapterPart.substring(0, adapterPart.indexOf(':'));
			
			// the factory class name is configured in the bootstrap properties
			// under the key "repository.factory." followed by the scheme
			String factoryClassName = BootstrapConfig.getString(FACTORY_KEY_PREFIX + scheme);
			
			// Instances are cached by class name, not by scheme, so two schemes configured with
			// the same class share one factory instance.
			if (repositoryFactorys.containsKey(factoryClassName)) {			
				 repositoryFactory = (RepositoryFactory) repositoryFactorys.get(factoryClassName);
			} else {
			// dynamically create a session factory for it
			Class factoryClass = Class.forName(factoryClassName);
			// The factory class needs a public no-argument constructor for newInstance to succeed.
			repositoryFactory = (RepositoryFactory) factoryClass.newInstance();
			repositoryFactorys.put(factoryClassName, repositoryFactory);

			}
		} catch (Exception e) {
			logger.error(e);
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new ConfigurationRepositoryException(e);
		}
		return repositoryFactory;
	}
}
