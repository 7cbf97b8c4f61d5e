package com.selsaren.plan;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.syvirel.fwk.IPair;

/**
 * Read view over one partition's transaction content, giving a stream per kind of change.
 */
public interface IPartitionTransactionContentReader {

	/**
	 * Returns the content stream for the added records.
	 *
	 * @return the content stream for the added records
	 */
	IRecordStream getAddedRecordsStream();

	/**
	 * Returns the content stream for the deleted records.
	 *
	 * @return the content stream for the deleted records
	 */
	IRecordStream getDeletedRecordsStream();

	/**
	 * Returns the content stream for the updated records.
	 * <p>
	 * Updated records are transferred as pairs of records: (the new value => the old value).
	 *
	 * @return the content stream for the updated records
	 */
	IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams();

	/**
	 * Returns the content stream for the dropped records.
	 * <p>
	 * For dropped partitions, records are flattened.
	 *
	 * @return the content stream for the dropped records
	 */
	IDroppedRecordStream getDroppedContentStream();

	/**
	 * Creates a records buffer that can be re-used to read several streams at the same time. See {@link IRecordStream#transfer(IWritableRecordBlock)}.
	 *
	 * @param size size of this block
	 * @return a records buffer that can be re-used to read several streams at the same time
	 */
	IWritableRecordBlock<IRecordReader> createRecordBlock(int size);

	/**
	 * Creates a records buffer that can be re-used to read several streams at the same time. See {@link IRecordStream#transfer(IWritableRecordBlock)}.
	 *
	 * @return a records buffer that can be re-used to read several streams at the same time
	 */
	IWritableRecordBlock<IRecordReader> createRecordBlock();
}
