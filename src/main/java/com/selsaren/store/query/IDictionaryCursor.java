package com.selsaren.store.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;

/**
 * A {@link ICursor} whose values are accessed in their decoded (undictionarized) form,
 * while still giving access to the raw cursor and record.
 */
public interface IDictionaryCursor extends ICursor, Records.IDictionaryProvider {
	/**
	 * The raw cursor gives the values as they are stored, before they are decoded.
	 */
	public ICursor getRawCursor();

	/**
	 * This can differ from getRecordFormat(), which describes the decoded values.
	 */
	public IRecordFormat getRawRecordFormat();

	public IRecordReader getRawRecord();
}
