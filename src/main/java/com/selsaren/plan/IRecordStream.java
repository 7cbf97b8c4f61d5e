package com.selsaren.plan;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * A content stream of records.
 * 
 * 
 */
public interface IRecordStream {

	/**
	 * Fills the given records buffer with records coming from this stream and returns the number of read records.
	 * <p>
	 * The given {@link IWritableRecordBlock} won't be cleared by this method, so it must be at least initially emptied by the user.
	 * 
	 * @param recordsBuffer the re-usable buffer of records
	 * @return the number of read records.
	 */
	int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);
}
