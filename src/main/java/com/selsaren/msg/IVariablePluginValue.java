package com.selsaren.msg;

import com.syvirel.fwk.types.IPluginValue;

/**
 * A plugin value that stands for a family of keys (e.g. "date[pattern]" for any pattern): a
 * variable plugin looks a key up in it when no value has that exact key.
 */
public interface IVariablePluginValue extends IPluginValue {

	/**
	 * Parses a key of this value's family into a new value.
	 *
	 * @param description the key to parse
	 * @return the value for that key, or null if the key is not of this value's family
	 */
	IVariablePluginValue parseKey(String description);

}
