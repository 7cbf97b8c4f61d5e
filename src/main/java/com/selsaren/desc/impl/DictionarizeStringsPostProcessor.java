/*
 * Adds a DICTIONARY optimization to each non-key, non-array field whose literal content type is
 * 144, skipping fields that are already the sole field of a DICTIONARY or INDEX optimization.
 * Stores are rebuilt with the extra optimizations appended, and references pass through unchanged.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Automatically dictionarize all non-key, non-array fields of content type 144 that do not have
 * a single-field "Index" or "Dictionary" optimization.
 */
public class DictionarizeStringsPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		Collection<IStoreDescription> storeDescriptions = new LinkedList<>();

		for (IStoreDescription storeDescription : original.getStoreDescriptions()) {
			// Fill string fields
			Set<String> stringFields = new LinkedHashSet<String>();
			for (IFieldDescription field : storeDescription.getFields()) {
				// Key fields are left out before the type is looked up, so keys never receive a
				// dictionary here.
				final String fieldName = field.getName();

				// Skip key field
				if (storeDescription.getKeyFields().contains(fieldName)) {
					continue;
				}

				// Find field type
				final ILiteralType type = LiteralType.getType(field.getDataType());

				// Finally apply test
				if (!type.isArray()) {
					final int contentType = type.getContentType();
					// Unlike DictionarizeObjectsPostProcessor, only content type 144 qualifies, so
					// fields of type 128 keep their current optimizations.
					if (contentType == 144) {
						stringFields.add(fieldName);
					}
				}
			}

			// Remove fields which already have a dictionary or index optimization
			for (IOptimizationDescription optimDesc : storeDescription.getOptimizationDescriptions()) {
				final IOptimizationDescription.Optimization optimType = optimDesc.getType();
				// A field that appears only in a multi-field optimization stays a candidate; for
				// example, an INDEX on fields a and b removes neither a nor b.
				if (optimDesc.getFieldsNames().size() == 1) {
					if (IOptimizationDescription.Optimization.DICTIONARY == optimType || IOptimizationDescription.Optimization.INDEX == optimType) {
						stringFields.remove(optimDesc.getFieldsNames().get(0));
					}
				}
			}

			// Now update the store description
			Collection<IOptimizationDescription> allOptimizations = new LinkedList<>(storeDescription.getOptimizationDescriptions());
			// New entries follow the existing optimizations and keep the order in which the fields
			// were declared.
			for (String fieldName : stringFields) {
				IOptimizationDescription optimDesc = new OptimizationDescription(fieldName, IOptimizationDescription.Optimization.DICTIONARY);
				allOptimizations.add(optimDesc);
			}

			// Each store is rebuilt even when no field qualified, so the result never shares store
			// description objects with the input.
			IStoreDescription processedStoreDescription = new StoreDescription(storeDescription.getName(),
					storeDescription.getKeyFields(),
					storeDescription.getFields(),
					storeDescription.getStorageType(),
					storeDescription.getPartitioning(),
					allOptimizations,
					storeDescription.updateOnlyIfDifferent(),
					storeDescription.getChunkSize(),
					storeDescription.getDuplicateKeyWithinTransaction(),
					storeDescription.getRemoveUnknownKeyBehavior(),
					storeDescription.getProperties(),
					storeDescription.getNumaSelector(),
					storeDescription.shouldCompressIndexes());

			storeDescriptions.add(processedStoreDescription);
		}

		// References are handed over unchanged.
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}
}
