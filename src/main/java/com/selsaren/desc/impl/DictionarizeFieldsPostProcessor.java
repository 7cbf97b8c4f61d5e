/*
 * Turns slash-separated paths into DICTIONARY optimizations on the stores they reach. process
 * first builds a graph whose nodes are store names and whose edges are references. It resolves
 * each path against that graph through getStoreAndFieldName and groups the new optimizations by
 * resolved store. It then checks field names and rebuilds only the stores that received
 * optimizations, passing the references through unchanged.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.store.ConfigurationException;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Dictionarize fields designated by a path.
 */
public class DictionarizeFieldsPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	/** Fields which will be dictionarized */
	protected final Collection<String> fields;

	/**
	 * Constructor.
	 *
	 * @param fields fields to dictionarize
	 */
	public DictionarizeFieldsPostProcessor(Collection<String> fields) {
		// The collection is kept as passed, not copied, and is read again on every process call.
		this.fields = fields;
	}

	/**
	 * @return store fields stored in the dictionary
	 */
	public Collection<String> getDictionarizedFields() {
		return this.fields;
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		// Construct the graph
		final Collection<? extends IStoreDescription> originalStores = original.getStoreDescriptions();
		// Maps a resolved store name to the DICTIONARY optimizations that the paths bring to it.
		final Map<String, Collection<IOptimizationDescription>> broughtOptimizations = new HashMap<String, Collection<IOptimizationDescription>>();
		final DirectedMultiGraph<String, String, String> strGraph = new DirectedMultiGraph<>();
		for (IStoreDescription store : originalStores) {
			strGraph.addNode(store.getName(), store.getName());
		}

		for (IReferenceDescription ref : original.getReferenceDescriptions()) {
			// Edges go from owner to target store and carry the reference name, so each middle
			// segment of a path names the edge to follow.
			strGraph.addEdge(ref.getOwnerStore(), ref.getTargetStore(), ref.getName());
		}

		// Analyze fields one by one
		for (String dictionarizedField : this.fields) {
			// For example, "Trades/product/name" follows the reference named product from Trades
			// and yields its target store with field name, while "Trades/amount" yields (Trades,
			// amount). A path without a slash, or with an unknown reference, throws
			// ConfigurationException.
			final IPair<String, String> storeAndFieldName = this.getStoreAndFieldName(dictionarizedField, strGraph);
			Collection<IOptimizationDescription> broughtOptimizationsForThisStore = broughtOptimizations.get(storeAndFieldName.getLeft());

			// Create if missing
			if (broughtOptimizationsForThisStore == null) {
				broughtOptimizationsForThisStore = new LinkedList<IOptimizationDescription>();
				broughtOptimizations.put(storeAndFieldName.getLeft(), broughtOptimizationsForThisStore);
			}

			// Create optimization
			broughtOptimizationsForThisStore.add(new OptimizationDescription(storeAndFieldName.getRight(), IOptimizationDescription.Optimization.DICTIONARY));
		}

		// Now build new schema
		final Collection<IStoreDescription> storeDescriptions = new LinkedList<IStoreDescription>();
		for (IStoreDescription originalStore : original.getStoreDescriptions()) {
			final Collection<IOptimizationDescription> broughtOptimizationsForThisStore = broughtOptimizations.get(originalStore.getName());

			// Check for field name
			for (IFieldDescription field : originalStore.getFields()) {
				// This check runs for each store before the shortcut below, so a store with a
				// field starting with '$' fails even when no path points to it.
				if (field.getName().charAt(0) == '$') {
					throw new ConfigurationException("The field named " + field.getName() + " in store " + originalStore.getName()
							+ " starts with the restricted dollar character.",
							"Change the name of the field in your path.");
				}
			}

			// No optimization needed for this store
			if (broughtOptimizationsForThisStore == null) {
				// Stores that no path reached are reused without being rebuilt.
				storeDescriptions.add(originalStore);
				continue;
			}

			// Check that the fields exist
			for (IOptimizationDescription optDesc : broughtOptimizationsForThisStore) {
				// Each brought optimization was built from a single field name, so its first field
				// name is the target field.
				final String fieldName = optDesc.getFieldsNames().iterator().next();
				if (originalStore.getField(fieldName) == null) {
					throw new ConfigurationException(
							"The store " + originalStore.getName() + " has no field named " + fieldName + ".",
							"Change the name of the field in your path.");
				}
			}

			// Else, rebuild the optimization list
			if (originalStore.getOptimizationDescriptions() != null) {
				// New dictionary entries come first and existing optimizations follow them; the
				// same path given twice yields two entries for one field.
				broughtOptimizationsForThisStore.addAll(originalStore.getOptimizationDescriptions());
			}

			// Pre-store the new store
			storeDescriptions.add(new StoreDescription(originalStore.getName(),
					originalStore.getKeyFields(),
					originalStore.getFields(),
					originalStore.getStorageType(),
					originalStore.getPartitioning(),
					broughtOptimizationsForThisStore,
					originalStore.updateOnlyIfDifferent(),
					originalStore.getChunkSize(),
					originalStore.getDuplicateKeyWithinTransaction(),
					originalStore.getRemoveUnknownKeyBehavior(),
					originalStore.getProperties(),
					originalStore.getNumaSelector(),
					originalStore.shouldCompressIndexes()));
		}

		// Now put the new guys
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}

}
