package com.selsaren.store.record;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.QuartetRuntimeException;

/**
 * This exception is thrown when a user of the transaction manager tries to refer to an unknown key
 * (thus an unknown record), for instance when removing a key from a store.
 */
public class UnknownKeyException extends QuartetRuntimeException {
	private static final long serialVersionUID = 1532754265504807027L;

	/** The id of the partition to which refers the exception */
	protected final int partitionId;
	/** The values of the index dictionarized */
	protected final int[] dictionarizedIndexValue;
	/** The fields of the index on which the issue happened */
	protected final int[] primaryIndexFields;
	/**
	 * The dictionary provider used to translate the dictionarized values to human readable data
	 */
	protected final Records.IDictionaryProvider dictionaryProvider;
	/** Store metadata used to translate the identifiers to human readable data */
	protected final IStoreMetadata storeMetadata;

	/**
	 * Constructor
	 *
	 * @param dictionarizedIndexValue
	 * @param store Store metadata
	 * @param storeDictionariesProvider the provider of the store's dictionaries
	 * @param primaryIndexFields
	 * @param partitionId
	 */
	public UnknownKeyException(
			int[] dictionarizedIndexValue,
			IStoreMetadata store,
			Records.IDictionaryProvider storeDictionariesProvider,
			int[] primaryIndexFields,
			int partitionId) {
		// As in the other exceptions, the message must be built by a static call before the fields
		// are set.
		super(toHuman(dictionarizedIndexValue, store.getStoreFormat(), storeDictionariesProvider, primaryIndexFields, partitionId));
		this.storeMetadata = store;
		this.dictionaryProvider = storeDictionariesProvider;
		this.primaryIndexFields = primaryIndexFields;
		this.dictionarizedIndexValue = dictionarizedIndexValue;
		this.partitionId = partitionId;
	}

	/**
	 * Method that produces a user friendly message based on the information available in the
	 * constructor.
	 *
	 * @param dictionarizedIndexValue
	 * @param storeDictionariesProvider
	 * @param storeFormat
	 * @param primaryIndexFields
	 * @param partitionId
	 */
	public static String toHuman(int[] dictionarizedIndexValue,
			IStoreFormat storeFormat,
			Records.IDictionaryProvider storeDictionariesProvider,
			int[] primaryIndexFields,
			int partitionId) {
		final StringBuilder b = new StringBuilder();
		b.append("Cannot remove key from store " + storeFormat.getStoreName() + " : ");
		b.append("Unknown key [");
		// dictionarizedIndexValue and primaryIndexFields are indexed in parallel, so
		// primaryIndexFields needs at least as many entries.
		for (int i = 0; i < dictionarizedIndexValue.length; ++i) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(storeFormat.getRecordFormat().getFieldName(primaryIndexFields[i]));
			b.append('=');
			// Each value is translated through that field's dictionary; this only works if every
			// index field has a dictionary.
			b.append(storeDictionariesProvider.getDictionary(primaryIndexFields[i]).read(dictionarizedIndexValue[i]));
		}
		b.append(']');

		return b.toString();
	}
}
