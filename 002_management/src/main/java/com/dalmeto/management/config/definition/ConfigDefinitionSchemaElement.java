package com.dalmeto.management.config.definition;

/**
 * An element of a configuration definition schema: a node or an item.
 */
public abstract class ConfigDefinitionSchemaElement {

	private final String name;

	protected ConfigDefinitionSchemaElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
