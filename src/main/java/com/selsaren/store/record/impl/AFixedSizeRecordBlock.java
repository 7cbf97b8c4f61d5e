/*
 * Stores a fixed number of records packed into three flat arrays: primitive bytes, null flags and
 * object references. Each record takes a fixed-size slice of each array, sized by the format.
 * Field reads go to the format's per-field handlers, which receive the block and the record index
 * and find array offsets through getPrimitivePosition and getObjectPosition. RecordView shows one
 * slot as an IByteRecord by pointing at the shared arrays with per-record offsets. RecordIterator
 * yields such views while the subclass's hasRecord accepts the slot, and setRecord copies a
 * record's slices into a slot.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;

import java.util.Iterator;

/**
 * Abstract implementation for a {@link IByteRecordBlock} with a fixed size.
 */
public abstract class AFixedSizeRecordBlock extends ARecordBlock<IByteRecord> implements
		IByteRecordBlock {

	/** The capacity */
	protected final int capacity;

	/** The format of each field - may have primitive and non primivite fields */
	protected final RecordFormat format;

	/**
	 * Bytes of primitive data per record; zero when the capacity is zero, so every offset
	 * collapses to zero.
	 */
	protected final int recordPrimitiveDataSize;

	/**
	 * Object slots per record; also zero for a block of capacity zero.
	 */
	protected final int recordObjectDataSize;

	/** The primitive data for each record of the list */
	protected final byte[] primitiveData;

	/** The null flags for each record of the list */
	protected final byte[] nulls;

	/** The non primitive data for each record of the list */
	protected final Object[] objectData;

	/**
	 * Constructor with a capacity and a {@link RecordFormat}
	 * 
	 * @param capacity - the fixed capacity
	 * @param format - the record format
	 */
	protected AFixedSizeRecordBlock(int capacity, IByteRecordFormat format) {
		// A capacity of zero allocates no arrays at all. Otherwise each array is capacity times
		// the per-record size: capacity 10 with 12 primitive bytes per record gives 120 bytes.
		this(capacity, format,
				capacity == 0 ? null
						: new byte[capacity * format.getPrimitiveDataByteSize()], capacity == 0 ? null
						: new byte[capacity * format.getNullFlagsSize()],
				capacity == 0 ? null : new Object[capacity * format.getObjectFieldCount()]);
	}

	/**
	 * The arrays are used as given, so each must hold size times its per-record size. The format
	 * is cast to RecordFormat, so a format of any other class throws ClassCastException here.
	 */
	protected AFixedSizeRecordBlock(int size, IByteRecordFormat format, byte[] primitiveData, byte[] nulls, Object[] objectData) {
		this.capacity = size;
		this.format = (RecordFormat) format;
		this.recordPrimitiveDataSize = size == 0 ? 0 : format.getPrimitiveDataByteSize();
		this.recordObjectDataSize = size == 0 ? 0 : format.getObjectFieldCount();

		this.primitiveData = primitiveData;
		this.nulls = nulls;
		this.objectData = objectData;
	}

	@Override
	public byte[] getPrimitiveData() {
		return primitiveData;
	}

	@Override
	public byte[] getNullFlags() {
		return nulls;
	}

	@Override
	public Object[] getObjectData() {
		return objectData;
	}

	protected int getPrimitivePosition(int item, int fieldIndex) {
		// Adds the field's offset inside a record to the start of the record's slice. With 16
		// bytes per record, record 3 and a field at offset 4 give 4 + 48 = 52.
		return format.getPrimitiveFieldOffset(format.getPhysicalPosition(fieldIndex)) + recordPrimitiveDataSize * item;
	}

	protected int getObjectPosition(int item, int fieldIndex) {
		// Object fields come after primitive fields in physical order, so subtracting the
		// primitive count gives the slot inside the object slice. Physical position 5 with 3
		// primitive fields, 4 object slots per record and item 2 gives 2 + 8 = 10.
		return format.getPhysicalPosition(fieldIndex) - format.getPrimitiveFieldCount() + recordObjectDataSize * item;
	}

	/**
	 * Subclasses use this method to set a {@link IByteRecord} at a given position.
	 * 
	 * @param position - the position where to put the record
	 * @param r - the record
	 */
	protected void setRecord(int position, IByteRecord r) {
		// Slices are copied as raw bytes, so a record in another format would be misread; this is
		// only checked when assertions are enabled.
		assert r.getFormat() == format : "All records stored in a record list should have the same format";
		// Each array is copied only when the source record has it, so a missing part leaves that
		// part of the slot as it was.
		if (r.getPrimitiveData() != null) {
			System.arraycopy(r.getPrimitiveData(), r.getPrimitiveDataOffset(), primitiveData, position * recordPrimitiveDataSize, recordPrimitiveDataSize);
		}
		if (r.getNullFlags() != null) {
			System.arraycopy(r.getNullFlags(), r.getNullFlagsOffset(), nulls, position * format.getNullFlagsSize(), format.getNullFlagsSize());
		}
		if (r.getObjectData() != null) {
			System.arraycopy(r.getObjectData(), r.getObjectDataOffset(), objectData, position * recordObjectDataSize, recordObjectDataSize);
		}
	}

	/**
	 * @param position
	 * @return true is the record is created at the provided position
	 */
	protected abstract boolean hasRecord(int position);

	@Override
	public Iterator<IByteRecord> iterator() {
		return new RecordIterator();
	}

	@Override
	public IByteRecordFormat getRecordFormat() {
		return format;
	}

	/**
	 * Raw Iterator that creates a record instance on the fly
	 */
	public class RecordIterator implements Iterator<IByteRecord> {

		protected int currentPos = 0;

		protected RecordIterator() {
			// nothing
		}

		@Override
		public boolean hasNext() {
			// Iteration ends at the first position that hasRecord rejects. next does not check
			// this itself.
			return hasRecord(currentPos);
		}

		@Override
		public IByteRecord next() {
			// Each call makes a new view over the shared arrays, so the values it shows change if
			// the slot is written again later.
			return new RecordView(currentPos++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Records cannot be removed from a RecordList");
		}
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		// Handlers read straight from the block's arrays by record index, so these accessors need
		// no view.
		return format.fieldHandlers[fieldIndex].isNull(this, recordIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].read(this, recordIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].readInt(this, recordIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].readLong(this, recordIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].readDouble(this, recordIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].readFloat(this, recordIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return format.fieldHandlers[fieldIndex].readBoolean(this, recordIndex);
	}

	/**
	 * An internal accessor to the content of a record in the list
	 */
	public class RecordView extends ARecordReader implements IByteRecord {

		/**
		 * Index of the viewed slot within the block.
		 */
		protected final int pos;

		public RecordView(int pos) {
			this.pos = pos;
		}

		@Override
		public IByteRecordFormat getFormat() {
			return format;
		}

		@Override
		public boolean isNull(int fieldIndex) {
			return AFixedSizeRecordBlock.this.isNull(pos, fieldIndex);
		}

		@Override
		public Object read(int fieldIndex) {
			return AFixedSizeRecordBlock.this.read(pos, fieldIndex);
		}

		@Override
		public boolean readBoolean(int fieldIndex) {
			return AFixedSizeRecordBlock.this.readBoolean(pos, fieldIndex);
		}

		@Override
		public int readInt(int fieldIndex) {
			return AFixedSizeRecordBlock.this.readInt(pos, fieldIndex);
		}

		@Override
		public long readLong(int fieldIndex) {
			return AFixedSizeRecordBlock.this.readLong(pos, fieldIndex);
		}

		@Override
		public float readFloat(int fieldIndex) {
			return AFixedSizeRecordBlock.this.readFloat(pos, fieldIndex);
		}

		@Override
		public double readDouble(int fieldIndex) {
			return AFixedSizeRecordBlock.this.readDouble(pos, fieldIndex);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			// Passes the enclosing block, not this view, to the handler, as the other reads do.
			return format.fieldHandlers[fieldIndex].readHashCode(AFixedSizeRecordBlock.this, pos);
		}

		@Override
		public IRecord clone() {
			return Records.copy(this);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			final int length = format.getFieldCount();
			// The acceptor first gets the field count, then each field in order through its
			// handler, then the completion call.
			acceptor.transferStarted(length);
			for (int c = 0; c < length; c++) {
				format.fieldHandlers[c].transfer(this, acceptor, c);
			}
			acceptor.transferComplete();
		}

		@Override
		public void transfer(Object[] tuple) {
			final int length = format.getFieldCount();
			for (int c = 0; c < length; c++) {
				// tuple must have at least getFieldCount entries.
				tuple[c] = format.fieldHandlers[c].read(AFixedSizeRecordBlock.this, pos);
			}
		}

		@Override
		public byte[] getPrimitiveData() {
			return primitiveData;
		}

		@Override
		public int getPrimitiveDataOffset() {
			// Start of this record's slice in the shared array: pos 3 with 16 bytes per record
			// starts at 48.
			return recordPrimitiveDataSize * pos;
		}

		@Override
		public byte[] getNullFlags() {
			return nulls;
		}

		@Override
		public int getNullFlagsOffset() {
			return format.getNullFlagsSize() * pos;
		}

		@Override
		public Object[] getObjectData() {
			return objectData;
		}

		@Override
		public int getObjectDataOffset() {
			return recordObjectDataSize * pos;
		}
	}
}
