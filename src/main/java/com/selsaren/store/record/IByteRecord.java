/*
 * Exposes a record as primitive bytes, null-flag bytes and objects, each array paired with its own
 * int offset.
 */
package com.selsaren.store.record;

public interface IByteRecord extends IRecord {

	public byte[] getPrimitiveData();

	public int getPrimitiveDataOffset();

	public byte[] getNullFlags();

	public int getNullFlagsOffset();

	public Object[] getObjectData();

	public int getObjectDataOffset();

	public IByteRecordFormat getFormat();
}
