/*
 * Record reader over another reader; setUnderlying returns the mapper, so calls can chain.
 */
package com.selsaren.store.record;

public interface IRecordMapper extends IRecordReader {

	public IRecordMapper setUnderlying(IRecordReader underlyingRecord);
}
