/*
 * Declares how a configuration repository hands out sessions: topology sessions, and config
 * sessions scoped to a Deployment or to an Instance, each paired with a separate read variant;
 * close ends use of the repository.
 */
package com.dalmeto.management.config.repository;

public interface Repository {
	public final static String copyright = "Licensed Materials -- Property of Example Software Co.\n" + "(c) Copyright Example Software Co. 2006, 2011\nUS Government Users Restricted Rights - " + "Use, duplication or disclosure restricted by GSA ADP Schedule "
		+ "Contract with Example Software Co.";

	TopologySession createTopologySession() throws ConfigurationRepositoryException;

	TopologySession createReadTopologySession() throws ConfigurationRepositoryException;

	ConfigSession createConfigSession(Deployment deployment) throws ConfigurationRepositoryException;

	ConfigSession createConfigSession(Instance instance) throws ConfigurationRepositoryException;

	ConfigSession createReadConfigSession(Deployment deployment) throws ConfigurationRepositoryException;

	ConfigSession createReadConfigSession(Instance instance) throws ConfigurationRepositoryException;

	/**
	 * Each session factory method above can throw ConfigurationRepositoryException, while close
	 * declares no checked exception.
	 */
	void close();
}
