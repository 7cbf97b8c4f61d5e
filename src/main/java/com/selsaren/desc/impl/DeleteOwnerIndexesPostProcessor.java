package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.syvirel.fwk.IPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Post-processor which rebuilds all references with the last reference flag set to false and, when forced,
 * removes all indexes of an owner store whose fields are exactly the owner fields of one of its references.
 */
public class DeleteOwnerIndexesPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	/**
	 * True if the matching owner indexes should be deleted, false to keep the store descriptions unchanged
	 */
	final boolean forceDelete;

	/**
	 * Constructor.
	 *
	 * @param forceDelete true if the matching owner indexes should be deleted, false to keep the store descriptions unchanged
	 */
	public DeleteOwnerIndexesPostProcessor(boolean forceDelete) {
		// When false, only the references are rebuilt and store descriptions pass through as they
		// are.
		this.forceDelete = forceDelete;
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// A HashSet drops references that compare equal once their last reference flag is reset to
		// false.
		final Collection<IReferenceDescription> newRefDescriptions = new HashSet<IReferenceDescription>();
		final Map<String, List<Set<String>>> ownerIndexedFields = new HashMap<String, List<Set<String>>>();

		for (IReferenceDescription refDesc : original.getReferenceDescriptions()) {

			// Create new reference
			final String ownerName = refDesc.getOwnerStore();
			// Every reference is recreated with the last reference flag forced to false, whatever
			// forceDelete is.
			newRefDescriptions.add(new ReferenceDescription(ownerName, refDesc.getTargetStore(), refDesc.getName(),
					refDesc.getFieldsMapping(), false));

			// Fill index fields
			final Set<String> ownerIndexFields = new HashSet<String>();
			for (IPair<String, String> fields : refDesc.getFieldsMapping()) {
				// Only the owner-side field of each mapping counts; target fields play no part in
				// the index match.
				ownerIndexFields.add(fields.getKey());
			}

			// Register the owner fields of this reference
			if (!ownerIndexedFields.containsKey(ownerName)) {
				ownerIndexedFields.put(ownerName, new ArrayList<>());
			}
			// A store owning several references keeps one field set per reference, duplicates
			// included.
			ownerIndexedFields.get(ownerName).add(ownerIndexFields);

		}

		// Now analyze all stores
		final Collection<IStoreDescription> newStoreDescriptions = new ArrayList<IStoreDescription>();
		if (this.forceDelete) {
			for (IStoreDescription storeDesc : original.getStoreDescriptions()) {
				// Owner fields of the references owned by this store
				final List<Set<String>> storeRefIndexFields = ownerIndexedFields.get(storeDesc.getName());

				// Inspect optimizations
				final Collection<IOptimizationDescription> newOptimDescriptions = new ArrayList<IOptimizationDescription>();
				// Stores that own no reference keep all their optimizations, handled in the else
				// branch below.
				if (storeRefIndexFields != null) {

					for (IOptimizationDescription optDesc : storeDesc.getOptimizationDescriptions()) {
						boolean removeThisGuy = false;

						// Only look for indexes
						if (optDesc.getType().equals(IOptimizationDescription.Optimization.INDEX)) {
							// Comparison is on sets, so field order and repeated names in the
							// index are ignored: an index on (b, a) matches a reference mapping a
							// and b.
							final Set<String> indexFields = new HashSet<String>(optDesc.getFieldsNames());

							for (Set<String> refFields : storeRefIndexFields) {
								// Only an exact match removes the index; an index over a subset or
								// superset of the reference fields is kept.
								if (refFields.equals(indexFields)) {
									removeThisGuy = true;
									break;
								}
							}
						}

						// Add unless we see an issue
						if (!removeThisGuy) {
							// Non-index optimizations such as dictionaries are always retained.
							newOptimDescriptions.add(optDesc);
						}
					}
				} else if (storeDesc.getOptimizationDescriptions() != null) {
					// No reference owned by this store: keep its optimizations
					newOptimDescriptions.addAll(storeDesc.getOptimizationDescriptions());
				}

				// Add new store
				newStoreDescriptions.add(new StoreDescription(storeDesc.getName(), storeDesc.getKeyFields(),
						storeDesc.getFields(), storeDesc.getStorageType(), storeDesc.getPartitioning(),
						newOptimDescriptions,
						storeDesc.updateOnlyIfDifferent(),
						storeDesc.getChunkSize(),
						storeDesc.getDuplicateKeyWithinTransaction(),
						storeDesc.getRemoveUnknownKeyBehavior(),
						storeDesc.getProperties(),
						storeDesc.getNumaSelector(),
						storeDesc.shouldCompressIndexes()));
			}
		} else {
			// Store descriptions are reused as-is, not copied.
			newStoreDescriptions.addAll(original.getStoreDescriptions());
		}

		return new DatastoreSchemaDescription(newStoreDescriptions, newRefDescriptions);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [forceDelete=");
		builder.append(this.forceDelete);
		builder.append(']');
		return builder.toString();
	}

}
