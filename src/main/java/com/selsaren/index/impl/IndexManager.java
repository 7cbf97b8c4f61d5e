package com.selsaren.index.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IStorageSpecification;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.FieldStorageSpecification;
import com.selsaren.dic.impl.FieldsGroupStorageSpecification;
import com.selsaren.dic.impl.OptimizedStorageSpecification;
import com.selsaren.dic.impl.ReferenceStorageSpecification;
import com.selsaren.index.IIndexManager;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IPartitionIndexFactory;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the index factories of the stores: primary indexes on the key fields and
 * on the fields targeted by references, secondary indexes on the fields of indexed
 * references owned by a store and on the fields of index optimizations.
 */
public class IndexManager implements IIndexManager {

	/** Logger */
	protected final static Logger logger = MessagesDatastore.getLogger(IndexManager.class);
	/** Indexes on the keyFields of the stores : store name -> primary index */
	protected final Map<String, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>> keyIndexesByStore = new HashMap<>();

	/** Indexes on the keyFields and the index fields of the stores : store name -> (indexed fields -> primary index) */
	protected final Map<String, LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>>> primaryIndexesByStore = new HashMap<>();
	/** Indexes on the index fields of the stores : store name -> (indexed fields -> secondary index) */
	protected final Map<String, Map<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>>> secondaryIndexesByStore = new HashMap<>();

	// --------------------------------------------------------------------------------
	// Component
	// --------------------------------------------------------------------------------
	/** Used to get the dictionary factories of the store's field groups. */
	protected final IDictionaryManager dictionaryManager;

	/**
	 * Constructor.
	 * @param dictionaryManager used to get the dictionary factories of the store's field groups
	 */
	public IndexManager(IDictionaryManager dictionaryManager) {
		this.dictionaryManager = dictionaryManager;
	}

	/**
	 * Whether an exception should be raised if a dictionary cannot be found for a combination of fields.
	 * @return {@code true} if we want a {@link QuartetRuntimeException} to be raise for unknown dictionary.
	 * <p>
	 * Default implementation: {@code true}
	 */
	protected boolean throwOnUnknownDictionary() {
		return true;
	}

	/**
	 * Two passes over the stores. The first registers every store's description and its empty
	 * lists, so that each reference can find its target and owner store. The second builds the
	 * indexes. A reference naming a store that is not in stores makes the get(...).add call fail
	 * with a NullPointerException.
	 */
	@Override
	public void setup(
			final Collection<? extends IStoreDescription> stores,
			final Collection<? extends IReferenceDescription> references) {
		final Map<String, IStoreDescription> storesDescriptions = new HashMap<String, IStoreDescription>();
		final Map<String, Collection<OptimizedStorageSpecification>> indexesByStore = new HashMap<String, Collection<OptimizedStorageSpecification>>();
		final Map<String, Collection<ReferenceStorageSpecification>> referencesTargeting = new HashMap<String, Collection<ReferenceStorageSpecification>>();
		final Map<String, Collection<ReferenceStorageSpecification>> referencesOwned = new HashMap<String, Collection<ReferenceStorageSpecification>>();
		for (IStoreDescription store : stores) {
			final String storeName = store.getName();
			storesDescriptions.put(storeName, store);
			// Only stores that declare optimizations get an entry in indexesByStore. The second
			// pass handles the missing entry at the null check.
			if (store.getOptimizationDescriptions() != null) {
				final Collection<OptimizedStorageSpecification> indexed = new LinkedList<OptimizedStorageSpecification>();
				for (IOptimizationDescription optimization : store.getOptimizationDescriptions()) {
					final IOptimizationDescription.Optimization type = optimization.getType();
					// Only INDEX optimizations become index specifications. Other optimization
					// types are ignored here.
					if (type == IOptimizationDescription.Optimization.INDEX) {
						IStorageSpecification underlying = null;
						if (optimization.getFieldsNames().size() == 1) {
							final String name = optimization.getFieldsNames()
									.iterator()
									.next();
							underlying = new FieldStorageSpecification(storesDescriptions.get(storeName), name);
						} else {
							underlying = new FieldsGroupStorageSpecification(
									storesDescriptions.get(storeName),
									optimization.getFieldsNames());
						}
						final OptimizedStorageSpecification spec = new OptimizedStorageSpecification(
								underlying,
								IOptimizationDescription.Optimization.INDEX);
						indexed.add(spec);
					}
				}
				indexesByStore.put(storeName, indexed);
			}
			// Every store gets its own primary and secondary maps, even with no key and no
			// references. The accessors therefore return null only for unknown store names.
			referencesTargeting.put(storeName, new LinkedList<ReferenceStorageSpecification>());
			referencesOwned.put(storeName, new LinkedList<ReferenceStorageSpecification>());

			primaryIndexesByStore.put(
					storeName,
					new LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>>());
			secondaryIndexesByStore.put(
					storeName,
					new LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>>());
		}
		// Every reference gets a primary index on its target store. An index on the owner side is
		// added only when the reference is indexed.
		for (IReferenceDescription reference : references) {
			referencesTargeting.get(reference.getTargetStore()).add(
					new ReferenceStorageSpecification(storesDescriptions.get(reference
							.getTargetStore()), reference));
			if (reference.isIndexed()) {
				referencesOwned.get(reference.getOwnerStore()).add(
						new ReferenceStorageSpecification(storesDescriptions.get(reference
								.getOwnerStore()), reference));
			}
		}

		for (IStoreDescription store : stores) {
			final String storeName = store.getName();
			final Map<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>> primaryIndexes = primaryIndexesByStore.get(storeName);
			final Map<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>> secondaryIndexes = secondaryIndexesByStore.get(storeName);
			// Single-field indexes of this store on the same field position share one dictionary
			// factory. The cache is keyed by position, so it must not outlive one store.
			final Map<Integer, IPartitionDictionaryFactory<IWritableDictionary<?>>> singleFieldFactories = new HashMap<>();

			final List<String> storeKeyFields = storesDescriptions.get(storeName).getKeyFields();
			final boolean hasKey = !storeKeyFields.isEmpty();
			// A store with no key fields gets an empty list here, and no key index is created.
			final TIntList fieldsKey = IndexManager.createFieldIndexesList(storeKeyFields, store);
			if (hasKey) {
				// /// The store has a key.
				// /// A primary index on the key field is necessary.
				final List<String> fieldNames = storeKeyFields;
				final PrimaryIndexPartitionFactory keyIndex = createPrimaryIndexFactory(storeName, fieldNames, fieldsKey, store.getChunkSize(), singleFieldFactories);
				keyIndexesByStore.put(storeName, keyIndex);
				// The key index is also put in primaryIndexes under its field list. A reference
				// targeting exactly the key fields then reuses it instead of creating a second
				// primary index.
				primaryIndexes.put(fieldsKey, keyIndex);
			} else {
				// /// This store has no key. There is therefore, no key index.
			}
			// / Primary indices on references target fields.
			for (ReferenceStorageSpecification reference : referencesTargeting.get(storeName)) {
				final TIntList key = IndexManager.createFieldIndexesList(reference.getStoreFields(), store);
				// Lookup uses TIntList equality, which depends on order. Targets [a, b] and [b, a]
				// get two separate indexes; checkDuplicate only warns about this.
				if (primaryIndexes.get(key) == null) {
					final List<String> fieldNames = reference.getStoreFields();
					final PrimaryIndexPartitionFactory indexFactory = createPrimaryIndexFactory(storeName, fieldNames, key, store.getChunkSize(), singleFieldFactories);
					primaryIndexes.put(key, indexFactory);
				}
				((PrimaryIndexPartitionFactory) primaryIndexes.get(key)).setShared(true);
			}
			// / The indices on reference owned fields.
			for (ReferenceStorageSpecification reference : referencesOwned.get(storeName)) {
				final TIntList key = IndexManager.createFieldIndexesList(reference.getStoreFields(), store);
				// A secondary index is added only when no index of either kind exists on the same
				// ordered field list.
				if (primaryIndexes.get(key) == null && secondaryIndexes.get(key) == null) {
					final List<String> fieldNames = reference.getStoreFields();
					final SecondaryIndexPartitionFactory indexFactory = createSecondaryIndexFactory(storeName, fieldNames, key, store.getChunkSize(), singleFieldFactories);
					secondaryIndexes.put(key, indexFactory);
				}
			}
			// / The indices on indexed fields.
			final Collection<OptimizedStorageSpecification> indexesInThisStore = indexesByStore.get(storeName);
			if (indexesInThisStore != null) {
				for (OptimizedStorageSpecification index : indexesInThisStore) {
					final List<String> fields = index.getStoreFields();
					// This is the description stored for this store in the first pass, so the
					// positions match the ones used for the other indexes.
					final TIntList key = IndexManager.createFieldIndexesList(fields, index.getStore());
					if (primaryIndexes.get(key) == null && secondaryIndexes.get(key) == null) {
						final List<String> fieldNames = index.getStoreFields();
						final SecondaryIndexPartitionFactory indexFactory = createSecondaryIndexFactory(storeName, fieldNames, key, store.getChunkSize(), singleFieldFactories);
						secondaryIndexes.put(key, indexFactory);
					}
				}
			}
			// Display warnings for duplicated index (two indexes on the same fields with a different order).
			checkDuplicate(store, primaryIndexes.keySet().toArray(new TIntList[0]), secondaryIndexes.keySet().toArray(new TIntList[0]));
		}
	}

	/**
	 * The map goes from the unordered field set to the first list seen with those fields.
	 * Positions 0 to p-1 are primary indexes and p onward are secondary, where p is
	 * primaryIndexes.length. For example, with p = 2 a stored position of 3 means
	 * secondaryIndexes[1]. This method only logs; it changes nothing.
	 */
	protected void checkDuplicate(IStoreDescription store, TIntList[] primaryIndexes, TIntList[] secondaryIndexes) {
		TObjectIntMap<TIntSet> map = new TObjectIntHashMap<>();
		int idx = 0;
		for (TIntList fields : primaryIndexes) {
			TIntSet key = new TIntHashSet(fields);
			if (map.containsKey(key)) {
				// There is two primary indexes on the same fields with different order.
				logger.log(Level.WARNING, "There is two primary indexes on the same fields with different order. On store: "
						+ store.getName() + ", indexes: " + getFieldNames(store, fields) + " and "
						+ getFieldNames(store, primaryIndexes[map.get(key)]));
			} else {
				map.put(key, idx);
			}
			idx++;
		}
		for (TIntList fields : secondaryIndexes) {
			TIntSet key = new TIntHashSet(fields);
			if (map.containsKey(key)) {
				int pos = map.get(key);
				// A stored position below p means the first index seen on these fields was a
				// primary one.
				if (pos < primaryIndexes.length) {
					// There is a primary index and a secondary index on the same fields with different order.
					logger.log(Level.WARNING, "There is a primary index and a secondary index on the same fields with different order. On store: "
							+ store.getName() + ", primary indexes: " + getFieldNames(store, primaryIndexes[pos]) + ", secondary index: " + getFieldNames(store, fields));
				} else {
					// There is two secondary indexes on the same fields with different order.
					logger.log(Level.WARNING, "There is two secondary indexes on the same fields with different order. On store: "
							+ store.getName() + ", indexes: " + getFieldNames(store, fields) + " and "
							+ getFieldNames(store, secondaryIndexes[pos - primaryIndexes.length]));
				}
			} else {
				map.put(key, idx);
			}
			idx++;
		}
	}

	/**
	 * Each value in fields must be a valid position in store.getFields(). The names come back in
	 * the same order as fields.
	 */
	protected static List<String> getFieldNames(final IStoreDescription store, TIntList fields) {
		final List<String> answer = new ArrayList<>(fields.size());
		fields.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int value) {
				answer.add(store.getFields().get(value).getName());
				return true;
			}
		});
		return answer;
	}

	// --------------------------------------------------------------------------------
	// Factories
	// --------------------------------------------------------------------------------
	/**
	 * Create the index factory which is used to create partition instances of a primary index.
	 *
	 * @param storeName
	 *            the indexed store
	 * @param fieldNames
	 *            the fields indexed
	 * @param fieldsKey
	 *            index in the tuples of the fields indexed
	 * @param chunkSize
	 *            memory chunk size for the index
	 * @return the instantiated factory
	 */
	protected PrimaryIndexPartitionFactory createPrimaryIndexFactory(String storeName, List<String> fieldNames, TIntList fieldsKey,
			int chunkSize, final Map<Integer, IPartitionDictionaryFactory<IWritableDictionary<?>>> singleFieldFactoriesCache) {
		assert fieldNames.size() == fieldsKey.size();
		final int fieldCnt = fieldNames.size();
		int field;
		// Multi-field indexes use the group dictionary from the dictionary manager. When
		// throwOnUnknownDictionary() is overridden to return false, a null factory is passed on.
		if (fieldCnt > 1) {
			final IPartitionDictionaryFactory<IWritableDictionary<?>> factory = dictionaryManager.getGroupDictionaryFactory(storeName, fieldNames.toArray(new String[fieldCnt]));
			if (factory == null && throwOnUnknownDictionary()) {
				throw new QuartetRuntimeException("No dictionary matching the fields " + fieldNames + " was found.");
			}
			return createPrimaryIndexFactory(fieldsKey, factory, chunkSize, fieldNames);
		} else {
			// At least one field is required, since position 0 is read.
			field = fieldsKey.get(0);
			if (!singleFieldFactoriesCache.containsKey(field)) {
				// The first creation fixes the chunk size for every later index of this store on
				// the same field.
				singleFieldFactoriesCache.put(field, new DictionaryPartitionFactory(chunkSize));
			}
			return createPrimaryIndexFactory(fieldsKey, singleFieldFactoriesCache.get(field), chunkSize, fieldNames);
		}
	}

	/**
	 * Create the index factory which is used to create partition instances of a secondary index.
	 *
	 * @param storeName
	 *            the indexed store
	 * @param fieldNames
	 *            the fields indexed
	 * @param fieldsKey
	 *            index in the tuples of the fields indexed
	 * @param chunkSize
	 *            memory chunk size for the index
	 * @return the instantiated factory
	 */
	protected SecondaryIndexPartitionFactory createSecondaryIndexFactory(String storeName, List<String> fieldNames, TIntList fieldsKey,
			int chunkSize, final Map<Integer, IPartitionDictionaryFactory<IWritableDictionary<?>>> singleFieldFactoriesCache) {
		final int fieldCnt = fieldNames.size();
		int field;
		if (fieldCnt > 1) {
			final IPartitionDictionaryFactory<IWritableDictionary<?>> factory = dictionaryManager.getGroupDictionaryFactory(storeName, fieldNames.toArray(new String[fieldCnt]));
			if (factory == null && throwOnUnknownDictionary()) {
				throw new QuartetRuntimeException("No dictionary matching the fields " + fieldNames + " was found.");
			}
			return createSecondaryIndexFactory(fieldsKey, factory, chunkSize, fieldNames);
		} else {
			field = fieldsKey.get(0);
			if (!singleFieldFactoriesCache.containsKey(field)) {
				singleFieldFactoriesCache.put(field, new DictionaryPartitionFactory(chunkSize));
			}
			return createSecondaryIndexFactory(fieldsKey, singleFieldFactoriesCache.get(field), chunkSize, fieldNames);
		}
	}

	/**
	 * Create the index factory which is used to create partition instances of a primary index.
	 *
	 * @param fields
	 *            index in the tuples of the fields indexed
	 * @param dictionaryFactory
	 *            factory of dictionary partition which is responsible for indexing by the indexed fields
	 * @param fieldNames
	 *            the fields indexed
	 * @param chunkSize
	 *            memory chunk size for the index
	 * @return the instantiated factory
	 */
	protected PrimaryIndexPartitionFactory createPrimaryIndexFactory(
			TIntList fields,
			IPartitionDictionaryFactory<IWritableDictionary<?>> dictionaryFactory,
			int chunkSize,
			List<String> fieldNames) {
		return new PrimaryIndexPartitionFactory(fields, dictionaryFactory, chunkSize, fieldNames);
	}

	/**
	 * Create the index factory which is used to create partition instances of a secondary index.
	 *
	 * @param dictionaryFactory
	 *            factory of dictionary partition which is responsible for indexing by the indexed fields
	 * @param fields
	 *            index in the tuples of the fields indexed
	 * @param chunkSize
	 *            memory chunk size for the index
	 * @return the instantiated factory
	 */
	protected SecondaryIndexPartitionFactory createSecondaryIndexFactory(
			TIntList fields,
			IPartitionDictionaryFactory<IWritableDictionary<?>> dictionaryFactory,
			int chunkSize,
			List<String> fieldNames) {
		return new SecondaryIndexPartitionFactory(fields, dictionaryFactory, chunkSize, fieldNames);
	}

	/**
	 * Method used to translate a tupple of field names into a tupple of field indices.
	 * 
	 * @param fieldNames
	 *            the fields indexed
	 * @param storeDescription
	 * @return index in the tuples of the fields indexed
	 */
	public static TIntList createFieldIndexesList(List<String> fieldNames, IStoreDescription storeDescription) {
		// Positions are kept in the order of fieldNames, not sorted. That order is part of the map
		// keys in setup.
		TIntList result = new TIntArrayList(fieldNames.size(), Integer.MIN_VALUE);

		for (final String fieldName : fieldNames) {
			int pos = -1;
			int index = 0;
			for (IFieldDescription fd : storeDescription.getFields()) {
				if (fd.getName().equals(fieldName)) {
					pos = index;
					break;
				}
				index++;
			}
			// With assertions disabled, an unknown field name adds -1 to the result.
			assert pos != -1;
			result.add(pos);
		}

		return result;
	}

	// --------------------------------------------------------------------------------
	// Accessors
	// --------------------------------------------------------------------------------

	@Override
	public IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> getKeyIndex(String storeName) {
		// Returns null for stores without a key.
		return keyIndexesByStore.get(storeName);
	}

	@Override
	public LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>> getPrimaryIndexes(String storeName) {
		// Returns the live map, in insertion order: the key index first when the store has one.
		return primaryIndexesByStore.get(storeName);
	}

	@Override
	public Map<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>> getSecondaryIndexes(String storeName) {
		return secondaryIndexesByStore.get(storeName);
	}
}
