package com.selsaren.desc;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;

import java.util.Properties;

/**
 * DSL to create an {@link IStoreDescription}.
 * <p>
 * See {@link #withStoreName(String)} as the entry point of the DSL.
 * <p>
 * Some interfaces exist in complement of this DSL. See for example {@link IKeyed}. They allow to verify if the DSL is
 * correctly used.
 */
public interface IStoreDescriptionBuilder {

	/**
	 * Mandatory.
	 * <p>
	 * Specify the name of the store.
	 */
	INamed withStoreName(String name);
	

	/**
	 * Returned right after the store name. Only fields can be added here, so a store has at least
	 * one field before it can be keyed or built.
	 */
	public interface INamed extends ICanAddField<IUnkeyedTaggable> {
		/**
		 * Declare a new vector field.
		 */
		@Override
		IUnkeyedVectorField withVectorField(String name, String memoryContentClass);
	}

	/**
	 * Returned after a field is added to an unkeyed store. The field just added may be tagged
	 * once; tagging returns the untaggable view, so it cannot be tagged twice.
	 */
	public interface IUnkeyedTaggable extends IUnkeyedUntaggable, ICanTagField<IUnkeyedUntaggable> {
		@Override IUnkeyedVectorField withVectorField(String name, String memoryContentClass);
	}

	/**
	 * An unkeyed store can add more fields, mark the last field as key, or declare keys
	 * statically. Build is not offered until one of the key choices is made.
	 */
	public interface IUnkeyedUntaggable extends ICanAddField<IUnkeyedTaggable>, ICanKeyField, ICanAddStaticKey {

	}

	/**
	 * Reached through withKeyFields or withoutKey. No field can be added afterwards, only build
	 * options.
	 */
	public interface IStaticKeyFields extends ICanBuild {
		// No more methods
	}

	/**
	 * Reached once a field is marked as key. From here build is available and more fields may
	 * still follow.
	 */
	public interface IKeyed extends ICanAddField<IKeyedTaggable>, ICanBuild {
		@Override
		IKeyedVectorField withVectorField(String name, String memoryContentClass);
	}

	public interface IKeyedTaggable extends IKeyedUntaggable, ICanTagField<IKeyedUntaggable> {
		@Override
		IKeyedVectorField withVectorField(String name, String memoryContentClass);

	}

	/**
	 * The field just added to a keyed store can still be marked as key, so keys can be spread over
	 * several withField calls.
	 */
	public interface IKeyedUntaggable extends IKeyed, ICanKeyField {
	}

	/**
	 * Every option here returns ICanBuild, so once options are being set no more fields or keys
	 * can be added.
	 */
	public interface ICanBuild extends ICanPartition<ICanBuild> {
		/**
		 * Stop the definition of the store and return the corresponding {@link IStoreDescription}.
		 */
		IStoreDescription build();

		/**
		 * Index the provided fields.
		 */
		ICanBuild withIndexOn(String... fields);

		/**
		 * Set the storage type of the store.
		 */
		ICanBuild withStorage(IStoreDescription.StorageType storageType);

		/**
		 * Whether to optimize update inside transaction by not propagating the data to listeners if the records does not change.
		 */
		ICanBuild updateOnlyIfDifferent();
		
		/**
		 * Set the chunk size of the store.
		 */
		ICanBuild withChunkSize(int chunkSize);

		/**
		 * configure the behavior of a transaction adding several records with the same key (within the same transaction and not considering the already
		 * present records in the underlying store) 
		 *
		 */
		IOnDuplicateKeyWithinTransaction onDuplicateKeyWithinTransaction();
		
		/**
		 * configure the behavior of the store when closing an epoch that removes a record with an unknown key.
		 */
		IOnRemoveUnknownKey onRemovingUnknownKey();

		/**
		 * configure NUMA behavior to be used for this store
		 */
		INumaBehavior withNumaNodeSelector();
		
		/**
		 * Allow to set a property of an arbitrary type which can be user or framework defined
		 */
		ICanBuild withProperty(String key, String value);
		/**
		 * Bulk counterpart of withProperty taking a whole Properties set.
		 */
		ICanBuild withProperties(Properties properties);
		
		/**
		 * Request to compress the internal indexes.
		 */
		ICanBuild compressIndexes();
	}

	/**
	 * Exactly one behavior is picked per call, and each choice returns to ICanBuild.
	 */
	public interface IOnDuplicateKeyWithinTransaction {
		/**Log an error*/
		ICanBuild logException();
		/**Throw a stream exception*/
		ICanBuild throwException();
		/**Do nothing*/
		ICanBuild keepSilent();
		/** call the provided {@link IDuplicateKeyWithinTransactionListener} when a duplication is found*/
		ICanBuild callCustomListener(IDuplicateKeyWithinTransactionListener listener);
	}
	
	public interface IOnRemoveUnknownKey {
		/**Log an error*/
		ICanBuild logException();
		/**Throw a stream exception*/
		ICanBuild throwException();
		/**Do nothing*/
		ICanBuild keepSilent();
		/**Call the provided {@link IRemoveUnknownKeyListener}*/
		ICanBuild callCustomListener(IRemoveUnknownKeyListener listener);
	}
	
	public interface IRemoveUnknownKeyListener {
		/**
		 * Method called when removing a record with an unknown key.
		 * @param keysPointers values of the key fields
		 * @param metaData store metadata
		 * @param dictionaryProvider dictionaries for dictionarized fields
		 * @param keyFields field ids of all the key fields
		 * @param epochId epoch id on which removal was attempted
		 */
		void onRemoveUnknownKey(int[] keysPointers, IStoreMetadata metaData, Records.IDictionaryProvider dictionaryProvider, int[] keyFields, int epochId);
	}
	
	public interface IDuplicateKeyWithinTransactionListener {
		/**
		 * Callback invoked when two records with the same key are added within a transaction.
		 * @param oldRecord existing record
		 * @param newRecord record being added
		 * @param metaData store metadata
		 * @param dictionaryProvider dictionaries for dictionarized fields
		 * @param keyFields field ids of all the key fields
		 * @param transactionId transaction ID
		 */
		boolean onDuplicateKeyWithinTransaction(IRecordReader oldRecord, IRecordReader newRecord, IStoreMetadata metaData, Records.IDictionaryProvider dictionaryProvider, int[] keyFields, int transactionId);
	}

	/**
	 * Defines where the store gets its NUMA selection from.
	 */
	public interface INumaBehavior {
		/**
		 * Uses the stores of the provided reference to get the NUMA id
		 * 
		 * @param reference name of the reference
		 */
		ICanBuild induceFromReference(String reference);
		/**
		 * Defines the NUMA selection of the store based on its partitioning
		 */
		ICanBuild useStorePartitioning();
		
		/**
		 * Uses the provided field to induce the NUMA selection
		 * @param field field of the store
		 */
		ICanBuild withSelector(String field);
		/**
		 * Uses the provided fields to induce the NUMA selection
		 * @param fields fields of the store
		 * @param functions additional custom functions to apply to the selector fields
		 */
		ICanBuild withSelector(String[] fields, IntIntFunction[] functions);
		
		/**
		 * Defines the NUMA selection from a partitioning on the provided fields
		 */
		ICanBuild withFieldPartitioning(String... fields);
	}

	/**
	 * Sub DSL to build the partitioning of the store.
	 */
	public interface ICanPartition<R> {
		/**
		 * The store is marginally partitioned along the provided field.
		 */
		R withPartitioning(String field);
		
		/**
		 * The store is marginally partitioned along the provided field.
		 * The provided {@link IntIntFunction} is used to transform the value.
		 */
		ICanBuild withPartitioning(String field, IntIntFunction function);

		/**
		 * The store is marginally partitioned along the provided field, in a value-based manner.
		 */
		ICanBuild withValuePartitioning(String field);

		/**
		 * The store is marginally partitioned along the provided field using a modulo based partitioning over the internal value of the field seen as an integer.
		 */
		ICanBuild withModuloPartitioning(String field, int size);
	}

	/**
	 * Keys named here must already have been declared as fields. The result only offers build
	 * options, so no field may follow.
	 */
	public interface ICanAddStaticKey {
		/**
		 * Defines the key fields of the store.
		 * <p>
		 * Provided key fields must have been added first via {@link ICanAddField#withField(String, Class)} or a variant of it.
		 */
		IStaticKeyFields withKeyFields(String... keyFields);

		/**
		 * The store has no key.
		 */
		IStaticKeyFields withoutKey();
	}

	/**
	 * Applies to the field just added, which is why it is only offered right after a withField
	 * call.
	 */
	public interface ICanKeyField {
		/**
		 * Make the field a key of the store.
		 */
		IKeyed asKeyField();
	}

	/**
	 * Tag the field as either dictionarized or indexed.
	 */
	public interface ICanTagField<R> {

		/**
		 * Dictionarizing consists of storing the content of field in a dictionary, and storing in the store the corresponding
		 * row in the dictionary, not the actual data. This is especially interesting on fields that tend to store either long 
		 * values (e.g. Strings), or values that occur multiple times in a given store records (e.g. a field with
		 * the content "a", "a", "a", "a", "a", "c", "b", "b").
		 * 
		 * <p>
		 * The data is said to be internally dictionarized. The index / position in the dictionary basically replaces the actual data 
		 * in the store. This greatly reduces the memory footprint of fields that correspond to the latter description.
		 */
		R dictionarized();
		/**
		 * Tag the field as indexed.
		 */
		R indexed();
	}

	/**
	 * Add field to the store.
	 */
	public interface ICanAddField<R> {
		/**
		 * Declare a new untyped field (object).
		 */
		R withField(String field);

		/**
		 * Declare a new field whose content is of the kind of data described by fieldDataType.
		 * @param fieldDataType the data type of the field
		 */
		R withField(String field, String fieldDataType);

		/**
		 * Declare a new field whose content is of the kind of data described by fieldDataType.
		 * @param fieldDataType the data type of the field
		 * @param defaultValue The default value to use for this field
		 */
		R withField(String field, String fieldDataType, Object defaultValue);
		
		/**
		 * Declare a new field whose content is of the kind of data described by contentClass.
		 * @param contentClass the class of the field content
		 */
		R withField(String field, Class<?> contentClass);

		/**
		 * Declare a new nullable field whose content is of the kind of data described by fieldDataType.
		 *
		 * @param fieldDataType is one of known literals, e.g. "double".
		 */
		R withNullableField(String field, String fieldDataType);

		/**
		 * Sub-interfaces narrow this return type so vector options chain before returning to the
		 * keyed or unkeyed flow.
		 */
		IVectorField<R> withVectorField(String name, String memoryContentClass);
	}
	
	/**
	 * Options return the vector view so they can be chained. Because it also extends ICanAddField,
	 * the next field can be declared directly.
	 */
	public interface IVectorField<R> extends ICanAddField<R> {
		IVectorField<R> ofSize(int size);
		IVectorField<R> withDelimiter(String delimiter);
		/**
		 * Counts vectors per data chunk, as reported by getVectorBlockSize.
		 */
		IVectorField<R> withVectorBlockSize(int blockSize);
		IVectorField<R> swap();
		/**
		 * Directory that receives the swapped vector data, as reported by getSwappingDirectory.
		 */
		IVectorField<R> swap(String swappingDirectory);
		IVectorField<R> swap(String swappingDirectory, boolean activate);
		IVectorField<R> withDefaultValue(Object defaultValue);
	}

	/**
	 * Also extends IKeyedTaggable, so after its options the vector field itself can be tagged or
	 * marked as key.
	 */
	public interface IKeyedVectorField extends IVectorField<IKeyedTaggable>, IKeyedTaggable{
		@Override
		IKeyedVectorField ofSize(int size);
		@Override
		IKeyedVectorField withDelimiter(String delimiter);
		@Override
		IKeyedVectorField withVectorBlockSize(int blockSize);
		@Override
		IKeyedVectorField swap();
		@Override
		IKeyedVectorField swap(String swappingDirectory);
		@Override
		IKeyedVectorField swap(String swappingDirectory, boolean activate);
		@Override
		IKeyedVectorField withDefaultValue(Object defaultValue);
		
	}

	/**
	 * Unkeyed counterpart: after its options the vector field can be tagged, and then made the
	 * store's key.
	 */
	public interface IUnkeyedVectorField extends IVectorField<IUnkeyedTaggable>, IUnkeyedTaggable{
		@Override
		IUnkeyedVectorField ofSize(int size);
		@Override
		IUnkeyedVectorField withDelimiter(String delimiter);
		@Override
		IUnkeyedVectorField withVectorBlockSize(int blockSize);
		@Override
		IUnkeyedVectorField swap();
		@Override
		IUnkeyedVectorField swap(String swappingDirectory);
		@Override
		IUnkeyedVectorField swap(String swappingDirectory, boolean activate);
		@Override
		IUnkeyedVectorField withDefaultValue(Object defaultValue);
		
	}
}
