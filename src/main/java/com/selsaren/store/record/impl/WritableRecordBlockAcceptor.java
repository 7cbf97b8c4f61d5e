/*
 * Adapts a writable record block so it can act as a record acceptor, forwarding every field write
 * to the block together with the current record index. transferStarted and transferComplete
 * bracket one record by calling writeStarted and writeComplete on that same index.
 * transferComplete then advances the index, so successive transfers fill consecutive records,
 * starting at the index given to the constructor.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Extension of IRecordAcceptor that wraps a IWritableRecordBlock
 * as a IRecordAcceptor. Thanks to it, any reader can write into a block 
 * implementing IWritableRecordBlock.
 * It can be used, for instance, to make a IRecordTransferProcess 
 * from one block to another.
 * 
 * The record number is auto incremented each time a
 * "transferComplete" operation is received.
 *
 */
public class WritableRecordBlockAcceptor implements IRecordAcceptor {
	protected final IWritableRecordBlock<? extends IRecordReader> target;
	/**
	 * This is the record that all write and add calls target. It changes only in transferComplete.
	 * For example, when constructed with 5, the first record goes to 5, and after two completed
	 * transfers the index is 7.
	 */
	protected int recordIndex;
	
	public WritableRecordBlockAcceptor(final IWritableRecordBlock<? extends IRecordReader> target, final int recordIndex) {
		this.target = target;
		this.recordIndex = recordIndex;
	}

	@Override
	public void transferStarted(final int recordLength) {
		this.target.writeStarted(this.recordIndex);
	}

	@Override
	public void transferComplete() {
		this.target.writeComplete(this.recordIndex);
		// The increment comes after writeComplete so that the completion is reported for the
		// record just written, and the next transferStarted opens the following record.
		this.recordIndex++;
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		this.target.write(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		this.target.writeBoolean(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		this.target.writeInt(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void writeLong(final int fieldIndex, final long value) {
		this.target.writeLong(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		this.target.writeDouble(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		this.target.writeFloat(this.recordIndex, fieldIndex, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// Reads the field's current value in the current record, then writes the sum back through
		// this acceptor's own write method, so both steps use the same record index.
		final long before = this.target.readLong(this.recordIndex, position);
		this.writeLong(position, before + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		final int before = this.target.readInt(this.recordIndex, position);
		// Int addition wraps on overflow, so a stored Integer.MAX_VALUE plus 1 is written back as
		// Integer.MIN_VALUE.
		this.writeInt(position, before + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		final double before = this.target.readDouble(this.recordIndex, position);
		this.writeDouble(position, before + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		final float before = this.target.readFloat(this.recordIndex, position);
		this.writeFloat(position, before + addedValue);
	}

}
