/*
 * Record format that can produce a key record from a full record.
 */
package com.selsaren.store.record;

public interface IKeyRecordFormat extends IRecordFormat {

	public IRecord extractKey(IRecord record);
}
