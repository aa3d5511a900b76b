/*
 * Declares how a Repository is obtained from a URI and a user name, optionally with an extra
 * untyped properties map; both overloads report failure through ConfigurationRepositoryException.
 */
package com.dalmeto.management.config.repository;

import java.net.URI;
import java.util.Map;

public interface RepositoryFactory {
	public final static String copyright = "Licensed Materials -- Property of Example Software Co.\n"
		+ "(c) Copyright Example Software Co. 2006, 2011\nUS Government Users Restricted Rights - "
		+ "Use, duplication or disclosure restricted by GSA ADP " + "Schedule Contract with Example Software Co.";

	Repository getRepository(URI url, String user) throws ConfigurationRepositoryException;

	Repository getRepository(URI url, String user, Map properties) throws ConfigurationRepositoryException;
}
