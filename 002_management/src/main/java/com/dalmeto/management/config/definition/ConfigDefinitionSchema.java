package com.dalmeto.management.config.definition;

import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.management.ManagementConstants;
import com.dalmeto.management.config.constants.ConfigurationConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The configuration definition of an application, parsed from its XSD config schema. The root
 * xsd:element MDMMergedConfiguration and the xsd:elements nested in it through
 * xsd:complexType/xsd:all are nodes; their xsd:attributes are items, dynamic where the attribute
 * carries dynamic="true".
 */
public class ConfigDefinitionSchema {

	private static final String BUNDLE = "com.dalmeto.management.config.nl.ManagementCommonStrings";
	private static final String EXCEPTION_ROOT_NOT_FOUND = "Exception_ConfigDefinitionSchema_RootNotFound";
	private static final String EXCEPTION_NAME_MISSING = "Exception_ConfigDefinitionSchema_NameMissing";
	private static final String EXCEPTION_NODE_NOT_FOUND = "Exception_ConfigDefinitionSchema_NodeNotFound";
	private static final String EXCEPTION_ITEM_NOT_FOUND = "Exception_ConfigDefinitionSchema_ItemNotFound";

	private ConfigDefinitionSchemaNode root;

	/** Items by the canonical name the repository stores, e.g. /IBM/Party/Search/maxResults */
	private final Map<String, ConfigDefinitionSchemaItem> items = new HashMap<String, ConfigDefinitionSchemaItem>();

	public ConfigDefinitionSchema(String schema)
			throws SAXException, NodeNotFoundException, NodeConformanceException {
		Element schemaElement;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			schemaElement = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(schema))).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			throw new SAXException(e);
		}
		for (Element element : children(schemaElement, "element")) {
			if (ConfigurationConstants.MERGEDROOT.equals(element.getAttribute("name"))) {
				root = new ConfigDefinitionSchemaNode(ConfigurationConstants.MERGEDROOT);
				readNode(element, root, "");
			}
		}
		if (root == null) {
			throw new NodeNotFoundException(ResourceBundleHelper.resolve(BUNDLE, EXCEPTION_ROOT_NOT_FOUND,
					new Object[] { ConfigurationConstants.MERGEDROOT }));
		}
	}

	/**
	 * Reads the items and child nodes of a node element; canonicalName is the node's name as the
	 * repository stores it, "" for the root.
	 */
	private void readNode(Element element, ConfigDefinitionSchemaNode node, String canonicalName)
			throws NodeConformanceException {
		for (Element complexType : children(element, ConfigurationConstants.COMPLEXTTYP)) {
			for (Element attribute : children(complexType, "attribute")) {
				String name = nameOf(attribute);
				boolean dynamic = Boolean.parseBoolean(
						attribute.getAttribute(ManagementConstants.CONFIG_DEFINITION_DYNAMIC_CONSTRAINT));
				items.put(canonicalName + ConfigurationConstants.ITEM_NAME_SEPERATOR + name,
						new ConfigDefinitionSchemaItem(name, dynamic));
			}
			for (Element all : children(complexType, ConfigurationConstants.ALL)) {
				for (Element childElement : children(all, "element")) {
					String name = nameOf(childElement);
					ConfigDefinitionSchemaNode child = new ConfigDefinitionSchemaNode(name);
					node.getAllChildNodes().add(child);
					readNode(childElement, child, canonicalName + ConfigurationConstants.ITEM_NAME_SEPERATOR + name);
				}
			}
		}
	}

	private static String nameOf(Element element) throws NodeConformanceException {
		String name = element.getAttribute("name");
		if (name.length() == 0) {
			throw new NodeConformanceException(ResourceBundleHelper.resolve(BUNDLE, EXCEPTION_NAME_MISSING,
					new Object[] { element.getTagName() }));
		}
		return name;
	}

	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(normalizeName(child.getNodeName()))) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/**
	 * @return the name without its namespace prefix and surrounding blanks, e.g. "element" for
	 * "xsd:element"
	 */
	public static String normalizeName(String name) {
		if (name == null) {
			return null;
		}
		String trimmed = name.trim();
		return trimmed.substring(trimmed.indexOf(':') + 1);
	}

	/**
	 * @param name an item's canonical name, e.g. /IBM/Party/Search/maxResults
	 * @param throwError whether an unknown name throws instead of giving null
	 * @return the item, or null for an unknown or extended name
	 */
	public ConfigDefinitionSchemaItem getItem(String name, boolean throwError)
			throws NodeNotFoundException, NodeConformanceException {
		ConfigDefinitionSchemaItem item = items.get(name);
		if (item == null && throwError) {
			throw new NodeNotFoundException(ResourceBundleHelper.resolve(BUNDLE, EXCEPTION_ITEM_NOT_FOUND,
					new Object[] { name }));
		}
		return item;
	}

	/**
	 * @param path a node path that starts with the root element, e.g. /MDMMergedConfiguration/IBM
	 * @param throwError whether an unknown path throws instead of giving null
	 */
	public ConfigDefinitionSchemaNode getNode(String path, boolean throwError)
			throws NodeNotFoundException, NodeConformanceException {
		String[] names = path.split(ConfigurationConstants.ITEM_NAME_SEPERATOR);
		ConfigDefinitionSchemaNode node = names.length > 1 && names[0].length() == 0
				&& names[1].equals(root.getName()) ? root : null;
		for (int i = 2; node != null && i < names.length; i++) {
			node = node.getChildNode(names[i]);
		}
		if (node == null && throwError) {
			throw new NodeNotFoundException(ResourceBundleHelper.resolve(BUNDLE, EXCEPTION_NODE_NOT_FOUND,
					new Object[] { path }));
		}
		return node;
	}
}
