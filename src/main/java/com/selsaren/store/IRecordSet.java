package com.selsaren.store;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Interface allowing to read record sets containing values.
 */
public interface IRecordSet {

	/**
	 * Gets the number of rows inside this {@link IRecordSet}.
	 *
	 * @return The number of {@link IRecordReader} that this {@link IRecordSet} contains.
	 */
	public int size();

	/**
	 * Get an optimized reader for a particular row.
	 *
	 * @param row index of the row to be read
	 * @return a reader for the row
	 */
	public IRecordReader read(int row);

	/**
	 * Get the mapped values of the given fields.
	 *
	 * @param row    index of the row to be read
	 * @param fields fields for which to return the values
	 * @return mapped values of the fields
	 */
	public int[] readDictionarizedFields(int row, int[] fields);

	/**
	 * Transfer a dictionarized records from a view to another and write nulls where the value in the
	 * destination field is -1 for the rows for which a -1 is found.
	 *
	 * @param originFields fields to read
	 * @param originRows   rows to read, or null if all rows should be read
	 * @param target       block into which to write
	 * @param targetFields fields to write to
	 * @param count        number of values to transfer
	 */
	public void transfer(final int[] originFields, final int[] originRows, final IWritableRecordBlock<?> target, final int[] targetFields, int count);

	/** @return the format of the record to read from this record set. */
	public IRecordFormat getRecordFormat();

	/**
	 * An {@link IRecordReader} implementation for {@link IRecordSet}s.
	 */
	public interface IRecordSetReader extends IRecordReader {

		/**
		 * Sets the current row from which to read from.
		 *
		 * @param row The row from which to read from.
		 */
		public void setRow(int row);

	}
}
