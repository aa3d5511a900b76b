package com.dalmeto.management.config.client;

import com.dalmeto.management.config.cache.GenericCache;
import com.dalmeto.management.config.repository.Node;

/**
 * Class holds the node and config item for Single Node and Map respectively 
*  This class also maintains a Map for caching Item values based on XPath.
 **/

class ConfigContextImpl implements ConfigContext{
	//Maintains Nodes, type and associated Items in Repository
	private Node rootNode;
	
	//Maintains Item value based on XPath
	private GenericCache ConfigItemsMap;
	
	/**
	 * @param rootNode
	 */
	public ConfigContextImpl(Node rootNode) {
		super();
		// Each constructor sets only one field, so a context built from a Node has a null item
		// cache, and one built from a cache has a null root node.
		this.rootNode = rootNode;
		
	}
	/**
	 * Constructor to initialize Item Cache
	 * @param ConfigItemsMap
	 */
	public ConfigContextImpl(GenericCache ConfigItemsMap)
	{
		this.ConfigItemsMap = ConfigItemsMap;
	}
	/**
	 *Returns the Root Node of the tree structure of the Config Items  
	 */
    public Node getRootNode() {
		return rootNode;
	}
	/**
	 *Returns Cache Map
	 */
    public GenericCache getConfigItemsMap() {
		return this.ConfigItemsMap;
	}
	/**
	 *sets the Root Node of the tree structure of the Config Items 
	 */
	public Node setRootNode(Node theRootNode) {		
		// Returns the argument, not the root node it replaces.
		this.rootNode = theRootNode;
		return theRootNode;
	}
}
