package com.syvirel.fwk.types;

import java.io.Serializable;

/**
 * A value of an {@link IPlugin}, found in it by its key.
 */
public interface IPluginValue extends Serializable {

	/**
	 * @return the key under which the plugin holds this value
	 */
	Object key();

	/**
	 * @return a description of this value, for humans
	 */
	String description();

}
