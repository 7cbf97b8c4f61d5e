package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.GraphUtils;
import com.selsaren.store.ConfigurationException;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Abstract base class for {@link IDatastoreSchemaDescriptionPostProcessor}.
 */
public abstract class ADatastoreSchemaDescriptionPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	/**
	 * Given a slash separated path, identifies the corresponding store and field. Throws exception for invalid paths.
	 *
	 * @param field
	 *            path to analyze
	 * @param strGraph
	 *            graph of store names, with the references as edges
	 *
	 * @return the store (first) and field (second) names
	 */
	protected IPair<String, String> getStoreAndFieldName(String field,
			IDirectedMultiGraph<String, String, String> strGraph) {
		// Read field
		final String[] splitField = field.split("/");
		// String.split drops trailing empty strings, so "Store/" yields one element and is
		// rejected here, while "/field" yields an empty base store name.
		if (splitField.length < 2) {
			throw new ConfigurationException("Too short path: " + field,
					"Should contain at least the base store name and the field name, separated by /.");
		}
		final String baseStore = splitField[0];
		// The last segment is always the field; everything between the first and last segments is
		// a reference name.
		final String fieldName = splitField[splitField.length - 1];

		// Special case for fields of the base store
		if (splitField.length == 2) {
			// With exactly two segments no reference is followed, so the base store is returned
			// without consulting the graph.
			return new Pair<>(baseStore, fieldName);
		}

		// References followed from the base store
		final List<String> referenceList = Arrays.asList(splitField).subList(1, splitField.length - 1);

		// For "A/r1/r2/f" the references r1 then r2 are followed from A, and the store they reach
		// owns f.
		try {
			final String storeName = GraphUtils.getKey(baseStore, referenceList, strGraph, "reference", "store");

			// Final result
			return new Pair<>(storeName, fieldName);
		} catch (IllegalArgumentException e) {
			// An unknown store or reference name surfaces as IllegalArgumentException from the
			// graph lookup and is rewrapped with the full path kept as cause.
			throw new ConfigurationException("Could not find store referenced by path '" + field + "'.",
					"Check that the name of the initial store and all reference names are correct. See cause for the exact issue.",
					e);
		}
	}
}
