/*
 * Block-level byte access: the whole primitive, null-flag and object arrays, with no offsets.
 */
package com.selsaren.store.record;

public interface IByteRecordBlock extends IRecordBlock<IByteRecord> {

	public IByteRecordFormat getRecordFormat();

	public byte[] getPrimitiveData();

	public byte[] getNullFlags();

	public Object[] getObjectData();
}
