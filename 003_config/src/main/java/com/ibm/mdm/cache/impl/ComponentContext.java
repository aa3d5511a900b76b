package com.ibm.mdm.cache.impl;

/**
 * Names the component whose caches a cache manager serves.
 */
public class ComponentContext {

	private final String component;

	public ComponentContext(String component) {
		this.component = component;
	}

	public String getComponent() {
		return component;
	}
}
