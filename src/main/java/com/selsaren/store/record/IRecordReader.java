package com.selsaren.store.record;

import com.selsaren.chunk.IArray;
import com.syvirel.fwk.IClone;

public interface IRecordReader
extends IArray, IClone<IRecord> {

	public IRecordFormat getFormat();

	/**
	 * Sequentially reads the content of the record and stores
	 * it into the provided array. This method should be considered
	 * as the most efficient way to read the content of the {@link IRecord}
	 * as a classical {@link #read(int)} implementation can hinder the
	 * mechanical sympathy and induce a much more expensive way to read
	 * the content.
	 * 
	 * @param target the array where the content of the record should be
	 * written, based on the indexes of the fields.
	 */
	public void transfer(Object[] target);

	/**
	 * Acceptor form of transfer: the acceptor receives values one after another instead of filling
	 * an array.
	 */
	public void transfer(IRecordAcceptor acceptor);

	/**
	 * Computes the hash code of the specified field of this tuple.
	 */
	int readHashCode(int index);

	/**
	 * Looks fields up by name, which costs more than read(int) by index.
	 */
	public Object read(final String fieldName);
}
