package com.syvirel.fwk.types.impl;

import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link IPlugin} whose values are found by their exact key or, failing that, by the first of its
 * {@link IVariablePluginValue}s, in the order they were added, that parses the key into a new
 * value (e.g. "date[yyyy-MM-dd]" from the "date[dd/MM/yyyy]" value).
 *
 * @param <T> the type of the values
 */
public class VariablePlugin<T extends IPluginValue> implements IPlugin<T> {

	private static final long serialVersionUID = 1L;

	/** The values, by key */
	protected final Map<Object, T> values = new ConcurrentHashMap<>();

	/** The values that parse keys, in the order they were added */
	protected final List<IVariablePluginValue> variableValues = new CopyOnWriteArrayList<>();

	@Override
	public void add(T value) {
		values.put(value.key(), value);
		if (value instanceof IVariablePluginValue) {
			variableValues.add((IVariablePluginValue) value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T valueOf(Object key) {
		// A null key finds nothing; ConcurrentHashMap cannot look it up.
		if (key == null) {
			return null;
		}
		final T value = values.get(key);
		// Only String keys are parsed; any other missing key gives null.
		if (value != null || !(key instanceof String)) {
			return value;
		}
		// The first variable value, in add order, that parses the key wins.
		for (IVariablePluginValue variableValue : variableValues) {
			// The parsed value is not stored, so each lookup of that key builds a new one.
			final IVariablePluginValue parsed = variableValue.parseKey((String) key);
			if (parsed != null) {
				return (T) parsed;
			}
		}
		return null;
	}

	@Override
	public Set<Object> keys() {
		return values.keySet();
	}

}
