/*
 * Byte record format that narrows both newRecord results to byte record types and adds
 * Externalizable on top of Serializable.
 */
package com.selsaren.store.record;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public interface IByteRecordFormat extends IRecordFormat, Externalizable {

	@Override
	public IWritableByteRecord newRecord();

	@Override
	public IByteRecord newRecord(Object... o);

	public int getPrimitiveFieldOffset(final int fieldIndex);

	public int getNullFlagsSize();

	/**
	 * getPhysicalPosition takes a field index, while getFieldIndex(int) takes a physical position.
	 */
	public int getPhysicalPosition(final int fieldIndex);

	public int getFieldIndex(final int physicalPosition);

	public int getPrimitiveDataByteSize();

	/**
	 * Reads a block from an ObjectInput; dumpBlock writes a block to an ObjectOutput.
	 */
	public IByteRecordBlock fetchBlock(final ObjectInput input) throws IOException, ClassCastException, ClassNotFoundException;

	public void dumpBlock(IByteRecordBlock blockToDump, ObjectOutput output) throws IOException;
}
