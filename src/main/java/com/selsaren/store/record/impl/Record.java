package com.selsaren.store.record.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IWritableByteRecord;

import java.io.Serializable;

/**
 * Implementation of a {@link IWritableByteRecord}, addressing fields by their 0-based index.
 * An implementation of {@link IWritableByteRecord#getFormat()} should return the {@link RecordFormat}
 * used to build this {@link Record}.
 */
public class Record extends ARecordReader implements IWritableByteRecord, Serializable {

	/**
	 * Fixed serial version; changing it makes records serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 3133116378097426763L;

	/**
	 * Record format.
	 */
	protected final RecordFormat format;

	/**
	 * Primitive fields data.
	 * <p>
	 * Null flags of primitive fields are stored separately (see {@link #nulls}).
	 */
	protected final byte[] primitiveData;

	/**
	 * Primitive fields null flags.
	 *
	 * @see #nullFlagsSize(int) to ensure nulls can be stored within byte flags.
	 */
	protected final byte[] nulls;

	/*
	 * 2^3 = 8 null flags stored in each byte flag.
	 */
	protected static final int FLAGS_SHIFT = 3;
	protected static final int FLAGS_MASK = (1 << FLAGS_SHIFT) - 1; // 7: 2^3 - 1
	protected static final byte FULL_NULL_MASK = (byte) 0xFF;

	/**
	 * Object (non primitive) fields data.
	 */
	protected final Object[] objectData;

	Record(RecordFormat format) {
		this.format = format;

		// Buffers are allocated only when the format has primitive data; otherwise both stay null,
		// so any reader of primitiveData or nulls must handle null for object-only formats.
		if (format.primitiveDataSize != 0) {
			this.primitiveData = new byte[format.primitiveDataSize];
			// Null flags are sized from the primitive field count, not the byte size: one bit per
			// field, so 9 primitive fields need 2 flag bytes.
			this.nulls = new byte[nullFlagsSize(this.format.getPrimitiveFieldCount())];
		} else {
			this.primitiveData = null;
			this.nulls = null;
		}

		// A format with no object fields leaves objectData null instead of allocating an empty
		// array.
		if (format.objectFieldCount != 0) {
			this.objectData = new Object[format.objectFieldCount];
		} else {
			this.objectData = null;
		}
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		this.format.transfer(this, acceptor);
	}

	@Override
	public IByteRecordFormat getFormat() {
		return this.format;
	}

	/** {@inheritDoc} */
	@Override
	public Object read(final int index) {
		return format.readObject(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public boolean readBoolean(final int index) {
		return format.readBoolean(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public int readInt(final int index) {
		return format.readInt(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public long readLong(final int index) {
		return format.readLong(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public float readFloat(final int index) {
		return format.readFloat(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public double readDouble(final int index) {
		return format.readDouble(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isNull(int index) {
		return format.isNull(this, index);
	}

	/** {@inheritDoc} */
	@Override
	public void write(final int index, final Object value) {
		format.writeObject(this, index, value);
	}

	/** {@inheritDoc} */
	@Override
	public void writeInt(final int index, final int value) {
		format.writeInt(this, index, value);
	}

	/** {@inheritDoc} */
	@Override
	public void writeDouble(final int index, final double value) {
		format.writeDouble(this, index, value);
	}

	/** {@inheritDoc} */
	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		format.writeBoolean(this, fieldIndex, value);
	}

	/** {@inheritDoc} */
	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		format.writeFloat(this, fieldIndex, value);
	}

	/** {@inheritDoc} */
	@Override
	public void writeLong(final int fieldIndex, final long value) {
		format.writeLong(this, fieldIndex, value);
	}

	@Override
	public void transfer(Object[] tuple) {
		format.transfer(this, tuple);
	}

	/** {@inheritDoc} */
	@Override
	public int readHashCode(final int fieldIndex) {
		return format.readHashCode(this, fieldIndex);
	}

	@Override
	public IRecord clone() {
		// Copying is delegated to Records.copy rather than Object.clone, so the new record gets
		// its own buffers instead of sharing these arrays.
		return Records.copy(this);
	}

	/**
	 * Read-modify-write with no synchronization, so concurrent adds on one record can lose
	 * updates; the sum wraps on long overflow.
	 */
	@Override
	public void addLong(final int fieldIndex, final long addedValue) {
		final long before = readLong(fieldIndex);
		writeLong(fieldIndex, before + addedValue);
	}

	@Override
	public void addInt(final int fieldIndex, final int addedValue) {
		// Plain int addition, so the stored value wraps silently on overflow, e.g.
		// Integer.MAX_VALUE + 1 becomes Integer.MIN_VALUE.
		final int before = readInt(fieldIndex);
		writeInt(fieldIndex, before + addedValue);
	}

	@Override
	public void addDouble(final int fieldIndex, final double addedValue) {
		final double before = readDouble(fieldIndex);
		writeDouble(fieldIndex, before + addedValue);
	}

	@Override
	public void addFloat(final int fieldIndex, final float addedValue) {
		final float before = readFloat(fieldIndex);
		writeFloat(fieldIndex, before + addedValue);
	}

	// **************************************************************************************************
	// ******************************** INTERNAL METHODS ************************************************
	// **************************************************************************************************

	/**
	 * Given a number of primitive fields, compute how many byte flags will be needed to store null values.
	 *
	 * <pre>
	 * nullFlagsSize(0) == 0
	 * nullFlagsSize(1) == 1
	 * nullFlagsSize(7) == 1
	 * nullFlagsSize(8) == 1
	 * nullFlagsSize(9) == 2
	 * nullFlagsSize(n) ∈ [n / 8; (n / 8) + 1]
	 * nullFlagsSize(n) ≤ n
	 * </pre>
	 *
	 * @param primitiveFieldsCount number of primitive fields
	 * @return number of bytes needed to store nullFlags
	 */
	public static int nullFlagsSize(final int primitiveFieldsCount) {
		// Rounds up to whole bytes by adding 7 before dividing by 8: 9 fields give (9 + 7) >>> 3 =
		// 2, and 0 fields give 0.
		return (primitiveFieldsCount + FLAGS_MASK) >>> FLAGS_SHIFT;
	}

	/**
	 * @return internal array used to store primitive fields data
	 */
	@Override
	public byte[] getPrimitiveData() {
		return this.primitiveData;
	}

	/**
	 * @return offset of primitive data within internal array
	 */
	@Override
	public int getPrimitiveDataOffset() {
		// Each array belongs to this record alone, so every offset accessor returns 0; the format
		// reads through these offsets and would misplace data if they changed.
		return 0;
	}

	/**
	 * @return internal array used to store primitive fields null flags
	 */
	@Override
	public byte[] getNullFlags() {
		return this.nulls;
	}

	/**
	 * @return offset of null flags within internal array
	 */
	@Override
	public int getNullFlagsOffset() {
		return 0;
	}

	/**
	 * @return internal array used to store object fields
	 */
	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	/**
	 * @return offset of object data within internal array
	 */
	@Override
	public int getObjectDataOffset() {
		return 0;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The footprint sums only the three backing arrays and counts null arrays as zero; the
		// record object header and the objects referenced from objectData are not included.
		return new MemoryStatisticBuilder()
				.withMemoryFootPrint(0,
						// raw data
						(this.primitiveData == null ? 0 : AMemoryStatistic.arrayHeapFootPrint(byte.class, this.primitiveData.length))
								// flags
								+ (this.nulls == null ? 0 : AMemoryStatistic.arrayHeapFootPrint(byte.class, this.nulls.length))
								// objects
								+ (this.objectData == null ? 0 : AMemoryStatistic.arrayHeapFootPrint(Object.class, this.objectData.length)))
				.withCreatorClass(getClass())
				.build();
	}

}
