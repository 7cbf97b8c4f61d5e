package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.IDatastoreSchema;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.Types;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.impl.DictionaryRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.IReferenceVersion;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to simplify the creation of queries on the datastore, containing predetermined compiled queries to handle recurrent actions such as queries on keys.
 *
 */
public class DatastoreQueryHelper {
	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private DatastoreQueryHelper() {}

	/** Equivalent to {@link #getByKey(IDatastoreVersion, String, Object[], List)}. */
	public static final IRecordReader getByKey(
			IDatastoreVersion datastoreVersion,
			String storeName,
			Object[] key,
			String... selectedFields) throws IllegalArgumentException {
		// An empty selection is rejected before any store lookup, so a call with no field names
		// fails here and compiles no query.
		if (selectedFields.length == 0) {
			throw new IllegalArgumentException("Must select at least one field");
		}
		return getByKey(datastoreVersion,
				storeName,
				key,
				Arrays.asList(selectedFields));
	}

	/**
	 * Queries the given store using a direct key access operation on the primary index to retrieve the record.
	 * @param storeName the name of the store onto which to perform the query  
	 * @param key Values of the key fields
	 * @param selectedFields the list of fields to retrieve
	 * @return the record holding the selected fields, or {@code null} if no record matches the key.
	 * @throws IllegalArgumentException if the length of the provided key does not match the number of key fields of the targeted {@link IStore}.
	 */
	public static final IRecordReader getByKey(
			IDatastoreVersion datastoreVersion,
			String storeName,
			Object[] key,
			List<String> selectedFields) throws IllegalArgumentException {
		// A new compiled query is built on every call. For repeated lookups on one store, keep the
		// result of createGetByKeyQuery and call run on it.
		return createGetByKeyQuery(datastoreVersion, storeName, selectedFields).run(datastoreVersion, key);
	}

	/** Equivalent to {@link #getByKey(IDatastoreVersion, String, Object[], List)} with the key values looked up by key field name. */
	public static final IRecordReader getByKey(
			IDatastoreVersion datastoreVersion,
			String storeName,
			Map<String, Object> key,
			List<String> selectedFields) throws IllegalArgumentException {
		IStoreFormat sf=datastoreVersion.getSchema().getStore(storeName).getMetadata().getStoreFormat();

		if (sf == null) {
			throw new IllegalArgumentException(SchemaHelper.unknownStoreMessage(datastoreVersion.getSchema().getMetadata(), storeName));
		}

		// The map must hold exactly one entry per key field. If the size matches but a key field
		// name is absent, that key value is passed on as null.
		final int keySize = sf.getKeyFields().length;
		if (keySize != key.size()) {
			throw new IllegalArgumentException("key size (" + key.size() + ") is not equal to number of key fields in store (" + sf.getKeyFields().length + ").");
		}
		// Values are laid out in key-field order to match the array overload, e.g. key fields id,
		// date give {key.get("id"), key.get("date")}.
		final Object[] keyArray = new Object[keySize];
		IKeyRecordFormat keyFormat = sf.getKeyRecordFormat();
		int[] keyFieldsIdx = sf.getKeyFields();
		for (int i = 0; i < keySize; i++) {
			keyArray[i] = key.get(keyFormat.getFieldName(keyFieldsIdx[i]));
		}
		return getByKey(datastoreVersion, storeName, keyArray, selectedFields);
	}

	/** Equivalent to {@link #getByKey(IDatastoreVersion, String, Map, List)}. */
	public static final IRecordReader getByKey(
			IDatastoreVersion datastoreVersion,
			String storeName,
			Map<String, Object> key,
			String... selectedFields) throws IllegalArgumentException {
		if (selectedFields.length == 0) {
			throw new IllegalArgumentException("Must select at least one field");
		}
		return getByKey(datastoreVersion, storeName, key, Arrays.asList(selectedFields));
	}

	/**
	 * Resolves the store reached by the '/'-separated path and parses the operand with the parser
	 * plugin registered for the path's field.
	 */
	public static <ST extends IStore<ST,?>> Object parseStrOperand(IDatastoreSchemaVersion schema, String baseStoreName, String path, String operand) {
	    String[] fieldPath = path.split("/");
        String fieldName = SchemaHelper.getField(fieldPath);
        IStoreMetadata store = SchemaHelper.getStoreMetadata(schema.getMetadata(), baseStoreName, fieldPath);

        if (store == null) {
            throw new IllegalArgumentException("Incorrect path "+path+": "+SchemaHelper.explainPathError(schema.getMetadata(), baseStoreName, fieldPath));
        }

	    String parserKey = store.getParserPlugins().get(fieldName);
        IParser<?> parser = (IParser<?>) Registry.getPlugin(IParser.class).valueOf(parserKey);
        // This is only checked with assertions enabled. Otherwise a missing parser surfaces as a
        // NullPointerException on the next line.
        assert parser!=null;

        return parser.parse(operand);
	}

	/**
     * Returns the list of all the fields of the store in the schema, flattened.
     * The format of the fields is "[reference1/][reference..n/][field]" with
     * reference names separated by a '/'.
     * @param schema The datastore schema
     * @param baseStore Name of the store to get all the fields
     * @return A list of fields names
     */
    public static List<String> getAllFields(IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema, String baseStore) {
        // Order is visit order: the store's own fields first, then each reference's fields, depth
        // first.
        List<String> result = new LinkedList<>();
        addAllFieldsRec(schema, baseStore, "", result);
        return result;
    }

    /**
     * Adds the fields in the record format of the given store and the one of its joined stores
     * @param schema The datastore schema
     * @param storeName Name of the store in exploration
     * @param fieldPrefix Field prefix of the actual store in exploration
     * @param target List of all the fields
     */
    protected static void addAllFieldsRec(IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema, String storeName, String fieldPrefix, List<String> target) {
        IByteRecordFormat rf = schema.get(storeName).getStoreFormat().getRecordFormat();
        int fieldCount = rf.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
            target.add(fieldPrefix+rf.getFieldName(i));
        }
        // Every reference is followed separately, so two references to the same store list its
        // fields twice under different prefixes. There is no visited set, so this ends only if no
        // reference cycle is reachable from the base store.
        for (Map.Entry<String, Collection<IReferenceMetadata>> e : schema.getEdgesFrom(storeName).entrySet()) {
            String targetStoreName = e.getKey();
            for (IReferenceMetadata refName : e.getValue()) {
                String newFieldPrefix = fieldPrefix+refName.getName()+"/";
                addAllFieldsRec(schema, targetStoreName, newFieldPrefix, target);
            }
        }
    }

    /**
     * Returns all the fields and its type of the store in the schema, flattened.
     * The format of the fields is "[reference1/][reference..n/][field]" with
     * reference names separated by a '/'.
     * @param schema The datastore schema
     * @param baseStore Name of the store to get all the fields
     * @return A map of fields names and the type their type as string
     */
    public static Map<String, String> getAllFieldsAndTypes(IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema, String baseStore) {
        Map<String, String> result = new HashMap<>();
        addAllFieldsAndTypesRec(schema, baseStore, "", result);
        return result;
    }

    /**
     * Adds the fields and the type in the schema according to the record format of the given store and the one of its joined stores
     * @param schema The datastore schema
     * @param storeName Name of the store in exploration
     * @param fieldPrefix Field prefix of the actual store in exploration
     * @param target Map of all the fields and their associated type
     */
    protected static void addAllFieldsAndTypesRec(IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> schema, String storeName, String fieldPrefix, Map<String, String> target) {
        IByteRecordFormat rf = schema.get(storeName).getStoreFormat().getRecordFormat();
        int fieldCount = rf.getFieldCount();
        for (int i=0; i<fieldCount; i++) {
            // Prefers the content class's simple name and falls back to the string of the type
            // code when no content class is set.
            String dataType = rf.getContentClass(i) != null ? rf.getContentClass(i).getSimpleName() : Types.getTypeString(rf.getType(i));
            target.put(fieldPrefix+rf.getFieldName(i),dataType);
        }
        for (Map.Entry<String, Collection<IReferenceMetadata>> e : schema.getEdgesFrom(storeName).entrySet()) {
            String targetStoreName = e.getKey();
            for (IReferenceMetadata refName : e.getValue()) {
                String newFieldPrefix = fieldPrefix+refName.getName()+"/";
                addAllFieldsAndTypesRec(schema, targetStoreName, newFieldPrefix, target);
            }
        }
    }
	
    /**
     * Returns the distinct values of a field in a store
     *
     * @param datastoreVersion
     *            The datastore version to search into
     * @param storeName
     *            The store containing the field to search
     * @param selectedField
     *            Name of the field to search
     * @return The set of all distinct field values
     */
    public static Set<Object> selectDistinct(IDatastoreVersion datastoreVersion, String storeName, String selectedField)
            throws NullPointerException, IllegalArgumentException, InvalidQueryException {

        IDatastoreSchema<IStoreVersion, IReferenceVersion> schema = datastoreVersion.getSchema();
        // One result slot is allocated per partition of the store, and the field dictionary is
        // used to turn positions back into values.
        final DistinctAcceptor acceptor = new DistinctAcceptor(
                schema.getStore(storeName).getMaxPartitionId(),
                schema.getDictionaries().getDictionary(storeName, selectedField));

        // awaitCompletion blocks until complete() has merged the partial sets, so the result read
        // next is final.
        datastoreVersion.getQueryManager()
                .forQuery(new RecordQuery(storeName, BaseConditions.TRUE, Arrays.asList(selectedField)))
                .withAcceptor(acceptor)
                .run()
                .awaitCompletion();
        return acceptor.getResult();
    }

    /**
     * {@link IPartitionedResultAcceptor} implementation that collects the distinct field values on each sub {@link ICursor}s.
     */
    protected static class DistinctAcceptor implements IPartitionedResultAcceptor {

        protected final Set<Object>[] partialResults;
        protected final IDictionary<Object> fieldDictionary;
        protected final Set<Object> result;

        @SuppressWarnings("unchecked")
        public DistinctAcceptor(int maxPartitionId, IDictionary<Object> fieldDictionary) {
            // One slot per partition id from 0 to maxPartitionId, e.g. 3 gives 4 slots. A negative
            // id gives no slots.
            this.partialResults = (Set<Object>[]) QfsArrays.genericArray(Set.class, (maxPartitionId >= 0) ? maxPartitionId+1 : 0);
            this.fieldDictionary = fieldDictionary;
            this.result = new HashSet<>();
        }

        @Override
        public void onResult(int partitionId, ICursor resultCursor) {
            assert partitionId < this.partialResults.length : "There are more partitions than expected";
            assert this.partialResults[partitionId] == null : "The partial result is already calculated for the partition "+partitionId;

            // Each partition fills only its own slot, so calls for different partitions share no
            // set. Merging is left to complete().
            final Set<Object> partial = new HashSet<>();
            while(resultCursor.next()) {
                // Column 0 is the only selected field. With a dictionary the cursor holds
                // positions, which are read back to values.
                final Object v = this.fieldDictionary != null ? this.fieldDictionary.read(resultCursor.getRecord().readInt(0)) : resultCursor.getRecord().read(0);
                partial.add(v);
            }
            this.partialResults[partitionId] = partial;
        }

        @Override
        public void complete() {
            // Slots of partitions that reported no result stay null and are skipped.
            for (Set<Object> partial : this.partialResults) {
                if (partial != null) {
                    this.result.addAll(partial);
                }
            }
        }

        @Override
        public void completeExceptionally(Throwable ex) {
            // The failure is rethrown wrapped, from the thread that reports it.
            throw new QuartetRuntimeException(ex);
        }

        public Set<Object> getResult() {
            return result;
        }
    }

    /**
     * Test if a value exists in a store field
     *
     * @param datastoreVersion
     *            The datastore version to search into
     * @param storeName
     *            The store containing the field to search
     * @param selectedField
     *            Name of the field to search
     * @param value
     *            The value to search
     * @return {@code true} if at least one record has the value in the field
     */
    public static boolean exist(IDatastoreVersion datastoreVersion, String storeName, String selectedField, Object value)
            throws NullPointerException, IllegalArgumentException, InvalidQueryException {

        // A limit of 1 stops at the first matching record, since only existence matters.
        IDictionaryCursor result = datastoreVersion.getQueryRunner().forStore(storeName)
        .withCondition(BaseConditions.Equal(selectedField, value))
        .withResultsLimit(1)
        .selecting(selectedField)
        .run();
        return result.hasNext();
    }
	
	/**
	 * An acceptor that merge back partition cursor into a {@link MergeCursor}.
	 */
	public static class CursorCreator implements IPartitionedResultAcceptor {

		protected final ICompiledQuery query;
		protected final TIntObjectMap<ICursor> toMerge;

		/** May be {@code null} when {@link #getCursor()} is called before query completion. */
		protected IDictionaryCursor cursor;

		protected Throwable ex;

		public CursorCreator(ICompiledQuery query) {
			super();
			this.query = query;
			this.toMerge = new TIntObjectHashMap<>();
		}

		@Override
		public void onResult(int partitionId, ICursor partitionResult) {
			// A partition with no rows must report an EmptyResultCursor, never null.
			assert partitionResult != null : MergeCursor.class.getSimpleName()
					+ " does not handle null sub cursors, use "
					+ EmptyResultCursor.class.getName()
					+ " instead.";
			// Add the cursor to be aggregated.
			synchronized (this.toMerge) {
				// Partitions may report from different threads, and the Trove map is not
				// thread-safe.
				this.toMerge.put(partitionId, partitionResult);
			}
		}

		@Override
		public void complete() {
			// Merge sub results.
			ICursor mergeResult = new MergeCursor(this.toMerge.valueCollection().toArray(new ICursor[0]));
			// Apply the size limitation if any.
			final int limit = this.query.getOriginatingQuery().getLimit();
			// A limit of 0 means no limit. It is applied after merging, so it caps the total row
			// count, not each partition.
			if (limit != 0) {
				mergeResult = new SizeLimitCursor(mergeResult, limit);
			}
			// Add an undictionarizing layer on top.
			this.cursor = this.query.getUndictionarizer().undictionarize(mergeResult);
		}

		@Override
		public void completeExceptionally(Throwable ex) {
			// The failure is kept and rethrown by getCursor.
			this.ex = ex;
		}

		public IDictionaryCursor getCursor() {
			if (null != ex) {
				throw new RuntimeException(ex);
			}
			return cursor;
		}

	}
	
	/**
	 * Read through a cursor and count the row, rewinds the cursor and returns the row count
	 *
	 * @param cursor
	 *            the cursor to read through the rows are counted
	 * @return the row count
	 */
	public static int getCursorSize(ICursor cursor) {
		// Rewinds first so rows already consumed are counted, and rewinds again so the caller
		// reads from the start. The cursor must support rewind.
		cursor.rewind();
		int size  = 0;
		while(cursor.next()){
			size++;
		}
		cursor.rewind();
		return size;
	}
    
    /**
     * Creates the given compiled query
     *
     * @param condition {@link ICondition} to match the query
     * @param selectedFieds list of fields to retrieve
     * @return the compiled query
     */
    public static ICompiledQuery getQuery(IMultiVersionDatastoreSchema schema, String storeName, ICondition condition, List<String> selectedFieds) {
        IRecordQuery query = new RecordQuery(storeName,
                condition,
                selectedFieds,
                new RecordQuery.AutoDetectOuterReference(),
                0);
        return QueryRunner.compile(schema, query);
    }

	/**
	 * Compile a query to retrieve selected fields of an element based on a key access operation on the primary index.
	 *
	 * @param datastoreVersion
	 *            datastore version providing the schema and dictionaries
	 * @param storeName
	 *            name of the store
	 * @param selectedFields
	 *            fields returned by the query
	 * @return a compiled query
	 */
	public static CompiledGetByPrimaryIndexQuery createGetByKeyQuery(
			IDatastoreVersion datastoreVersion,
			String storeName,
			List<String> selectedFields) throws IllegalArgumentException {
		final IStoreMetadata store = datastoreVersion.getSchema().getMetadata().getStoreMetadata(storeName);
		final Records.IDictionaryProvider dictionaries = datastoreVersion.getSchema().getDictionaries().getStoreDictionaries(storeName);
		// A store without key fields has no key to look up, so this fails when the query is
		// compiled rather than when it runs.
		if (store.getStoreFormat().getKeyFields().length == 0) {
			throw new UnsupportedOperationException("The store " + storeName + " has no key field!");
		}
		return new CompiledGetByPrimaryIndexQuery(store, dictionaries, 0, selectedFields);
	}

	public static CompiledGetByPrimaryIndexQuery createGetByPrimaryIndexQuery(
			IDatastoreVersion datastoreVersion,
			String storeName,
			String[] fields,
			List<String> selectedFields) throws IllegalArgumentException {
		final IStoreMetadata store = datastoreVersion.getSchema().getMetadata().getStoreMetadata(storeName);
		final Records.IDictionaryProvider dictionaries = datastoreVersion.getSchema().getDictionaries().getStoreDictionaries(storeName);

		// Index fields are matched by list equality, so order matters: fields {a, b} do not match
		// an index on b, a.
		final TIntList fieldIndexes = new TIntArrayList(StoreUtils.getFieldIndex(store.getStoreFormat(), fields));
		int primaryIndex = 0;
		for (final TIntList indexFields : store.getPrimaryFields()) {
			if (indexFields.equals(fieldIndexes)) {
				return new CompiledGetByPrimaryIndexQuery(store, dictionaries, primaryIndex, selectedFields);
			}
			// primaryIndex is the position in getPrimaryFields, which is the id handed to the
			// compiled query.
			primaryIndex++;
		}
		throw new IllegalArgumentException("No primary index on the fields " + Arrays.toString(fields) + " of store " + storeName);
	}



	/**
	 * Compiled counterpart of a point query based on a key access operation on a primary index. It is also called "direct access" or "get".
	 *
	 *
	 */
	public static class CompiledGetByPrimaryIndexQuery {
		/**
		 * Holds only ids, formats and dictionaries, never a store version. The same instance can
		 * run on any datastore version where this store id keeps the same primary index layout.
		 */
		protected final Records.IDictionaryProvider storeDictionaries;
		protected final Records.IDictionaryProvider resultDictionaries;
		protected final int storeId;
		protected final int primaryIndexId;
		protected final IRecordFormat resultFormat;
		protected final IRecordFormat undictionarizedResultFormat;
		protected final int[] selectedFieldIndexes;

		/**
		 * compile a primary index query
		 *
		 * @param store
		 *            on which the query is compiled
		 * @param storeDictionaries
		 *            dictionaries of the store fields
		 * @param selectedFields
		 *            fields returned by the query
		 * @param primaryIndex
		 *            primary index id
		 */
		public CompiledGetByPrimaryIndexQuery(IStoreMetadata store, Records.IDictionaryProvider storeDictionaries, int primaryIndex, List<String> selectedFields) {
			// Index ids run from 0 to getPrimaryFields().length - 1.
			if (store.getPrimaryFields().length <= primaryIndex) {
				throw new IllegalArgumentException("Invalide primary index " + primaryIndex);
			}
			this.storeDictionaries = storeDictionaries;
			this.storeId = store.getId();
			// Result columns follow selectedFields order. Column i reads store field
			// selectedFieldIndexes[i].
			this.resultFormat = SchemaHelper.getFormat(store, selectedFields, selectedFields);
			final IDictionary<?>[] resultDics = new IDictionary[selectedFields.size()];
			this.selectedFieldIndexes = new int[selectedFields.size()];
			for (int i = 0; i < resultDics.length; i++) {
				final int fieldId = store.getStoreFormat().getRecordFormat().getFieldIndex(selectedFields.get(i));
				if (fieldId < 0) {
					throw new IllegalArgumentException(selectedFields.get(i) + " is not a field of store " + store.getName());
				}

				// Each result column uses its store field's dictionary, so raw positions copied
				// from the store can be read back to values.
				resultDics[i] = storeDictionaries.getDictionary(fieldId);
				selectedFieldIndexes[i] = fieldId;

			}
			this.resultDictionaries = new Records.DictionaryProviderFromArray(resultDics);
			this.undictionarizedResultFormat = SchemaHelper.undictionarize(resultFormat, resultDictionaries);
			this.primaryIndexId = primaryIndex;
		}

		public IRecordReader run(IDatastoreVersion datastoreVersion, Object... key) {
			// resolve schema
			final IDatastoreSchemaVersion schema = datastoreVersion.getSchema();
			// The store is resolved by id on each run, against the version given.
			final IStoreVersion store = schema.getStore(this.storeId);
			final IStoreMetadata metadata = store.getMetadata();
			final IStoreFormat storeFormat = metadata.getStoreFormat();

			// build the parameter
			final TIntList keyIdx = metadata.getPrimaryFields()[this.primaryIndexId];
			if (keyIdx.size() != key.length) {
				throw new IllegalArgumentException("The key does not have the right size, expected " + keyIdx.size() + " was " + key.length);
			}
			final IWritableRecord keyRecord = storeFormat.getKeyRecordFormat().newRecord();
			for (int i = 0; i < keyIdx.size(); i++) {
				final int f = keyIdx.get(i);
				@SuppressWarnings("unchecked")
				IDictionary<Object> dic = (IDictionary<Object>) this.storeDictionaries.getDictionary(f);
				// Key values are turned into dictionary positions. A value with no position cannot
				// be held by any record, so there is nothing to find.
				int v = dic.getPosition(key[i]);
				if (v < 0) {
					// The key does not exist in the dictionaries. The entry will not exist.
					return null;
				}
				else {
					// Written at the store field index, which is how the key record format
					// addresses key fields here.
					keyRecord.write(f, v);
				}
			}

			// The partition is derived from the key itself, so only one partition is searched.
			final int partition = metadata.getPartitioning().getPartitionId(keyRecord);
			final IStorePartitionVersion storePartition = store.getPartition(partition);
			// No partition means no entry
			if (storePartition == null) {
				return null;
			}
			// get row from the index
			final int rowIdx = storePartition.getPrimaryIndexes()[this.primaryIndexId].getRow(keyRecord);
			// Key not found in the index
			if (rowIdx == Integer.MAX_VALUE) {
				return null;
			}
			// read the record and output the requested fields
			final IRecordReader r = storePartition.getRecords().read(rowIdx);
			final IWritableRecord result = this.resultFormat.newRecord();
			for (int i = 0; i < this.selectedFieldIndexes.length; i++) {
				final int f = this.selectedFieldIndexes[i];
				// Raw dictionary positions are copied. The reader below turns them into values
				// when read.
				result.write(i, r.read(f));
			}

			// A new reader is created per call, so records returned by separate runs do not share
			// state.
			final DictionaryRecordReader dr = new DictionaryRecordReader(this.undictionarizedResultFormat, this.resultDictionaries);
			dr.setRawRecord(result);
			return dr;
		}
	}

}
