/*
 * Builds a multi-version datastore schema from a schema description. The constructor validates the
 * description and sets up a dictionary manager, then an index manager that uses it. For each store
 * it creates a format, parsers, NUMA selector and partitioning, then builds the stores with thread
 * pool factories derived from the parsed selectors. It then groups reference descriptions by
 * owning store and turns each into a primary, secondary or unindexed reference registered on its
 * owner. createDatastoreSchema later links the stores and their references into a graph keyed by
 * store name, validates partitioning against it and wraps the result into the schema.
 */
package com.selsaren.store.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.INumaSelectorDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.dic.impl.ReferenceStorageSpecification;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.index.IIndexBank;
import com.selsaren.index.IIndexManager;
import com.selsaren.index.impl.IndexManager;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.pool.IPartitionThreadPoolFactoryProvider;
import com.selsaren.pool.impl.ThreadPoolProvider;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastoreSchemaFactory;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.MultiplePartitioning;
import com.selsaren.store.part.impl.NumaSelectorParser;
import com.selsaren.store.part.impl.PartitioningParser;
import com.selsaren.store.part.impl.SinglePartitioning;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.impl.NoIndexReference;
import com.selsaren.store.ref.impl.PrimaryReference;
import com.selsaren.store.ref.impl.SecondaryReference;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default {@link IDatastoreSchemaFactory} implementation.
 * It just builds the different objects and let them do the real implementation.
 */
public class DatastoreSchemaFactory implements IDatastoreSchemaFactory {

	protected final IDatastoreSchemaDescription datastoreSchemaDescription;

	protected final StoreFactory storeFactory;
	protected final IDictionaryManager dictionaryManager;
	protected final IIndexManager indexManager;

	/**
	 * Indexed by store id, which is the position of the store's description in
	 * getStoreDescriptions(); this array is handed unchanged to the built schema.
	 */
	protected final IMultiVersionStore[] stores;
	/**
	 * The same stores keyed by metadata name, in description order; reference owner and target
	 * names are resolved through this map, and a duplicate name would overwrite the earlier store.
	 */
	protected final Map<String, MultiVersionStore> storesByName;

	protected final IAdvancedEpochManager epochManager;
	/**
	 * Null when the two-argument constructor is used; it is only passed on to the schema built in
	 * createDatastoreSchema.
	 */
	protected final IDeleteEpochLogHandler deleteEpochLogHandler;

	/**
	 * Constructor
	 * @param schemaDescription
	 * @param epochManager
	 */
	public DatastoreSchemaFactory(IDatastoreSchemaDescription schemaDescription, IAdvancedEpochManager epochManager) {
		// Delegates with a null delete-epoch log handler.
		this(schemaDescription, epochManager, null);
	}
	/**
	 * Constructor
	 * @param schemaDescription
	 * @param epochManager
	 * @param logHandler
	 */
	public DatastoreSchemaFactory(IDatastoreSchemaDescription schemaDescription, IAdvancedEpochManager epochManager, IDeleteEpochLogHandler logHandler) {

		this.datastoreSchemaDescription = schemaDescription;
		this.epochManager = epochManager;
		// This runs from the constructor, so an overriding createStoreFactory in a subclass cannot
		// rely on that subclass's own fields being initialized yet.
		this.storeFactory = createStoreFactory();

		this.deleteEpochLogHandler = logHandler;

		// Checks configuration valid
		SchemaConfigurationValidator validator = new SchemaConfigurationValidator(schemaDescription);
		// Runs before any dictionary, index or store is built.
		validator.validate();

		// Init Dictionary Manager
		this.dictionaryManager = createDictionaryManager(createDictionaryFactory());
		// Set up before the index manager, which receives this dictionary manager.
		this.dictionaryManager.setup(schemaDescription.getStoreDescriptions(), schemaDescription.getReferenceDescriptions());

		// IMPORTANT: indexManager must be initialized before references
		this.indexManager = createIndexManager(dictionaryManager);
		// createReference later looks up primary and secondary index factories by field-index
		// lists in this manager, so setup must have registered them for the stores and references
		// before any reference is built.
		this.indexManager.setup(schemaDescription.getStoreDescriptions(), schemaDescription.getReferenceDescriptions());

		// All these arrays are indexed by store id; both loops below call getStoreDescriptions()
		// and count ids from zero, so they rely on it yielding the same order each time.
		this.stores = new MultiVersionStore[schemaDescription.getStoreDescriptions().size()];
		String[] storesNames = new String[stores.length];
		IStoreFormat[] storesFormats = new IStoreFormat[stores.length];
		INumaSelectorDescription[] numaNodeSelector = new INumaSelectorDescription[stores.length];
		IPartitioning[] partitionings = new IPartitioning[stores.length];
		Map<String, String>[] storesParsers = new Map[stores.length];

		// Iterating over stores to create store format (necessary for references)
		this.storesByName = new LinkedHashMap<>();
		Map<String, IStoreDescription> storesDescriptionsByName = new HashMap<>();

		int storeId = 0;

		for (IStoreDescription storeDescription : schemaDescription.getStoreDescriptions()) {

			Map<String, String> parsers = this.storeFactory.createParsers(storeDescription);

			// Formats exist before any store so that partitionings and the NUMA selector parser,
			// which need all formats, can be built first.
			storesFormats[storeId] = this.storeFactory.createStoreFormat(storeId, storeDescription, this.dictionaryManager);
			storesNames[storeId] = storeDescription.getName();
			storesParsers[storeId] = parsers;
			numaNodeSelector[storeId] = storeDescription.getNumaSelector();
			// Field names in the partitioning description are resolved to field indexes through
			// this store's format.
			partitionings[storeId] = createPartitioning(storeDescription.getPartitioning(), storesFormats[storeId]);

			storeId++;
		}

		// Selectors for all stores are parsed together from formats, partitionings and reference
		// descriptions, because each store needs its pool factory at creation time in the next
		// loop.
		NumaSelectorParser numaNodeSelectorParser = new NumaSelectorParser(storesFormats, partitionings, numaNodeSelector, schemaDescription.getReferenceDescriptions());
		IPartitionThreadPoolFactoryProvider threadPoolProvider = createThreadPoolFactoryProvider(numaNodeSelectorParser.getSelectors());

		storeId = 0;
		for (IStoreDescription storeDescription : schemaDescription.getStoreDescriptions()) {
			// Store id, format, parsers and partitioning all come from the same slot filled in the
			// first loop.
			MultiVersionStore store = this.storeFactory.createStore(storeId, storesFormats[storeId], storesParsers[storeId], storeDescription, this.dictionaryManager, this.indexManager, epochManager, partitionings[storeId], threadPoolProvider.getPoolFactory(storeId));
			this.stores[storeId] = store;

			// Keyed by the name held in the built store's metadata, which is also the key used for
			// graph vertices and reference lookups.
			this.storesByName.put(store.getMetadata().getName(), store);
			storesDescriptionsByName.put(store.getMetadata().getName(), storeDescription);

			storeId++;
		}


		// Iterating on stores to register references
		Map<String, Collection<IPair<ReferenceStorageSpecification, ReferenceStorageSpecification>>> specificationsByOwnerName = new HashMap<>();

		for (IReferenceDescription referenceDescription : schemaDescription.getReferenceDescriptions()) {

			// Building specifications for storage
			ReferenceStorageSpecification specificationOwner = new ReferenceStorageSpecification(
					storesDescriptionsByName.get(referenceDescription.getOwnerStore()), referenceDescription);
			ReferenceStorageSpecification specificationReferenced  = new ReferenceStorageSpecification(
					storesDescriptionsByName.get(referenceDescription.getTargetStore()), referenceDescription);

			// Sorting specifications by owning store
			String ownerName = referenceDescription.getOwnerStore();
			// References A to B, A to C and B to C give A with [(A,B),(A,C)] and B with [(B,C)];
			// the LinkedList keeps description order within each owner.
			Collection<IPair<ReferenceStorageSpecification, ReferenceStorageSpecification>> specificationsForThisStore = specificationsByOwnerName.get(ownerName);
			if (specificationsForThisStore == null) {
				specificationsForThisStore = new LinkedList<>();
				specificationsByOwnerName.put(ownerName, specificationsForThisStore);
			}
			specificationsForThisStore.add(new Pair<>(specificationOwner, specificationReferenced));
		}

		// Building references. The reference indexes will be created here
		for (Map.Entry<String, Collection<IPair<ReferenceStorageSpecification, ReferenceStorageSpecification>>> storeAndSpecifications : specificationsByOwnerName.entrySet()) {
			// Owners are visited in HashMap order, so stores may receive their references in any
			// order, but each store's references are registered in one call.
			registerReferences(this.storesByName.get(storeAndSpecifications.getKey()), storeAndSpecifications.getValue(), indexManager);
		}
	}

	/**
	 * Creates the dictionary manager
	 * @param dictionaryFactory
	 */
	protected IDictionaryManager createDictionaryManager(IDictionaryFactory dictionaryFactory) {
		return new DictionaryManager(dictionaryFactory);
	}

	/**
	 * Creates the dictionary factory
	 */
	protected IDictionaryFactory createDictionaryFactory() {
		return new DictionaryFactory();
	}

	/**
	 * Parse the partitioning
	 * @param desc
	 * @param sf
	 */
	protected IPartitioning createPartitioning(IPartitioningDescription desc, IStoreFormat sf) {
		// Forwards to the static version with the arguments swapped, giving subclasses an override
		// point.
		return createPartitioning(sf, desc);
	}

	/**
	 * Parses a partitioning description to create the concrete class using functions on site indices.
	 * @param sf the {@link IStoreFormat} of the store (used to resolve field names to sites)
	 * @param desc
	 */
	public static IPartitioning createPartitioning(IStoreFormat sf, IPartitioningDescription desc) {
		// No description or no fields means every record goes to the same partitioning, the shared
		// ConstantPartitioning.
		if(desc == null || desc.getPartitioningFields().isEmpty()) {
			return ConstantPartitioning.INSTANCE;
		}
		else {
			// An empty key array disables the key-field check below.
			int[] keyFields = sf.getKeyFields();
			List<String> fieldNames = desc.getPartitioningFields();
			int[] fields = new int[fieldNames.size()];
			// Field indexes are never -1 here (-1 is rejected as not found), so unfilled slots
			// can't match in the duplicate check.
			Arrays.fill(fields, -1);

			for(int i = 0; i < fields.length; ++i) {
				String fieldName = fieldNames.get(i);
				int index = sf.getRecordFormat().getFieldIndex(fieldName);
				if(index == -1) {
					throw new ConfigurationException(
							"Cannot parse partition expression: cannot find field " + fieldName + " in store " + sf.getStoreName(),
							"Use in partition fields from " + StoreUtils.getFieldNames(sf.getRecordFormat()) + ".");
				} else if(QfsArrays.contains(fields, index)) {
					throw new ConfigurationException(
							"Cannot parse partition expression: The field " + fieldName + " is used in two partial partitioning in store " + sf.getStoreName(),
							"Remove the field from one of the partitioning");
				} else if(keyFields.length > 0 && !QfsArrays.contains(keyFields, index)) {
					throw new ConfigurationException(
							"Partition must only depend on key fields: " + fieldName + " is not in the keys of store " + sf.getStoreName() + ".",
							"Use in partition fields from " + StoreUtils.getKeyFields(sf) + ".");
				}
				fields[i] = index;
			}

			// The partitioning functions are taken positionally, one per field: fields [a] use
			// function 0, fields [a, b] use functions 0 and 1.
			if(fields.length == 1) {
				return new SinglePartitioning(fields[0], desc.getPartitioningFunctions().get(0));
			} else {
				return new MultiplePartitioning(fields, desc.getPartitioningFunctions().toArray(new IntIntFunction[0]));
			}
		}
	}

	/**
	 * Vertices are added for every store before any edge, so each edge finds both ends; each
	 * reference becomes an edge from its owner's name to its target's name.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public IMultiVersionDatastoreSchema createDatastoreSchema() {

		// Creating the store graph
		DirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph = new DirectedMultiGraph<>();

		for (IMultiVersionStore store : this.stores) {
			graph.put(store.getMetadata().getName(), store);
		}

		for (IMultiVersionStore store : this.stores) {
			for (IMultiVersionReference reference : store.getReferences()) {
				graph.addEdge(reference.getOwner().getMetadata().getName(), reference.getTarget().getMetadata().getName(), reference);
			}
		}

		// Validate partitioning
		PartitioningParser.validateFromReferences(graph);

		// Creating the datastore using the graph
		return createDatastoreSchema(graph);
	}

	/**
	 * Creates a {@link IMultiVersionDatastoreSchema}
	 * @param graph
	 */
	protected IMultiVersionDatastoreSchema createDatastoreSchema(DirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph) {
		// Receives the stores array by id and the graph built above.
		return new MultiVersionDatastoreSchema(this.stores, graph, dictionaryManager, epochManager, deleteEpochLogHandler);
	}

	/**
	 * Creates the {@link StoreFactory} that will be used to create all the stores of the schema.
	 */
	protected StoreFactory createStoreFactory() {
		return new StoreFactory();
	}

	/**
	 * Creates the {@link IndexManager} used to manage the {@link IIndexBank} of the schema.
	 * @param dictionaryManager
	 */
	protected IndexManager createIndexManager(IDictionaryManager dictionaryManager) {
		return new IndexManager(dictionaryManager);
	}

	/**
	 * Turns the parsed selectors, indexed by store id, into per-store pool factories.
	 */
	protected IPartitionThreadPoolFactoryProvider createThreadPoolFactoryProvider(INumaNodeSelector[] numaNodeSelectors) {
		return new ThreadPoolProvider(numaNodeSelectors);
	}

	/**
	 * Creates the references for a store
	 * @param store
	 * @param specifications
	 * @param indexBank
	 */
	@SuppressWarnings("unchecked")
	protected void registerReferences(MultiVersionStore store, Collection<IPair<ReferenceStorageSpecification, ReferenceStorageSpecification>> specifications, IIndexBank indexBank) {

		// One slot per specification, filled in the collection's order.
		IMultiVersionReference[] references = new IMultiVersionReference[specifications.size()];

		int i = 0;
		for (IPair<ReferenceStorageSpecification, ReferenceStorageSpecification> specification : specifications) {
			ReferenceStorageSpecification specificationOwner = specification.getKey();
			ReferenceStorageSpecification specificationTarget = specification.getValue();
			// Both sides were built from the same description, so the owner side's is used.
			IReferenceDescription description = specificationOwner.getReference();

			String name = description.getName();
			// An unnamed reference takes its target store's name.
			if (name == null) {
				name = description.getTargetStore();
			}

			IMultiVersionStore target = this.storesByName.get(description.getTargetStore());
			IMultiVersionStore owner = this.storesByName.get(description.getOwnerStore());

			// should always be true
			assert owner == store;

			// Error messages use the description's name, not the defaulted one above.
			int[] ownerFieldIndexes = findIndexes(specificationOwner.getStoreFields(), owner, description.getName(), "owning");
			int[] targetFieldIndexes = findIndexes(specificationTarget.getStoreFields(), target, description.getName(), "referenced");

			Map<String, IMultiVersionStore> storesForThisReference = new HashMap<>();
			storesForThisReference.put(store.getMetadata().getName(), store);
			storesForThisReference.put(target.getMetadata().getName(), target);

			// Each reference is resolved against the index bank here, which is why index setup had
			// to come first.
			references[i++] = createReference(name, owner, target, ownerFieldIndexes, targetFieldIndexes, indexBank);
		}

		// All of this store's references are registered in one call.
		store.getBase().registerAllReferences(references);
	}

	/**
	 * Creates a reference between the two stores
	 * @param name
	 * @param owner
	 * @param target
	 * @param ownerFieldIndexes
	 * @param targetFieldIndexes
	 * @param indexBank
	 */
	protected IMultiVersionReference createReference(
			String name,
			IMultiVersionStore owner,
			IMultiVersionStore target,
			int[] ownerFieldIndexes,
			int[] targetFieldIndexes,
			IIndexBank indexBank) {

		// The index bank keys index factories by field-index lists, so the target's fields must
		// match one of its primary indexes; [2, 0] and [0, 2] are different keys.
		IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetFactory = indexBank.getPrimaryIndexes(target.getMetadata().getName()).get(new TIntArrayList(targetFieldIndexes));
		Map<TIntList, ? extends IPartitionContentFactory<IMultiVersionPrimaryRecordIndex>> primaryIdxs = indexBank.getPrimaryIndexes(owner.getMetadata().getName());
		final Map<TIntList, ? extends IPartitionContentFactory<IMultiVersionSecondaryRecordIndex>> secondaryIdxs = indexBank.getSecondaryIndexes(owner.getMetadata().getName());

		assert targetFactory != null;
		assert primaryIdxs != null;
		assert secondaryIdxs != null;

		// Position of that field list among the target's primary field lists, used as the index id
		// of the target side.
		int targetIndexId = QfsArrays.indexOf(target.getMetadata().getPrimaryFields(), new TIntArrayList(targetFieldIndexes));
		assert targetIndexId != -1;

		// The reference type is chosen in order: a primary index on exactly the owner fields, then
		// a secondary index, then no index at all.
		IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> primIdxOwnerFact = primaryIdxs.get(new TIntArrayList(ownerFieldIndexes));


		if (primIdxOwnerFact != null) {
			int ownerIndexId = QfsArrays.indexOf(owner.getMetadata().getPrimaryFields(), new TIntArrayList(ownerFieldIndexes));
			assert ownerIndexId != -1;

			return new PrimaryReference(name, owner, target, ownerFieldIndexes, targetFieldIndexes, primIdxOwnerFact, targetFactory, ownerIndexId, targetIndexId);
		}

		IPartitionContentFactory<IMultiVersionSecondaryRecordIndex> secIdxOwnerFact = secondaryIdxs.get(new TIntArrayList(ownerFieldIndexes));

		if (secIdxOwnerFact != null) {
			// The id here is a position among secondary field lists, not primary ones.
			int ownerIndexId = QfsArrays.indexOf(owner.getMetadata().getSecondaryFields(), new TIntArrayList(ownerFieldIndexes));
			return new SecondaryReference(name, owner, target, ownerFieldIndexes, targetFieldIndexes, secIdxOwnerFact, targetFactory, ownerIndexId, targetIndexId);
		}

		// No index on the owner fields
		return new NoIndexReference(name, owner, target, ownerFieldIndexes, targetFieldIndexes, targetFactory, targetIndexId);
	}

	/**
	 * Find field indexes based on fields names
	 * @param fields
	 * @param store
	 * @param errorMessageReferenceName
	 * @param errorMessageStoreDesc
	 */
	protected int[] findIndexes(List<String> fields, IMultiVersionStore store, String errorMessageReferenceName, String errorMessageStoreDesc) {
		// Each name is resolved to a field index before the duplicate check.
		int[] indexes = new int[fields.size()];
		int i = 0;
		Set<String> uniques = new HashSet<>();

		for (String field : fields) {
			indexes[i] = StoreUtils.getFieldIndex(store.getMetadata().getStoreFormat(), field);
			uniques.add(field);
			i += 1;
			// The set only grows for new names, so a repeat leaves its size behind the count: for
			// [a, b, a] the third step has size 2 and count 3 and throws.
			if (uniques.size() != i) {
				throw new ConfigurationException("Reference "+errorMessageReferenceName+" uses the same field twice in " + errorMessageStoreDesc + " store.", "Remove one of " + field);
			}
		}

		return indexes;
	}
}
