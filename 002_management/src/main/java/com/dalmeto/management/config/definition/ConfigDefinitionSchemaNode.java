package com.dalmeto.management.config.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a configuration definition schema, defined by an xsd:element.
 */
public class ConfigDefinitionSchemaNode extends ConfigDefinitionSchemaElement {

	private final List<ConfigDefinitionSchemaNode> childNodes = new ArrayList<ConfigDefinitionSchemaNode>();

	public ConfigDefinitionSchemaNode(String name) {
		super(name);
	}

	/**
	 * @return the child nodes in the order the schema defines them
	 */
	public List getAllChildNodes() {
		return childNodes;
	}

	ConfigDefinitionSchemaNode getChildNode(String name) {
		for (ConfigDefinitionSchemaNode child : childNodes) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}
}
