package com.dalmeto.management.config.cache;

import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.Deployment;
import com.dalmeto.management.config.repository.Instance;
import com.dalmeto.management.config.repository.Repository;
import com.dalmeto.management.config.repository.database.DeploymentImpl;
import com.dalmeto.management.config.repository.database.InstanceImpl;
import com.dalmeto.management.config.repository.database.RepositoryImpl;

import java.util.HashMap;
import java.util.List;

/**
 * What the cache loaders ask of the running application: its repository, its name and version,
 * its deployment and instance, and their configuration items.
 */
public interface CachingLoaderHelper {

	Repository getRepository() throws ConfigurationRepositoryException;

	String getApplicationName();

	String getApplicationVersion();

	Deployment getDeployment() throws ConfigurationRepositoryException;

	Instance getInstance() throws ConfigurationRepositoryException;

	/**
	 * Fills the map with the deployment's configuration items by name, the instance's own items
	 * replacing the deployment's.
	 */
	void loadConfigItemsMap(HashMap oMap, DeploymentImpl deployment, InstanceImpl instance,
			RepositoryImpl repository) throws Exception;

	List refreshCache(Object keys) throws Exception;
}
