package com.selsaren.store.record;

import com.selsaren.chunk.IArrayWriter;

/**
 * Interface that may typically be implemented by an entity (e.g. buffer) which
 * handles the content of a {@link com.selsaren.chunk.IArray} by step.
 * 
 *
 */
public interface IRecordAcceptor extends IArrayWriter {

	/**
	 * Callback method invoked when the processing of a block/set of records
	 * starts.
	 * 
	 * @param size
	 *            number of records available for processing.
	 */
	public void transferStarted(int size);

	/**
	 * Method method invoked when the processing of a block/set of records ends.
	 */
	public void transferComplete();

}
