package com.selsaren.store.part.impl;

import com.selsaren.desc.INumaSelectorDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.impl.DatastoreSchemaFactory;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser of the NUMA node selection. This parser produces a {@link INumaNodeSelector}
 * instance for each store from its partitioning, its numa selector description and its references.
 */
public class NumaSelectorParser {

	/** logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(NumaSelectorParser.class);

	/** The parsed selectors */
	protected final TIntObjectMap<INumaNodeSelector> selectors;

	/**
	 * Constructor
	 * @param storeFormats
	 * @param partitionings
	 * @param descs
	 * @param references
	 */
	public NumaSelectorParser(
			IStoreFormat[] storeFormats,
			IPartitioning[] partitionings,
			INumaSelectorDescription[] descs,
			Collection<? extends IReferenceDescription> references) {

		// Compute numa-node selectors
		this.selectors = parseSelector(
				storeFormats,
				partitionings,
				descs,
				references);
	}

	/**
	 * @return the selectors, indexed by store id
	 */
	public INumaNodeSelector[] getSelectors() {
		// The array length equals the number of parsed selectors, so this assumes store ids run
		// densely from 0 to size-1; a gap in ids would index past the end.
		INumaNodeSelector[] result = new INumaNodeSelector[selectors.size()];
		selectors.forEachEntry(new TIntObjectProcedure<INumaNodeSelector>() {
			@Override
			public boolean execute(int storeId, INumaNodeSelector selector) {
				// Iteration order of the hash map is arbitrary, so placement relies on the store
				// id rather than on visit order.
				result[storeId] = selector;
				return true;
			}
		});
		return result;
	}

	/**
	 * Compute a {@link INumaNodeSelector} for each of the stores described in storeFormats
	 * according to their partitioning, numa selector description and their references.
	 *
	 * @return the selectors, indexed by store id
	 */
	protected TIntObjectMap<INumaNodeSelector> parseSelector(
			IStoreFormat[] storesFormats,
			IPartitioning[] partitionings,
			INumaSelectorDescription[] numaNodeSelectorDescs,
			Collection<? extends IReferenceDescription> references) {
		TIntObjectMap<INumaNodeSelector> selectors = new TIntObjectHashMap<INumaNodeSelector>();

		// Build a directed multigraph representing the store schema

		// Add the stores
		IDirectedMultiGraph<String, PartitioningAndId, IReferenceDescription> graph =
				new DirectedMultiGraph<String, PartitioningAndId, IReferenceDescription>();
		// Store ids are the array positions, so storesFormats, partitionings and
		// numaNodeSelectorDescs must have matching lengths and order.
		for (int storeId = 0; storeId < storesFormats.length; storeId++) {
			String storeName = storesFormats[storeId].getStoreName();
			graph.put(storeName,
					new PartitioningAndId(storeId, partitionings[storeId], storesFormats[storeId], numaNodeSelectorDescs[storeId]));
		}
		// Add the references
		for (IReferenceDescription rd : references) {
			// Owner and target are looked up by store name, so reference descriptions must use the
			// same names as getStoreName.
			graph.addEdge(rd.getOwnerStore(), rd.getTargetStore(), rd);
		}

		// Traverse the schema in the reference order
		// (a store must be processed before the referencing stores, which adds a numa-node selector for each store.)
		DirectedGraphVisitOrganizer<String, PartitioningAndId, Collection<IReferenceDescription>> dgvo =
				new DirectedGraphVisitOrganizer<String, PartitioningAndId, Collection<IReferenceDescription>>();
		try {
			// The INDIRECT direction visits referenced stores before their owners, which is what
			// lets the selector lookups below find the target's selector already registered.
			dgvo.accept(graph,
					new IDirectedGraphVisitor<String, PartitioningAndId, Collection<IReferenceDescription>>() {

						@Override
						public boolean supportsParallelExecution() {
							// The visitor writes into a shared, unsynchronized hash map, so
							// parallel visits are refused.
							return false;
						}

						@Override
						public void visit(String key, PartitioningAndId store)
								throws VisitException {
							INumaSelectorDescription desc = store.selector;

							INumaNodeSelector selector = null;
							switch (desc.getType()) {
							case NoSpecification:
								// By default, choose the referenced store with biggest cardinality
								// Otherwise, use the partitioning of the store itself
								Map<String, Collection<IReferenceDescription>> edgesFrom = graph.getEdgesFrom(key);

								// Take the referenced store with biggest cardinality
								int bestCardinality = 0;
								// Stays null when the store references nothing, or when every
								// target has cardinality 0; both fall back to the store's own
								// partitioning.
								String targetWithBestCardinality = null;
								for (Map.Entry<String, Collection<IReferenceDescription>> e : edgesFrom.entrySet()) {
									String targetStoreName = e.getKey();

									PartitioningAndId targetStore = graph.get(targetStoreName);
									// Relies on the visit order above: the target's selector must
									// have been put before this store is visited, otherwise get
									// returns null.
									int targetStoreCardinality = selectors.get(targetStore.id).getCardinality();
									// Strictly greater keeps the first target met on ties, so the
									// choice between equal cardinalities depends on map iteration
									// order.
									if (targetStoreCardinality > bestCardinality) {
										bestCardinality = targetStoreCardinality;
										targetWithBestCardinality = targetStoreName;
									}
								}
								// A best cardinality of 1 means every target sits on one node, so
								// inducing from it adds nothing and the store keeps its own
								// partitioning.
								if (targetWithBestCardinality == null || bestCardinality == 1) {
									selector = new NumaNodeUtil.IdentityNumaNodeSelector(store.partitioning);
								} else {
									PartitioningAndId targetStore = graph.get(targetWithBestCardinality);

									// When several references lead to the same target, only the
									// first one in the collection defines the field mapping.
									selector = createInducedSelector(store, targetStore, edgesFrom.get(targetWithBestCardinality).iterator().next(),
											selectors.get(targetStore.id));

									LOGGER.log(
											Level.INFO,
											"No numa selector is defined for the store " + key +
											". Partitions will use the same NUMA node as the ones of the referenced store " + targetWithBestCardinality + ".");
								}

								break;
							case FromPartition:
								// First, get rid of the case in which the selector does not add information
								String[] fields = desc.getFields();
								// A selector with as many fields as the partitioning is treated as
								// the identity, whatever fields it names.
								if (fields == null || fields.length == 0 || fields.length == store.partitioning.getPartitioningFields().length) {
									// There is no selector or the selector has the same number
									// of partitioning fields as the partitioning of store:
									// In both case, it is the identity
									selector = new NumaNodeUtil.IdentityNumaNodeSelector(store.partitioning);
								} else {
									// Check all fields of the selector exists, are defined on the store and belongs to the partitioning

									// Get the fields indices
									int[] fieldIndices = StoreUtils.getFieldIndex(store.storeFormat, fields);

									// Check that all field are used in the store partitioning
									for (int fieldIndex : fieldIndices) {
										// Each selector field must be a partitioning field, since
										// the sub-partitioning is built from the store
										// partitioning.
										if (!QfsArrays.contains(store.partitioning.getPartitioningFields(), fieldIndex)) {
											String fieldName = store.storeFormat.getRecordFormat().getFieldName(fieldIndex);
											throw new IllegalArgumentException(
													"The field " + fieldName + " is not used in the partitioning policy of store "
															+ store.storeFormat.getStoreName()
															+ ". Only fields used in the partitioning policy can be "
															+ "used in this numa selector.");
										}
									}

									// Create the subpartitioning from the field indices
									IPartitioning underlying = PartitioningUtil.createSubPartitioning(store.partitioning, fieldIndices);
									// The sub-partitioning uses the store's own field indices, so
									// the mapping back to the store is the identity.
									TIntIntMap identityFieldMapping = PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());

									selector = new NumaNodeUtil.InducedNumaNodeSelector(
											new NumaNodeUtil.IdentityNumaNodeSelector(underlying),
											store.partitioning,
											underlying,
											identityFieldMapping);
								}
								break;

							case FromReference:
								// Get the reference of the store with the given name
								IReferenceDescription ref = getReferenceByName(graph.getEdgesFrom(key).values(), desc.getDescription());
								PartitioningAndId targetStore = graph.get(ref.getTargetStore());
								INumaNodeSelector targetSelector = selectors.get(targetStore.id);

								selector = createInducedSelector(store, targetStore, ref, targetSelector);

								break;
							// Unlike FromPartition, a custom partitioning that the store
							// partitioning does not imply is only logged, not rejected.
							case Custom:
								// Get partitioning. Check it is implied by the partitioning of the store
								IPartitioning underlying = DatastoreSchemaFactory.createPartitioning(store.storeFormat, desc.getPartitioning());

								// Compute the fieldMapping
								TIntIntMap identityFieldMapping = PartitioningUtil.createIdentityMapping(underlying.getPartitioningFields());

								// Check the partitioning
								if (!underlying.isImpliedBy(store.partitioning, identityFieldMapping)) {
									// The selector is still built and registered after this
									// warning.
									LOGGER.log(Level.WARNING, "Store " + key + ":  the numa selector " + desc.getDescription() +
											" is not implied by the partitioning " + store.partitioning
									);
								}

								selector = new NumaNodeUtil.InducedNumaNodeSelector(
										new NumaNodeUtil.IdentityNumaNodeSelector(underlying),
										store.partitioning,
										underlying,
										identityFieldMapping);
								break;
							default:
								// Should not happen
								break;
							}

							// Register the selector
							selectors.put(store.id, selector);
						}
					},
					IDirectedGraphVisitor.VisitDirection.INDIRECT);

		} catch (VisitException e) {
			// Wrapped unchecked so the constructor does not declare VisitException.
			throw new QuartetRuntimeException("Visit of schema failed.", e);
		}

		return selectors;
	}

	/**
	 * Create a numa selector for the owner store (used in numa selector created from references)
	 * @param owner
	 * @param target
	 * @param ref
	 * @param targetSelector
	 * the numa selector of the referenced store
	 * @return the induced numa selector of the owner store
	 */
	protected INumaNodeSelector createInducedSelector(PartitioningAndId owner, PartitioningAndId target,
			IReferenceDescription ref, INumaNodeSelector targetSelector) {
		IPartitioning ownerPartitioning = owner.partitioning;
		// Get a mapping from owner store to target store
		TIntIntMap fieldMapping = PartitioningUtil.getFieldMapping(owner.storeFormat, target.storeFormat, ref);

		return new NumaNodeUtil.InducedNumaNodeSelector(
				targetSelector,
				ownerPartitioning,
				target.partitioning,
				fieldMapping);
	}

	/**
	 * Seek the reference with name refName from a collection of set of references.
	 * @param refss
	 * @param refName
	 * @return the reference with name refName or null if it does not exist
	 */
	protected IReferenceDescription getReferenceByName(Collection<Collection<IReferenceDescription>> refss, String refName) {
		for (Collection<? extends IReferenceDescription> refs : refss) {
			for (IReferenceDescription ref : refs) {
				// refName is dereferenced first, so a null name throws rather than returning null.
				if (refName.equals(ref.getName())) {
					return ref;
				}
			}
		}
		return null;
	}

	/**
	 * Little utility class to store the partitioning, the format and the numa selector description
	 * of a store in the graph
	 */
	protected static class PartitioningAndId {
		/** The store id */
		public final int id;
		/** The store partitioning */
		public final IPartitioning partitioning;
		/** The store format */
		public final IStoreFormat storeFormat;
		/** The store numa-node selector description */
		public final INumaSelectorDescription selector;

		/**
		 * Constructor.
		 * @param id
		 * @param partitioning
		 * @param storeFormat
		 * @param numaSelector
		 */
		public PartitioningAndId(int id, IPartitioning partitioning, IStoreFormat storeFormat, INumaSelectorDescription numaSelector) {
			this.id = id;
			this.partitioning = partitioning;
			this.storeFormat = storeFormat;
			this.selector = numaSelector;
		}
	}
}
