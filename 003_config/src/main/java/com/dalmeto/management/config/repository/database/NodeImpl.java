package com.dalmeto.management.config.repository.database;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.config.repository.ConfigurationRepositoryException;
import com.dalmeto.management.config.repository.DuplicateElementException;
import com.dalmeto.management.config.repository.ErrorConstants;
import com.dalmeto.management.config.repository.Item;
import com.dalmeto.management.config.repository.Node;

import java.util.Date;
import java.util.Iterator;

/**
 * Concrete <code>Node</code> item for the database repository.
 */
public class NodeImpl extends Node 
{
	public static final String copyright = "Licensed Materials -- Property of Example Corp.\n(c) Copyright Example Corp. 2005, 2014\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
	
	private static final long serialVersionUID = -5346796260254115055L;
	
	private static final IDWLLogger logger = DWLLoggerManager
		.getLogger(NodeImpl.class);
	
	private Long id; 
	private RepositoryImpl repository;
	
	private static final String EXCEPTION_DUPLICATE_ITEM = 
		"Exception_NodeImpl_DuplicateItem";
	private static final String EXCEPTION_DUPLICATE_NODE =
		"Exception_NodeImpl_DuplicateNode";
	
	/**
	 * Constructs a new, empty <code>NodeImpl</code> object.
	 * 
	 * @param repository
	 *            The repository partition that contains this node.
	 * @param id          
     *            The node's record ID in the database.
	 * @param name
	 *            The name of this node relative to its parent node.
	 * @param parent
	 *            The parent node.
	 * @param isNew
	 *            Flags this node as new (not yet persisted to the database).
	 * @param lastUpdateUser
	 *            The user who performed the last update.
	 * @param readOnly
	 *            Flags the node as read-only.
	 */
	public NodeImpl(RepositoryImpl repository,
					Long id, 
					String name, 
					Node parent, 
					boolean isNew, 
					String lastUpdateUser,
					boolean readOnly)
	{
		super(name, parent, isNew, lastUpdateUser, readOnly);
		this.id = id;
		this.repository = repository;
	}

	/**
	 * Gets the node's record ID in the database.
	 * 
	 * @return A <code>Long</code> object representing the record
	 *         ID of this node in the database.
	 */
	public Long getId()
	{
		return id;
	}
	
	public void setLastUpdateDate(Date date)
	{
		lastUpdateDate = date;
	}
	
	public void setLastUpdateUser(String user)
	{
		lastUpdateUser = user;
	}
	
	public Item addItem(String name, 
						String value, 
						String valueDefault,
						boolean isNew,
						boolean isDynamic) 
	throws ConfigurationRepositoryException
	{
		// Only new elements are checked against read-only, so elements that are not new can still
		// be attached to a read-only node.
		if (isNew)
		{
			checkIfReadOnly();
		}
		
		Item resultItem = null;
		// The duplicate check uses the full name as given, before a canonical name is split into
		// parent and leaf.
		Item existItem = this.findItem(name);
		
		if (existItem == null)
		{
			if (name.indexOf("/") == -1) // relative name
			{	
				resultItem = this.addItemByRalativeName(name, value, valueDefault,
				 isNew, isDynamic);			
			}
			else // canonical name
			{	
				resultItem =this.addItemByCanonicalName(name, value, valueDefault,
				 isNew, isDynamic);
			}		
		}
		else
		{
			/*
			 * If the item name is already associated with an item on the target
			 * node, a new item is not added and a DuplicateElementException
			 * is thrown.
			 */
			throw new DuplicateElementException(
				ResourceBundleHelper.resolve(
				    "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					EXCEPTION_DUPLICATE_ITEM, new Object[]{name}));
		}
		return resultItem;
	}
	
	public Item addItem(String name, 
						String value, 
						String valueDefault,
						boolean isNew,
						boolean isDynamic,
						boolean isExtended) 
	throws ConfigurationRepositoryException
	{
		// Extended items skip the duplicate check and are attached to the root node.
		if( !isExtended )
		{
			return addItem(name,value,valueDefault,isNew,isDynamic);
		} 
		else
		{
			return addExtendedItem(name,value,valueDefault,isNew,isDynamic);
		}
	}
	
	public Node addNode(String name, boolean isNew) 
	throws ConfigurationRepositoryException
	{
		if (isNew)
		{
			checkIfReadOnly();
		}
		
		Node resultNode = null;
		Node existNode = this.findNode(name);
		
		if (existNode == null)
		{
			if (name.indexOf("/") == -1) // relative name
			{	
				resultNode = this.addNodeByRelativeName(name, isNew);			
			}
			else // canonical name
			{	
				resultNode = this.addNodeByCanonicalName(name, isNew);
			}					
		}
		else
		{
			/*
			 * If the node name is already associated with a node on the target
			 * node, a new node is not added and a DuplicateElementException
			 * is thrown.
			 */
			throw new DuplicateElementException(
				ResourceBundleHelper.resolve(
				    "com.dalmeto.management.config.repository.nl.ConfigurationRepositoryStrings",
					EXCEPTION_DUPLICATE_NODE, new Object[]{name}));
		}	
		return resultNode;
	}
	
	public Item loadItem(String name) throws ConfigurationRepositoryException
	{
		// Lookups always start at the root, whatever node they are called on.
		Node root = this.getRootNode();
		
		return root.getItem(name);
	}
	
	public Node loadNode(String name) throws ConfigurationRepositoryException
	{
		Node root = this.getRootNode();

		return root.getNode(name);
	}
		
	public void save() throws ConfigurationRepositoryException
	{
		// A read-only node throws before any child is written.
		checkIfReadOnly();
		
		//Save deleted items
		for (Iterator itemIterator = (this.childItems).iterator(); itemIterator
		.hasNext();)
		{
		   // Deleted items are written first and then dropped from childItems. An item is dropped
		   // even when its save returned early for lacking deployment and instance scope.
		   ItemImpl theItem = (ItemImpl) itemIterator.next();
		   if (theItem.isDeleted()) 
		   {
		   	   theItem.save();
		   	   itemIterator.remove();
		   }
		}
		
		//Save existing items
		for (Iterator itemIterator = (this.childItems).iterator(); itemIterator
		   .hasNext();)
		{
		   ItemImpl theItem = (ItemImpl) itemIterator.next();
		   theItem.save();
		}
		
		//Save existing nodes
		for (Iterator nodeIterator = (this.childNodes).iterator(); nodeIterator
		   .hasNext();)
		{
			// Child nodes save recursively and are removed from childNodes only after their own
			// save has run. This node's marker is cleared only after every child has saved, so an
			// exception from a child leaves it set.
			NodeImpl theNode = (NodeImpl) nodeIterator.next();
			theNode.save();
			if (theNode.isDeleted()) 
			{
			    nodeIterator.remove();
			}
		}
		//reset markers
		dirtyMarkers = 0;
	}	
	
	protected void checkIfReadOnly()
	{
		if (readOnly)
		{
			if (logger.isErrorEnabled())
			{
				logger.error(ErrorConstants.READ_ONLY_ERROR);
			}
			throw new IllegalStateException(ErrorConstants.READ_ONLY_ERROR);
		}
	}
	
	private Item addItemByCanonicalName(String name,
										 String value,
									     String valueDefault, 
										 boolean isNew, 
										 boolean isDynamic)
			throws ConfigurationRepositoryException
	{
		// find the leaf node for the parent node name and 
		// if not exist, create it
		int lastIndexOfSlash = name.lastIndexOf("/");		
		// Splits at the last slash: "/a/b/c" gives parent "/a/b" and item "c".
		String parentNodeName = name.substring(0, lastIndexOfSlash);
		String itemName = name.substring(lastIndexOfSlash+1);
		
		Node root = this.getRootNode();
		
		// A missing parent path is created through addNode, which applies the read-only check
		// again for new elements.
		Node thisParentNode = root.findNode(parentNodeName);
		
		if (thisParentNode == null)
		{
			//automatically add extended node
			thisParentNode = (this.addNode(parentNodeName, isNew));				
		}
		
		Item item = null;
		
		
		// New items start with a null id; ItemImpl generates one on insert.
		item = new ItemImpl(repository, null, itemName, 
						value, valueDefault, thisParentNode, isNew, lastUpdateUser, 
						readOnly, isDynamic);			
		
		thisParentNode.childItems.add(item);	
			
		return item;
	}

	private Item addItemByRalativeName(String name, 
										 String value,
										 String valueDefault, 
										 boolean isNew,
										 boolean isDynamic)
			throws ConfigurationRepositoryException
	{		
		Item item = null;
		
		try
		{
			item = new ItemImpl(repository, null, name, 
						value, valueDefault, this, isNew, lastUpdateUser,
						readOnly, isDynamic);			
			childItems.add(item);
		}
		catch (Exception e)
		{
			// Any exception raised while creating or attaching the item is rethrown as
			// ConfigurationRepositoryException.
			logger.error(e);
			if (logger.isErrorEnabled())
			{
				logger.error(e.getLocalizedMessage());
			}
			throw new ConfigurationRepositoryException(e);
		}
		
		return item;
	}

	private Node addNodeByCanonicalName(String name, 
										  boolean isNew)
			throws ConfigurationRepositoryException
	{
		int lastIndexOfSlash = name.lastIndexOf("/");
		
		Node childNode = null;
		// When the only slash is at index 0, as in "/a", the node is added as a child of the root
		// node.
		if (lastIndexOfSlash == 0) //directly under root node
		{
			String relativeName = name.substring(1);
			childNode = ((NodeImpl) this.getRootNode()).addNodeByRelativeName(relativeName, isNew);
		}
		else
		{
			// Missing parents are created through root.addNode, which comes back here until the
			// only slash is at index 0. For "/a/b/c" this creates "a" under the root, then "b"
			// under it, then "c" under "/a/b".
			String parentNodeName = name.substring(0, lastIndexOfSlash);
			String childNodeName = name.substring(lastIndexOfSlash+1);
			
			Node root = this.getRootNode();
			
			Node thisParentNode = root.findNode(parentNodeName);
			
			if (thisParentNode == null)
			{
				thisParentNode = root.addNode(parentNodeName, isNew);				
			}
		
			childNode = new NodeImpl(repository, null, childNodeName, 
					thisParentNode, isNew, lastUpdateUser, readOnly);					
			thisParentNode.childNodes.add(childNode);				
		}
		return childNode;
	}
	
	private Node addNodeByRelativeName(String name, 
										  boolean isNew) 
	{
		NodeImpl childNode = new NodeImpl(repository, null, name, this,
										  isNew, lastUpdateUser, readOnly);
		childNodes.add(childNode);
		return childNode;
	}

	public Item addExtendedItem(String name, 
									 String value, 
									 String valueDefault, 
									 boolean isNew,
									 boolean isDynamic) 
									 throws ConfigurationRepositoryException
	{
		//extended items are stored at the root and can be loaded with this.loadItem(name)
		if (isNew)
		{
			checkIfReadOnly();
		}
		// The item's parent is this node, but the item is held in the root's childItems and gets
		// no duplicate check. When this node is not the root, ItemImpl stores its canonical name.
		Item item = new ItemImpl(repository, null, name, value, valueDefault, this,
							 isNew, lastUpdateUser, readOnly, isDynamic);
		this.getRootNode().childItems.add(item);
		return item;
	}
}
