/*
 * Declares access to a configuration tree's root Node, which callers can both read and replace,
 * and to a GenericCache of configuration items that sits beside that tree.
 */
package com.dalmeto.management.config.client;

import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.repository.Node;

public interface ConfigContext {

    public static final String copyright = "Licensed Materials -- Property of Example Vendor\n" + "(c) Copyright Example Vendor 2006, 2011\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA " + "ADP Schedule Contract with Example Vendor.";

    Node getRootNode();

    GenericCache getConfigItemsMap();

    /**
     * Replaces the root Node; implementations decide which Node is returned.
     */
    Node setRootNode(Node rootNode);

}
