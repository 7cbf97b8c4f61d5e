package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPluginValue;

/**
 * {@link IPluginValue} keyed by its name.
 */
public class PluginValue implements IPluginValue {

	private static final long serialVersionUID = 1L;

	/** The name of this value, also its key */
	protected final String name;

	/**
	 * Constructor
	 * @param name the name of this value, also its key
	 */
	public PluginValue(String name) {
		this.name = name;
	}

	@Override
	public Object key() {
		// The name is the key, so a plugin replaces a value with another of the same name.
		return name;
	}

	@Override
	public String description() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name;
	}

}
