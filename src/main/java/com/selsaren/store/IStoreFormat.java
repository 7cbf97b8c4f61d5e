package com.selsaren.store;

import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IKeyRecordFormat;

import java.io.Externalizable;

/**
 * Externalizable, so the record and key layouts can be written out and read back.
 */
public interface IStoreFormat extends Externalizable {

	String getStoreName();

	IByteRecordFormat getRecordFormat();

	IKeyRecordFormat getKeyRecordFormat();
	
	/**
	 * Get the key fields's ordinal in the ordered store key fields.
	 */
	int[] getKeyFields();

}
