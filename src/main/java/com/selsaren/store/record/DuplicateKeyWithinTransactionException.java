package com.selsaren.store.record;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.Records;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Arrays;

/**
 * This exception is thrown when a record containing a key that is already in the transaction is
 * inserted. The key needs to be unique within the transaction.
 *
 */
public class DuplicateKeyWithinTransactionException extends QuartetRuntimeException {
	private static final long serialVersionUID = 1L;

	/** The default message builder */
	protected static final IDuplicateKeyHumanMessageBuilder MESSAGE_BUILDER = new IDuplicateKeyHumanMessageBuilder() {

		@Override
		public String build(String violatingRecord,
				String dictionarizedViolatingRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				int partitionId,
				String primaryIndexFields,
				String primaryIndexValues) {
			// The parenthesised parts hold the raw toString of each record, so the message shows
			// both the translated values and the stored form.
			return  "Record " + violatingRecord + "(" + dictionarizedViolatingRecord + ") " +
					"could not be inserted into partition " + partitionId + " of store " + storeName + ", " +
					"it has the same key as " + previousRecord + "(" + dictionarizedPreviousRecord + ") " +
					"Key is (fields: " + primaryIndexFields + ", values: " + primaryIndexValues + ").";
		}
	};

	/** Record that this exception refers to */
	protected final IRecordReader violatingRecord;
	/** The previous record with the same key */
	protected final IRecordReader previousRecord;
	/** Fields on which the constraint is applied */
	protected final int[] keyFields;
	/** Store partition on which the constraint violation arises */
	protected final int partitionId;
	/** Store metadata used to translate the identifiers to human readable data */
	protected final IStoreMetadata storeMetadata;
	/** The dictionary provider used to translate the dictionarized values to human readable data */
	protected final Records.IDictionaryProvider dictionaryProvider;

	/**
	 * Constructor
	 *
	 * @param violatingRecord
	 * @param previousRecord
	 * @param store the store metadata
	 * @param storeDictionariesProvider the provider of the store's dictionaries
	 * @param primaryIndexFields the fields of the primary index, the subfields of the key
	 * @param partitionId the id of the partition on which the point has been inserted
	 */
	public DuplicateKeyWithinTransactionException(
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			IStoreMetadata store,
			Records.IDictionaryProvider storeDictionariesProvider,
			int[] primaryIndexFields,
			int partitionId) {
		// The message is built before the superclass constructor runs, because a Java exception
		// message is fixed at construction; toHuman must therefore be static and work only on its
		// arguments.
		this(
				toHuman(
						DuplicateKeyWithinTransactionException.MESSAGE_BUILDER,
						violatingRecord,
						previousRecord,
						primaryIndexFields,
						partitionId,
						store.getStoreFormat(),
						storeDictionariesProvider),
				violatingRecord,
				previousRecord,
				store,
				storeDictionariesProvider,
				primaryIndexFields,
				partitionId);

	}

	/**
	 * Constructor
	 *
	 * Allows to give children a way to choose their human message representation but put the
	 * responsability of implementing it.
	 *
	 * @param humanMsg
	 * @param violatingRecord
	 * @param previousRecord
	 * @param store
	 * @param storeDictionariesProvider
	 * @param primaryIndexFields
	 * @param partitionId
	 */
	protected DuplicateKeyWithinTransactionException(
			String humanMsg,
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			IStoreMetadata store,
			Records.IDictionaryProvider storeDictionariesProvider,
			int[] primaryIndexFields,
			int partitionId) {
		// Subclasses pass their own message here, so they get their own wording but still keep the
		// same stored fields.
		super(humanMsg);
		this.previousRecord = previousRecord;
		this.violatingRecord = violatingRecord;
		this.storeMetadata = store;
		this.dictionaryProvider = storeDictionariesProvider;
		this.keyFields = primaryIndexFields;
		this.partitionId = partitionId;
	}

	/**
	 * @return the record that wants to be added and violates the constraint
	 */
	public IRecordReader getViolatingRecord() {
		return violatingRecord;
	}

	/**
	 *
	 * @return the previous record that was inserted in the transaction
	 */
	public IRecordReader getPreviousRecord() {
		return previousRecord;
	}

	/**
	 * @return the fields that defines the constraint
	 */
	public int[] getKeyFields() {
		return keyFields;
	}

	/**
	 * @return the id of the partition on which the constraint violation arise
	 */
	public int getPartitionId() {
		return partitionId;
	}

	/**
	 * @return the store's metadata
	 */
	public IStoreMetadata getStoreMetadata() {
		return storeMetadata;
	}

	/**
	 *
	 * @return the dictionary provider
	 */
	public Records.IDictionaryProvider getDictionaryProvider() {
		return dictionaryProvider;
	}

	/**
	 * Method that produces a user friendly message based on the information available in the
	 * constructor.
	 *
	 * @param messageBuilder utility to effectively generate the message with the needed parameters
	 * @param violatingRecord
	 * @param previousRecord
	 * @param primaryIndexFields
	 * @param partitionId
	 * @return the message to show in the exception
	 */
	public static String toHuman(IDuplicateKeyHumanMessageBuilder messageBuilder,
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			int[] primaryIndexFields,
			int partitionId,
			IStoreFormat storeFormat,
			Records.IDictionaryProvider storeDictionariesProvider) {
		// Previous record
		String previousRecordToString = "a previous record";
		// previousRecord may be null; the message then falls back to the generic phrase "a
		// previous record" instead of failing.
		if (previousRecord != null) {
			final Object[] humanPreviousRecord = Records.toTuple(previousRecord, storeDictionariesProvider);
			previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
		}
		// Violating record
		final Object[] humanViolatingRecord = Records.toTuple(violatingRecord, storeDictionariesProvider);
		// Primary index fields and their values
		final String[] humanFields = new String[primaryIndexFields.length];
		final Object[] humanValues = new Object[primaryIndexFields.length];
		for (int i = 0; i < primaryIndexFields.length; i++) {
			// Each entry of primaryIndexFields is a field index in the store's record format; that
			// one index gives both the field name and the value position in the tuple.
			humanFields[i] = storeFormat.getRecordFormat().getFieldName(primaryIndexFields[i]);
			// Key values are taken from the violating record only; both records share the same
			// key, so the previous record's values would be the same.
			humanValues[i] = humanViolatingRecord[primaryIndexFields[i]];
		}

		// violatingRecord is read without a null check, so it must never be null, unlike
		// previousRecord.
		return messageBuilder.build(Arrays.toString(humanViolatingRecord),
				violatingRecord.toString(),
				previousRecordToString, // can be "a previous record" or "record [field1, field2...]"
				// without a previous record, give a readable explanation instead of throwing a NPE
				previousRecord == null ? "the previous record could not be found because the exception did not happen on the key."
						: previousRecord.toString(),
						storeFormat.getStoreName(),
						partitionId,
						Arrays.toString(humanFields),
						Arrays.toString(humanValues));
	}

	/**
	 * Interface to be implemented to create a message which which wants to be shown when the
	 * constraint are violated.
	 *
	 */
	public interface IDuplicateKeyHumanMessageBuilder {
		/**
		 *
		 * @param violatingRecord the record in a human readable format
		 * @param dictionarizedViolatingRecord the record in a dictionarized format (as a string)
		 * @param previousRecord the previous record in a human readable format
		 * @param dictionarizedPreviousRecord the previous record in a dictionarized format
		 * @param storeName the name of the store on which the primary index constraint is violated
		 * @param partitionId the id of the partition
		 * @param primaryIndexFields human readable primary fields as a string
		 * @param primaryIndexValues human readable value for the primary fields as a string
		 */
		public String build(String violatingRecord,
				String dictionarizedViolatingRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				int partitionId,
				String primaryIndexFields,
				String primaryIndexValues);
	}
}
