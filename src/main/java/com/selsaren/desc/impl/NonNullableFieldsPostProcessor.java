package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.IPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processor marking the appropriate fields as non nullable.
 * Only the fields specified explicitly are marked as non nullable.
 *
 * Note: the fields keep their current default value. If a field marked as non
 * nullable has a null default value and its type has no global default value,
 * {@link #nonNullableFieldWithNullDefaultValueHandler(IStoreDescription, IFieldDescription)}
 * is called.
 */
public class NonNullableFieldsPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {
	/** Set of field names to be marked as not nullable */
	protected final Collection<String> fields;

	/**
	 * Creates a post processor which will mark the specified fields as not nullable
	 *
	 * @param fields The set of fields to be marked as not nullable
	 */
	public NonNullableFieldsPostProcessor(final Collection<String> fields) {
		this.fields = fields;
	}

	/**
	 * @return the set of nullable fields which will be marked as non nullable by this post
	 *         processor
	 */
	public Collection<String> getNonNullableFields() {
		return this.fields;
	}

	/**
	 * Returns a new schema description; stores with no listed field and every non-listed field are
	 * reused as the same objects, so only the affected stores are rebuilt.
	 */
	@Override
	public IDatastoreSchemaDescription process(final IDatastoreSchemaDescription original) {
		final Collection<? extends IStoreDescription> originalStores = original.getStoreDescriptions();

		final Map<String, Set<String>> nonNullableFields = new HashMap<String, Set<String>>();
		// The store graph exists so that getStoreAndFieldName can resolve each requested name
		// against the stores and the references between them.
		final DirectedMultiGraph<String, String, String> strGraph = new DirectedMultiGraph<String, String, String>();
		// In the first loop, all nodes are added to the graph.
		for (final IStoreDescription store : originalStores) {
			// All nodes go in first so that every reference added below finds both its owner and
			// target store already present.
			strGraph.addNode(store.getName(), store.getName());
		}
		// In the second loop, all edges are added, now that all nodes exist
		for (final IReferenceDescription ref : original.getReferenceDescriptions()) {
			strGraph.addEdge(ref.getOwnerStore(), ref.getTargetStore(), ref.getName());
		}

		// We fulfill (in nonNullableFields) the set of all the fields that need
		// to be marked as non nullable.
		for (final String nonNullableField : getNonNullableFields()) {
			// Each requested name becomes a (store, field) pair; a name listed twice lands once in
			// the per-store set, so duplicates are harmless.
			final IPair<String, String> storeAndFieldName = getStoreAndFieldName(nonNullableField, strGraph);
			Set<String> nonNullableFieldsForStore = nonNullableFields.get(storeAndFieldName.getLeft());
			if (nonNullableFieldsForStore == null) {
				nonNullableFieldsForStore = new HashSet<String>();
				nonNullableFields.put(storeAndFieldName.getLeft(), nonNullableFieldsForStore);
			}
			nonNullableFieldsForStore.add(storeAndFieldName.getRight());
		}

		final Collection<IStoreDescription> storeDescriptions = new LinkedList<IStoreDescription>();
		// We create store descriptions with the fields marked as not nullable.
		for (final IStoreDescription originalStore : original.getStoreDescriptions()) {
			// Stores are looked up by name, so a requested field whose store is absent from the
			// schema is silently ignored.
			final Set<String> nonNullableFieldsForThisStore = nonNullableFields.get(originalStore.getName());
			if (nonNullableFieldsForThisStore == null) {
				// No fields to mark as non nullable for this store: we keep the original description.
				storeDescriptions.add(originalStore);
			}
			else {
				final List<IFieldDescription> fieldDescriptionsWithConstraints = new ArrayList<IFieldDescription>(originalStore.getFields().size());
				for (final IFieldDescription originalFieldDescription : originalStore.getFields()) {
					final IFieldDescription fieldDescriptionWithConstraints;
					// Only nullable fields are rebuilt; a field that is already non nullable, or a
					// listed name matching no field of the store, leaves the store's field as it
					// was.
					if (originalFieldDescription.isNullable() && nonNullableFieldsForThisStore.contains(originalFieldDescription.getName())) {

						// The handler fires only when neither the field nor its type can supply a
						// value, i.e. the field would end up non nullable with no usable default.
						if (originalFieldDescription.getDefault() == null) {
							final ILiteralType type = LiteralType.getType(originalFieldDescription.getDataType());
							if (Records.getGlobalDefaultValue(type) == null) {
								nonNullableFieldWithNullDefaultValueHandler(originalStore, originalFieldDescription);
							}

						}
						// The default value is kept as is, even when null, after the handler has
						// run; only the nullable flag changes to false.
						fieldDescriptionWithConstraints = new FieldDescription(originalFieldDescription.getName(),
								originalFieldDescription.getDataType(),
								false,
								originalFieldDescription.getDefault(),
								originalFieldDescription.getContentClass(),
								originalFieldDescription.getAllocationSettings());
					}
					else {
						// Unchanged field
						fieldDescriptionWithConstraints = originalFieldDescription;
					}
					fieldDescriptionsWithConstraints.add(fieldDescriptionWithConstraints);
				}

				// Every other store property is copied unchanged so that marking fields is the
				// only difference from the original store.
				storeDescriptions.add(new StoreDescription(originalStore.getName(),
						originalStore.getKeyFields(),
						fieldDescriptionsWithConstraints,
						originalStore.getStorageType(),
						originalStore.getPartitioning(),
						originalStore.getOptimizationDescriptions(),
						originalStore.updateOnlyIfDifferent(),
						originalStore.getChunkSize(),
						originalStore.getDuplicateKeyWithinTransaction(),
						originalStore.getRemoveUnknownKeyBehavior(),
						originalStore.getProperties(),
						originalStore.getNumaSelector(),
						originalStore.shouldCompressIndexes()));
			}
		}
		// We return the new datastore schema description with the non nullable fields marked as such.
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}

	/**
	 * Callback called by {@link #process(IDatastoreSchemaDescription)} if some non
	 * nullable field is found with null default value. The behavior of this method
	 * is to do nothing.
	 * Subclasses can override this method to change the behavior.
	 */
	protected void nonNullableFieldWithNullDefaultValueHandler(final IStoreDescription storeDescription, final IFieldDescription fieldDescription) { }
}
