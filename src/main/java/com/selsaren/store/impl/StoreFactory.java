/*
 * Builds a store's format and its multi-version store from an IStoreDescription. createStoreFormat
 * walks the described fields in order and fills parallel arrays of type codes, default values,
 * names and content classes, so the same position means the same field everywhere. It then
 * resolves key field names into indexes and wraps both in a StoreFormat. createStore reuses that
 * format with the description's chunk size, per-field allocation settings and storage type to
 * build a record set factory and per-field dictionaries, then hands everything to the overridable
 * createMultiVersionStore. createParsers separately maps each field name to the parser of its
 * literal type.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIndexBank;
import com.selsaren.index.IIndexManager;
import com.selsaren.index.impl.IndexManager;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of {@link IStoreFactory}
 */
public class StoreFactory implements IStoreFactory {

    @Override
    public IStoreFormat createStoreFormat(int storeId, IStoreDescription storeDescription, IDictionaryManager dictionaryManager) {
        String storeName = storeDescription.getName();
        int numberOfFields = storeDescription.getFields().size();
        int[] types = new int[numberOfFields];
        Object[] defaultValues = new Object[numberOfFields];
        String[] fieldNames = new String[numberOfFields];
        Class<?>[] contentClasses = new Class<?>[numberOfFields];

        // Setup the record format
        int field = 0;
        // The running counter field keeps every parallel array in the description's field order,
        // so index i refers to the same field in all four arrays and in the resulting
        // RecordFormat.
        for(IFieldDescription fieldDescription : storeDescription.getFields()) {
            String name = fieldDescription.getName();
            // A non-null dictionary marks the field as dictionarized; that flag changes both the
            // type code computed below and the form the default value is stored in.
            IWritableDictionary<Object> dictionary = (IWritableDictionary<Object>) dictionaryManager.getFieldDictionary(storeName, name);

            // Retrieve the type
            int intType = LiteralType.getType(fieldDescription, dictionary != null);
            // The type code depends on whether a dictionary exists, so a dictionarized field gets
            // a different code than the same data type stored directly.
            types[field] = intType;
            assert types[field] != -1 : "Should have been validated";

            ILiteralType type = LiteralType.getType(fieldDescription.getDataType());

            Object undictionarizedDefaultValue = getDefaultValue(fieldDescription, type);
            // For a dictionarized field the stored default is whatever dictionary.map returns for
            // the plain default, not the plain value itself.
            defaultValues[field] = dictionary == null ? undictionarizedDefaultValue : dictionary.map(undictionarizedDefaultValue);
            fieldNames[field] = name;

            // Retrieve the content class
            contentClasses[field] = fieldDescription.getContentClass();
            field++;
        }

        // Setup the key fields
        int[] keyFields = IndexManager.createFieldIndexesList(storeDescription.getKeyFields(), storeDescription).toArray();

        // StoreFormat
        RecordFormat recordFormat = new RecordFormat(fieldNames, defaultValues, contentClasses, types);
        // The record format and key indexes are bundled here; StoreFormat derives its key record
        // format from them and returns null for it when there are no key fields.
        return new StoreFormat(storeName, keyFields, recordFormat);
    }

    @Override
    public MultiVersionStore createStore(
            int storeId,
            IStoreFormat format,
            Map<String, String> parsers,
            IStoreDescription storeDescription,
            IDictionaryManager dictionaryManager,
            IIndexManager indexManager,
            IAdvancedEpochManager epochManager,
            IPartitioning partitioning,
            IPartitionThreadPoolFactory poolFactory) {

        // update options : whether or not records should be compared when an update is performed
        boolean updateOnlyIfDifferent = storeDescription.updateOnlyIfDifferent();
        // A chunk size of -1 in the description means the library default
        // Chunks.DEFAULT_CHUNK_SIZE is used.
        int chunkSize = storeDescription.getChunkSize() == -1 ? Chunks.DEFAULT_CHUNK_SIZE : storeDescription.getChunkSize();
        // Allocation settings are collected in field order so that settings[i] matches field i of
        // the record format built earlier.
        IAllocationSettings[] settings = new IAllocationSettings[storeDescription.getFields().size()];
        int i = 0;
        for (IFieldDescription f : storeDescription.getFields()) {
            settings[i++] = f.getAllocationSettings();
        }

        // RecordSet factory
        IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory = createRecordSetFactory(
                IStoreDescription.StorageType.valueOf(storeDescription.getStorageType()),
                format,
                chunkSize,
                settings,
                partitioning
        );

        /*
         * Create the store
         */

        return createMultiVersionStore(
            storeId,
            format,
            parsers,
            indexManager,
            recordSetFactory,
            partitioning,
            poolFactory,
            updateOnlyIfDifferent,
            storeDescription.getDuplicateKeyWithinTransaction(),
            storeDescription.getRemoveUnknownKeyBehavior(),
            createDictionaryProviders(dictionaryManager, format),
            storeDescription.getProperties()
         );
    }

    /**
     * Creates a {@link MultiVersionStore}. Can be subclassed to return a special
     * {@link MultiVersionStore} subclass.
     */
    protected MultiVersionStore createMultiVersionStore(
            int storeId,
            IStoreFormat format,
            Map<String, String> parsers,
            IIndexBank indexBank,
            IPartitionContentFactory<IMultiVersionRecordSet> recordSetFactory,
            IPartitioning storePartitioning,
            IPartitionThreadPoolFactory poolFactory,
            boolean updateOnlyIfDifferent,
            IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction,
            IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKeyBehavior,
            Records.IDictionaryProvider dictionaryProvider,
            Properties properties) {

        // Passes every argument through unchanged; subclasses override this to construct a
        // different MultiVersionStore subclass.
        return new MultiVersionStore(
                storeId,
                format,
                parsers,
                indexBank,
                recordSetFactory,
                storePartitioning,
                poolFactory,
                updateOnlyIfDifferent,
                duplicateKeyWithinTransaction,
                removeUnknownKeyBehavior,
                dictionaryProvider,
                properties);
	}

    /**
     * Creates the dictionary provider for the fields of a store.
     *
     * @param dictionaryManager
     *            The manager holding the field dictionaries.
     * @param storeFormat
     *            The format of the store to create the dictionary provider for.
     *
     * @return The {@link Records.IDictionaryProvider} for the specified store
     */
    public static Records.IDictionaryProvider createDictionaryProviders(IDictionaryManager dictionaryManager, IStoreFormat storeFormat) {
        // The loop runs over the record format's fields rather than the description, so
        // dictionaries[fieldId] lines up with the record format's field ids.
        int fieldCount = storeFormat.getRecordFormat().getFieldCount();

        IDictionary[] dictionaries = new IDictionary[fieldCount];

        for (int fieldId = 0; fieldId < fieldCount; fieldId += 1) {
            // Fields without a dictionary leave whatever getFieldDictionary returns, such as null,
            // in their slot of the array.
            dictionaries[fieldId] = dictionaryManager.getFieldDictionary(storeFormat.getStoreName(),
                    storeFormat.getRecordFormat().getFieldName(fieldId));
        }

        return new Records.DictionaryProviderFromArray(dictionaries);
    }

    /**
     * Finds the default value for a field.
     */
    public static Object getDefaultValue(IFieldDescription desc, ILiteralType type) {
        // Nullability takes precedence: a nullable field gets null even when the description also
        // declares a default. Otherwise the declared default is used, and only when there is none
        // does the type's global default apply.
        if (desc.isNullable()) {
            return null;
        } else if (desc.getDefault() != null) {
            return desc.getDefault();
        } else {
            return Records.getGlobalDefaultValue(type);
        }
    }

    /**
     * Creates the record set factory matching the given storage type.
     */
    protected IPartitionContentFactory<IMultiVersionRecordSet> createRecordSetFactory(
            IStoreDescription.StorageType storageType,
            IStoreFormat storeFormat,
            int chunkSize,
            IAllocationSettings[] allocationSettings,
            IPartitioning storePartitioning) {

    	// The storage type arrives as an enum produced by StorageType.valueOf in createStore, so
    	// an unknown storage type name already fails there with IllegalArgumentException.
    	switch(storageType) {
    		case COLUMN:
    			// Unlike the row-oriented factory, the columnar factory also receives the store
    			// partitioning.
    			return new ColumnarRecordSetFactory(
    					storePartitioning,
    					storeFormat.getRecordFormat(),
    					chunkSize,
    					allocationSettings);
    		case LINE:
    			return new RowStoreRecordSetFactory(
    					storeFormat.getRecordFormat(),
    					chunkSize,
    					allocationSettings);
    		default:
    			// Reached only for an enum constant that has no case above.
    			throw new IllegalArgumentException(storageType.toString());
    	}
    }

	/**
	 * Create {@link Map} from field name to parser.
	 */
	public Map<String,String> createParsers(IStoreDescription storeDescription) {
		// Keys are field names, so if two fields share a name, the later field's parser replaces
		// the earlier one.
		Map<String,String> parsers = new HashMap<String,String>();
		// Data type names are looked up in the ILiteralType plugin registered in the framework
		// Registry.
		IPlugin<ILiteralType> plugin = Registry.getPlugin(ILiteralType.class);

		for (IFieldDescription field : storeDescription.getFields()) {
			String data = field.getDataType();
			ILiteralType literalType = plugin.valueOf(data);
			// An unknown data type name stops the whole call with an exception listing the
			// available keys, so no partial map is returned.
			if(literalType == null) {
				throw new QuartetRuntimeException(data + " does not exist for field " + field + ". Avalaible ones are " + plugin.keys());
			}
			parsers.put(field.getName(), literalType.getParser());
		}
		return parsers;
	}

}
