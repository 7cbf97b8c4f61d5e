package com.selsaren.store.record.flatten;

import com.selsaren.store.record.IRecordReader;

/**
 * Performs one-to-one flattening of the projected parts of a given {@link IRecordReader}. It is meant to be used when
 * inserting a new entry in a store.
 * <p>
 * In other words, for a given {@link IRecordReader} representing a new association line and provide a
 * {@link IRecordReader} containing its own data as well as everything that is projected from other stores.
 * <p>
 * More information in the {@link IRecordFlattener} documentation.
 * <p>
 * Instances of this class are not thread safe.
 */
public interface IBeforeAddRecordFlattener {

	/**
	 * Flatten the given record
	 *
	 * @param record The record to flatten
	 * @return a flatten version of the given record
	 */
	IRecordReader flatten(IRecordReader record);

}
