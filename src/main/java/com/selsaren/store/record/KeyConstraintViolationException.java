package com.selsaren.store.record;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.record.impl.Records;

import java.util.Arrays;

/**
 * This exception is thrown when a record is inserted that has the same primary index as a record
 * already in the transaction but not the same primary key.
 *
 */
public class KeyConstraintViolationException extends DuplicateKeyWithinTransactionException {
	private static final long serialVersionUID = 1L;

	/** The default message builder */
	protected static final IKeyConstraintViolationHumanMessageBuilder MESSAGE_BUILDER = new IKeyConstraintViolationHumanMessageBuilder() {

		@Override
		public String build(String violatingRecord,
				String dictionarizedViolatingRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				String primaryKeyFields,
				String primaryKeyValues,
				int partitionId,
				String primaryIndexFields,
				String primaryIndexValues) {
			// The message shows the primary index and the primary key, because here the index
			// values are equal but the key values differ.
			return  "Record " + violatingRecord + "(" + dictionarizedViolatingRecord + ") " +
					"could not be inserted into partition " + partitionId + " of store " + storeName + ", " +
					"it has the same primary index as " + previousRecord + "(" + dictionarizedPreviousRecord + ") " +
					"but they don't have the same primary key. " +
					"Primary index is (fields: " + primaryIndexFields + ", values: " + primaryIndexValues + "). " +
					"Primary key is (fields:" + primaryKeyFields + ", values: " + primaryKeyValues + ").";
		}
	};

	public KeyConstraintViolationException(
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			IStoreMetadata store,
			Records.IDictionaryProvider storeDictionariesProvider,
			int[] primaryIndexFields,
			int partitionId) {
		// The subclass message builder is passed through the protected super constructor, so the
		// parent's message is never built.
		super(toHuman(MESSAGE_BUILDER, violatingRecord, previousRecord, primaryIndexFields, partitionId, store.getStoreFormat(), storeDictionariesProvider),
				violatingRecord,
				previousRecord,
				store,
				storeDictionariesProvider,
				primaryIndexFields,
				partitionId);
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
	public static String toHuman(IKeyConstraintViolationHumanMessageBuilder messageBuilder,
			IRecordReader violatingRecord,
			IRecordReader previousRecord,
			int[] primaryIndexFields,
			int partitionId,
			IStoreFormat storeFormat,
			Records.IDictionaryProvider storeDictionariesProvider) {
		// Previous record
		String previousRecordToString = "a previous record";
		// With no previous record, the generic phrase "a previous record" is used in the message.
		if (previousRecord != null) {
			final Object[] humanPreviousRecord = Records.toTuple(previousRecord, storeDictionariesProvider);
			previousRecordToString = "record " + Arrays.toString(humanPreviousRecord);
		}
		// Violating record
		final Object[] humanViolatingRecord = Records.toTuple(violatingRecord, storeDictionariesProvider);
		// Primary index fields and their values
		final String[] humanPrimaryIndexFields = new String[primaryIndexFields.length];
		final Object[] humanPrimaryIndexValues = new Object[primaryIndexFields.length];
		for (int i = 0; i < primaryIndexFields.length; i++) {
			humanPrimaryIndexFields[i] = storeFormat.getRecordFormat().getFieldName(primaryIndexFields[i]);
			humanPrimaryIndexValues[i] = humanViolatingRecord[primaryIndexFields[i]];
		}
		// Primary key fields and their values
		final int[] primaryKeyFields = storeFormat.getKeyFields();
		final String[] humanPrimaryKeyFields = new String[primaryKeyFields.length];
		final Object[] humanPrimaryKeyValues = new Object[primaryKeyFields.length];
		for (int i = 0; i < primaryKeyFields.length; i++) {
			humanPrimaryKeyFields[i] = storeFormat.getRecordFormat().getFieldName(primaryKeyFields[i]);
			// Key values are taken from the violating record; the previous record may hold other
			// key values.
			humanPrimaryKeyValues[i] = humanViolatingRecord[primaryKeyFields[i]];
		}

		// Argument order must follow the builder's interface: the key fields and values come
		// before partitionId.
		return messageBuilder.build(Arrays.toString(humanViolatingRecord),
				violatingRecord.toString(),
				previousRecordToString, // can be "a previous record" or "record [field1, field2...]"
				// without a previous record, give a readable explanation instead of throwing a NPE
				previousRecord == null ? "the previous record could not be found because the exception did not happen on the key." : previousRecord.toString(),
						storeFormat.getStoreName(),
						Arrays.toString(humanPrimaryKeyFields),
						Arrays.toString(humanPrimaryKeyValues),
						partitionId,
						Arrays.toString(humanPrimaryIndexFields),
						Arrays.toString(humanPrimaryIndexValues));
	}

	/**
	 * Interface to be implemented to create a message which which wants to be shown when the
	 * constraint are violated.
	 *
	 */
	public interface IKeyConstraintViolationHumanMessageBuilder {
		/**
		 *
		 * @param violatingRecord the record in a human readable format
		 * @param dictionarizedViolatingRecord the record in a dictionarized format (as a string)
		 * @param previousRecord the previous record in a human readable format
		 * @param dictionarizedPreviousRecord the previous record in a dictionarized format
		 * @param storeName the name of the store on which the primary index constraint is violated
		 * @param primaryKeyFields human readable primary key fields as a string
		 * @param primaryKeyValues human readable value for the primary key as a string
		 * @param partitionId the id of the partition
		 * @param primaryIndexFields human readable primary fields as a string
		 * @param primaryIndexValues human readable value for the primary fields as a string
		 */
		public String build(String violatingRecord,
				String dictionarizedViolatingRecord,
				String previousRecord,
				String dictionarizedPreviousRecord,
				String storeName,
				String primaryKeyFields,
				String primaryKeyValues,
				int partitionId,
				String primaryIndexFields,
				String primaryIndexValues);
	}
}
