package com.dalmeto.management.config.definition;

/**
 * An item of a configuration definition schema, defined by an xsd:attribute.
 */
public class ConfigDefinitionSchemaItem extends ConfigDefinitionSchemaElement {

	private final boolean dynamic;

	public ConfigDefinitionSchemaItem(String name, boolean dynamic) {
		super(name);
		this.dynamic = dynamic;
	}

	/**
	 * @return whether a change of the item takes effect at run time
	 */
	public boolean isDynamic() {
		return dynamic;
	}
}
