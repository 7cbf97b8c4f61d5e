/*
 * Adds a DICTIONARY optimization to each non-key, non-array field whose literal content type is
 * 128 or 144, unless that field is already the sole field of a DICTIONARY or INDEX optimization.
 * Each store is rebuilt with its other settings unchanged and the new optimizations appended after
 * its existing ones, and references pass through as they are.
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
 * Automatically dictionarize all non-key, non-array fields of content type 128 or 144 that do not have
 * a single-field "Index" or "Dictionary" optimization.
 */
public class DictionarizeObjectsPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		Collection<IStoreDescription> storeDescriptions = new LinkedList<>();

		for (IStoreDescription storeDescription : original.getStoreDescriptions()) {
			// Fill candidate fields
			Set<String> stringFields = new LinkedHashSet<String>();
			for (IFieldDescription field : storeDescription.getFields()) {
				final String fieldName = field.getName();

				// Skip key field
				if (storeDescription.getKeyFields().contains(fieldName)) {
					continue;
				}

				// Find field type
				final ILiteralType type = LiteralType.getType(field.getDataType());
				// A data type that LiteralType cannot resolve stops the whole process with
				// IllegalArgumentException rather than skipping the field.
				if (type == null) {
					throw new IllegalArgumentException("Invalid data type [" + field.getDataType()
							+ "] in field [" + field.getName() + "]");
				}

				// Finally apply test
				if (!type.isArray()) {
					final int contentType = type.getContentType();
					if (contentType == 128 || contentType == 144) {
						stringFields.add(fieldName);
					}
				}
			}

			// Remove fields which already have a dictionary or index optimization
			for (IOptimizationDescription optimDesc : storeDescription.getOptimizationDescriptions()) {
				final IOptimizationDescription.Optimization optimType = optimDesc.getType();
				// Only single-field optimizations count, so a field that sits inside a multi-field
				// index still gets its own dictionary.
				if (optimDesc.getFieldsNames().size() == 1) {
					if (IOptimizationDescription.Optimization.DICTIONARY == optimType || IOptimizationDescription.Optimization.INDEX == optimType) {
						stringFields.remove(optimDesc.getFieldsNames().get(0));
					}
				}
			}

			// Now update the store description
			Collection<IOptimizationDescription> allOptimizations = new LinkedList<>(storeDescription.getOptimizationDescriptions());
			// LinkedHashSet keeps field declaration order without duplicates, so the new entries
			// appear in the same order as the fields.
			for (String fieldName : stringFields) {
				IOptimizationDescription optimDesc = new OptimizationDescription(fieldName, IOptimizationDescription.Optimization.DICTIONARY);
				allOptimizations.add(optimDesc);
			}

			// Every store is rebuilt even when no field qualified; only the optimization list can
			// differ from the original.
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

		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}
}
