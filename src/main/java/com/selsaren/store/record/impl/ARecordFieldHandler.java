package com.selsaren.store.record.impl;

import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.reader.impl.InvalidPrimitiveTypeException;
import com.selsaren.store.record.reader.impl.PrimitiveBoolean;
import com.selsaren.store.record.reader.impl.PrimitiveDouble;
import com.selsaren.store.record.reader.impl.PrimitiveFloat;
import com.selsaren.store.record.reader.impl.PrimitiveInteger;
import com.selsaren.store.record.reader.impl.PrimitiveLong;

/**
 * Reads and writes one field of a {@link RecordFormat}, either in a {@link Record} or in a row of
 * an {@link AFixedSizeRecordBlock}. Both hold the primitive data, the null flags and the object
 * data of their records in three arrays, one record after the other; a {@link Record} is row 0 of
 * its own arrays.
 */
public abstract class ARecordFieldHandler {

	/** The format of the field */
	protected final RecordFormat format;

	/** The index of the field in its format */
	protected final int fieldIndex;

	/** The type of the field, with its physical type */
	protected final int type;

	/** The value that {@link #writeDefault(Record)} writes */
	protected final Object defaultValue;

	/**
	 * Constructor
	 *
	 * @param format the format, whose layout is already computed
	 * @param fieldIndex the index of the field
	 * @param defaultValue the default value of the field
	 */
	protected ARecordFieldHandler(RecordFormat format, int fieldIndex, Object defaultValue) {
		this.format = format;
		this.fieldIndex = fieldIndex;
		this.type = format.getType(fieldIndex);
		this.defaultValue = defaultValue;
	}

	/**
	 * Creates the handler of a field, after its format computed its layout.
	 *
	 * @param format the format
	 * @param fieldIndex the index of the field
	 * @param defaultValue the default value of the field
	 * @return a handler for a primitive or an object field
	 */
	public static ARecordFieldHandler createHandler(RecordFormat format, int fieldIndex, Object defaultValue) {
		// Chooses the storage of the field: primitive types live in the byte data with a null
		// flag, others in an object slot. Both constructors read layout values from the format.
		if (Types.storedAsPrimitive(format.getType(fieldIndex))) {
			return new PrimitiveFieldHandler(format, fieldIndex, defaultValue);
		} else {
			return new ObjectFieldHandler(format, fieldIndex, defaultValue);
		}
	}

	// Accesses to the arrays of a record block, at a row

	/** @return whether the field is null at the row */
	protected abstract boolean isNull(byte[] data, byte[] nulls, Object[] objects, int row);

	/** @return the value of the field at the row, boxed */
	protected abstract Object get(byte[] data, byte[] nulls, Object[] objects, int row);

	/** @return the value of the field at the row, as a boolean */
	protected abstract boolean getBoolean(byte[] data, Object[] objects, int row);

	/** @return the value of the field at the row, as an int */
	protected abstract int getInt(byte[] data, Object[] objects, int row);

	/** @return the value of the field at the row, as a long */
	protected abstract long getLong(byte[] data, Object[] objects, int row);

	/** @return the value of the field at the row, as a float */
	protected abstract float getFloat(byte[] data, Object[] objects, int row);

	/** @return the value of the field at the row, as a double */
	protected abstract double getDouble(byte[] data, Object[] objects, int row);

	/** Writes a value, possibly null, in the field at the row. */
	protected abstract void set(byte[] data, byte[] nulls, Object[] objects, int row, Object value);

	/** Writes a boolean in the field at the row. */
	protected abstract void setBoolean(byte[] data, byte[] nulls, Object[] objects, int row, boolean value);

	/** Writes an int in the field at the row. */
	protected abstract void setInt(byte[] data, byte[] nulls, Object[] objects, int row, int value);

	/** Writes a long in the field at the row. */
	protected abstract void setLong(byte[] data, byte[] nulls, Object[] objects, int row, long value);

	/** Writes a float in the field at the row. */
	protected abstract void setFloat(byte[] data, byte[] nulls, Object[] objects, int row, float value);

	/** Writes a double in the field at the row. */
	protected abstract void setDouble(byte[] data, byte[] nulls, Object[] objects, int row, double value);

	/**
	 * Hands the value of the field of a record to an acceptor, at the index of the field.
	 *
	 * @param record a record of the format
	 * @param acceptor the acceptor
	 * @param index the index of the field
	 */
	public abstract void transfer(IRecordReader record, IRecordAcceptor acceptor, int index);

	// Record forms

	/** @return whether the field of the record is null */
	public boolean isNull(Record r) {
		return isNull(r.primitiveData, r.nulls, r.objectData, 0);
	}

	/** @return the value of the field of the record */
	public Object read(Record r) {
		return get(r.primitiveData, r.nulls, r.objectData, 0);
	}

	/** @return the value of the field of the record as a boolean */
	public boolean readBoolean(Record r) {
		return getBoolean(r.primitiveData, r.objectData, 0);
	}

	/** @return the value of the field of the record as an int */
	public int readInt(Record r) {
		return getInt(r.primitiveData, r.objectData, 0);
	}

	/** @return the value of the field of the record as a long */
	public long readLong(Record r) {
		return getLong(r.primitiveData, r.objectData, 0);
	}

	/** @return the value of the field of the record as a float */
	public float readFloat(Record r) {
		return getFloat(r.primitiveData, r.objectData, 0);
	}

	/** @return the value of the field of the record as a double */
	public double readDouble(Record r) {
		return getDouble(r.primitiveData, r.objectData, 0);
	}

	/** @return the hash code of the value of the field of the record */
	public int readHashCode(Record r) {
		return Records.valueHashCode(read(r));
	}

	/** Writes a value in the field of the record. */
	public void write(Record r, Object value) {
		set(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes a boolean in the field of the record. */
	public void writeBoolean(Record r, boolean value) {
		setBoolean(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes an int in the field of the record. */
	public void writeInt(Record r, int value) {
		setInt(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes a long in the field of the record. */
	public void writeLong(Record r, long value) {
		setLong(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes a float in the field of the record. */
	public void writeFloat(Record r, float value) {
		setFloat(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes a double in the field of the record. */
	public void writeDouble(Record r, double value) {
		setDouble(r.primitiveData, r.nulls, r.objectData, 0, value);
	}

	/** Writes the default value in the field of the record. */
	public void writeDefault(Record r) {
		// Goes through write, so a null default sets the null flag of a nullable primitive field.
		// For a non nullable field, the constructor has already replaced a null default with zero.
		write(r, defaultValue);
	}

	// Block forms

	/** @return whether the field is null at the row of the block */
	public boolean isNull(AFixedSizeRecordBlock b, int row) {
		return isNull(b.primitiveData, b.nulls, b.objectData, row);
	}

	/** @return the value of the field at the row of the block */
	public Object read(AFixedSizeRecordBlock b, int row) {
		return get(b.primitiveData, b.nulls, b.objectData, row);
	}

	/** @return the value of the field at the row of the block, as a boolean */
	public boolean readBoolean(AFixedSizeRecordBlock b, int row) {
		return getBoolean(b.primitiveData, b.objectData, row);
	}

	/** @return the value of the field at the row of the block, as an int */
	public int readInt(AFixedSizeRecordBlock b, int row) {
		return getInt(b.primitiveData, b.objectData, row);
	}

	/** @return the value of the field at the row of the block, as a long */
	public long readLong(AFixedSizeRecordBlock b, int row) {
		return getLong(b.primitiveData, b.objectData, row);
	}

	/** @return the value of the field at the row of the block, as a float */
	public float readFloat(AFixedSizeRecordBlock b, int row) {
		return getFloat(b.primitiveData, b.objectData, row);
	}

	/** @return the value of the field at the row of the block, as a double */
	public double readDouble(AFixedSizeRecordBlock b, int row) {
		return getDouble(b.primitiveData, b.objectData, row);
	}

	/** @return the hash code of the value of the field at the row of the block */
	public int readHashCode(AFixedSizeRecordBlock b, int row) {
		return Records.valueHashCode(read(b, row));
	}

	/** Writes a value in the field at the row of the block. */
	public void write(AFixedSizeRecordBlock b, int row, Object value) {
		set(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes a boolean in the field at the row of the block. */
	public void writeBoolean(AFixedSizeRecordBlock b, int row, boolean value) {
		setBoolean(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes an int in the field at the row of the block. */
	public void writeInt(AFixedSizeRecordBlock b, int row, int value) {
		setInt(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes a long in the field at the row of the block. */
	public void writeLong(AFixedSizeRecordBlock b, int row, long value) {
		setLong(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes a float in the field at the row of the block. */
	public void writeFloat(AFixedSizeRecordBlock b, int row, float value) {
		setFloat(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes a double in the field at the row of the block. */
	public void writeDouble(AFixedSizeRecordBlock b, int row, double value) {
		setDouble(b.primitiveData, b.nulls, b.objectData, row, value);
	}

	/** Writes the default value in the field at the row of the block. */
	public void writeDefault(AFixedSizeRecordBlock b, int row) {
		write(b, row, defaultValue);
	}

	/**
	 * Writes the default value of the field in any writable block.
	 *
	 * @param block the block
	 * @param row the row to write
	 * @param index the index of the field in the block
	 */
	public void transferDefault(IWritableRecordBlock<?> block, int row, int index) {
		// index is the position of the field in the target block and may differ from fieldIndex.
		block.write(row, index, defaultValue);
	}

	/**
	 * Handler of a field stored in the primitive data, with a null flag.
	 */
	protected static class PrimitiveFieldHandler extends ARecordFieldHandler {

		/** Offset of the field in the primitive data of a record */
		protected final int offset;

		/** Bytes of primitive data per record */
		protected final int stride;

		/** Index of the null flag of the field */
		protected final int flag;

		/** Bytes of null flags per record */
		protected final int flagStride;

		/** Whether null can be written */
		protected final boolean nullable;

		/**
		 * Constructor. A non nullable field without default value defaults to the zero of its type.
		 *
		 * @param format the format
		 * @param fieldIndex the index of the field
		 * @param defaultValue the default value of the field
		 */
		public PrimitiveFieldHandler(RecordFormat format, int fieldIndex, Object defaultValue) {
			// A non nullable field with no default gets the zero of its physical type. For
			// example, a long field gets 0L, so writeDefault never writes null into it.
			super(format, fieldIndex, defaultValue == null && !Types.isNullable(format.getType(fieldIndex)) ? zero(format.getType(fieldIndex)) : defaultValue);
			// The physical position is both the bit number of the null flag and the key for the
			// offset in the primitive data.
			this.flag = format.getPhysicalPosition(fieldIndex);
			this.offset = format.getPrimitiveFieldOffset(this.flag);
			this.stride = format.getPrimitiveDataByteSize();
			this.flagStride = format.getNullFlagsSize();
			this.nullable = Types.isNullable(this.type);
		}

		/** @return the zero of a primitive type, boxed */
		protected static Object zero(int type) {
			// Any physical type not listed falls to default and gets 0d; get, set and transfer use
			// the same default branch.
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				return Boolean.FALSE;
			case Types.PHYSICAL_INT:
				return 0;
			case Types.PHYSICAL_LONG:
				return 0L;
			case Types.PHYSICAL_FLOAT:
				return 0f;
			default:
				return 0d;
			}
		}

		/** @return the position of the field at the row in the primitive data */
		protected int position(int row) {
			// For example, a stride of 16, an offset of 8 and row 2 give byte 40.
			return row * stride + offset;
		}

		/** Sets or clears the null flag of the field at the row. */
		protected void setNull(byte[] nulls, int row, boolean isNull) {
			// flag >>> 3 picks the byte within the row's flags and flag & 7 picks the bit. For
			// example, flag 10, flagStride 2 and row 3 give byte 7, mask 4.
			final int i = row * flagStride + (flag >>> 3);
			if (isNull) {
				// Only this bit changes; the flags of the other fields sharing the byte stay as
				// they were.
				nulls[i] |= (1 << (flag & 0x7));
			} else {
				nulls[i] &= ~(1 << (flag & 0x7));
			}
		}

		/** @return the exception of a read or write that does not fit the type */
		protected ClassCastException invalid(InvalidPrimitiveTypeException e) {
			return new ClassCastException("Field " + format.getFieldName(fieldIndex) + " of type " + Types.toString(type) + " cannot be accessed as "
					+ e.getExpectedType() + ".");
		}

		@Override
		protected boolean isNull(byte[] data, byte[] nulls, Object[] objects, int row) {
			// Uses the same byte and bit as setNull.
			return (nulls[row * flagStride + (flag >>> 3)] & (1 << (flag & 0x7))) != 0;
		}

		@Override
		protected Object get(byte[] data, byte[] nulls, Object[] objects, int row) {
			// The flag is checked first because writing null leaves the old bytes in place. The
			// typed getters below read those bytes whatever the flag says, so callers check isNull
			// first.
			if (isNull(data, nulls, objects, row)) {
				return null;
			}
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				return getBoolean(data, objects, row);
			case Types.PHYSICAL_INT:
				return getInt(data, objects, row);
			case Types.PHYSICAL_LONG:
				return getLong(data, objects, row);
			case Types.PHYSICAL_FLOAT:
				return getFloat(data, objects, row);
			default:
				return getDouble(data, objects, row);
			}
		}

		@Override
		protected boolean getBoolean(byte[] data, Object[] objects, int row) {
			// readPrimitive rejects a type it cannot read as this kind; the exception becomes a
			// ClassCastException that names the field.
			try {
				return PrimitiveBoolean.readPrimitive(type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
		}

		@Override
		protected int getInt(byte[] data, Object[] objects, int row) {
			try {
				return PrimitiveInteger.readPrimitive(type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
		}

		@Override
		protected long getLong(byte[] data, Object[] objects, int row) {
			try {
				return PrimitiveLong.readPrimitive(type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
		}

		@Override
		protected float getFloat(byte[] data, Object[] objects, int row) {
			try {
				return PrimitiveFloat.readPrimitive(type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
		}

		@Override
		protected double getDouble(byte[] data, Object[] objects, int row) {
			try {
				return PrimitiveDouble.readPrimitive(type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
		}

		/**
		 * Null sets the null flag of a nullable field, and writes the zero of the type in a non
		 * nullable one.
		 */
		@Override
		protected void set(byte[] data, byte[] nulls, Object[] objects, int row, Object value) {
			// A null value never reaches the switch: a nullable field only has its flag set, and a
			// non nullable one gets zero written with its flag cleared.
			if (value == null) {
				if (nullable) {
					setNull(nulls, row, true);
					return;
				}
				value = zero(type);
			}
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				// Any value other than a Boolean throws ClassCastException. Numbers below convert
				// through Number, so 3.9 written into an int field stores 3.
				setBoolean(data, nulls, objects, row, (Boolean) value);
				break;
			case Types.PHYSICAL_INT:
				setInt(data, nulls, objects, row, ((Number) value).intValue());
				break;
			case Types.PHYSICAL_LONG:
				setLong(data, nulls, objects, row, ((Number) value).longValue());
				break;
			case Types.PHYSICAL_FLOAT:
				setFloat(data, nulls, objects, row, ((Number) value).floatValue());
				break;
			default:
				setDouble(data, nulls, objects, row, ((Number) value).doubleValue());
			}
		}

		@Override
		protected void setBoolean(byte[] data, byte[] nulls, Object[] objects, int row, boolean value) {
			try {
				PrimitiveBoolean.writePrimitive(value, type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
			// The flag is cleared only after the write succeeded, so a rejected type leaves the
			// null state unchanged.
			setNull(nulls, row, false);
		}

		@Override
		protected void setInt(byte[] data, byte[] nulls, Object[] objects, int row, int value) {
			try {
				PrimitiveInteger.writePrimitive(value, type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
			setNull(nulls, row, false);
		}

		@Override
		protected void setLong(byte[] data, byte[] nulls, Object[] objects, int row, long value) {
			try {
				PrimitiveLong.writePrimitive(value, type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
			setNull(nulls, row, false);
		}

		@Override
		protected void setFloat(byte[] data, byte[] nulls, Object[] objects, int row, float value) {
			try {
				PrimitiveFloat.writePrimitive(value, type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
			setNull(nulls, row, false);
		}

		@Override
		protected void setDouble(byte[] data, byte[] nulls, Object[] objects, int row, double value) {
			try {
				PrimitiveDouble.writePrimitive(value, type, data, position(row));
			} catch (InvalidPrimitiveTypeException e) {
				throw invalid(e);
			}
			setNull(nulls, row, false);
		}

		@Override
		public void transfer(IRecordReader record, IRecordAcceptor acceptor, int index) {
			// Null goes through the generic write, so the acceptor sees null rather than the stale
			// bytes a typed read would return.
			if (record.isNull(index)) {
				acceptor.write(index, null);
				return;
			}
			switch (Types.getPhysicalType(type)) {
			case Types.PHYSICAL_BOOLEAN:
				acceptor.writeBoolean(index, record.readBoolean(index));
				break;
			case Types.PHYSICAL_INT:
				acceptor.writeInt(index, record.readInt(index));
				break;
			case Types.PHYSICAL_LONG:
				acceptor.writeLong(index, record.readLong(index));
				break;
			case Types.PHYSICAL_FLOAT:
				acceptor.writeFloat(index, record.readFloat(index));
				break;
			default:
				acceptor.writeDouble(index, record.readDouble(index));
			}
		}
	}

	/**
	 * Handler of a field stored in the object data; null is a null object.
	 */
	protected static class ObjectFieldHandler extends ARecordFieldHandler {

		/** Slot of the field in the object data of a record */
		protected final int slot;

		/** Object slots per record */
		protected final int stride;

		/**
		 * Constructor
		 *
		 * @param format the format
		 * @param fieldIndex the index of the field
		 * @param defaultValue the default value of the field
		 */
		public ObjectFieldHandler(RecordFormat format, int fieldIndex, Object defaultValue) {
			super(format, fieldIndex, defaultValue);
			// Object fields follow the primitive fields in physical order. For example, with 3
			// primitive fields, physical position 4 is slot 1.
			this.slot = format.getPhysicalPosition(fieldIndex) - format.getPrimitiveFieldCount();
			this.stride = format.getObjectFieldCount();
		}

		@Override
		protected boolean isNull(byte[] data, byte[] nulls, Object[] objects, int row) {
			// An object field has no flag; a null slot is its null.
			return objects[row * stride + slot] == null;
		}

		@Override
		protected Object get(byte[] data, byte[] nulls, Object[] objects, int row) {
			return objects[row * stride + slot];
		}

		@Override
		protected boolean getBoolean(byte[] data, Object[] objects, int row) {
			// Unboxing a null slot throws NullPointerException, and a value that is not a Boolean
			// throws ClassCastException.
			return (Boolean) objects[row * stride + slot];
		}

		@Override
		protected int getInt(byte[] data, Object[] objects, int row) {
			// Any Number converts, so a stored Long of 2^32 + 5 read as an int gives 5.
			return ((Number) objects[row * stride + slot]).intValue();
		}

		@Override
		protected long getLong(byte[] data, Object[] objects, int row) {
			return ((Number) objects[row * stride + slot]).longValue();
		}

		@Override
		protected float getFloat(byte[] data, Object[] objects, int row) {
			return ((Number) objects[row * stride + slot]).floatValue();
		}

		@Override
		protected double getDouble(byte[] data, Object[] objects, int row) {
			return ((Number) objects[row * stride + slot]).doubleValue();
		}

		@Override
		protected void set(byte[] data, byte[] nulls, Object[] objects, int row, Object value) {
			// Stored as given, with no check against the field type.
			objects[row * stride + slot] = value;
		}

		/**
		 * Typed writes store the boxed argument, so writeInt on a long object field leaves an
		 * Integer in the slot.
		 */
		@Override
		protected void setBoolean(byte[] data, byte[] nulls, Object[] objects, int row, boolean value) {
			set(data, nulls, objects, row, value);
		}

		@Override
		protected void setInt(byte[] data, byte[] nulls, Object[] objects, int row, int value) {
			set(data, nulls, objects, row, value);
		}

		@Override
		protected void setLong(byte[] data, byte[] nulls, Object[] objects, int row, long value) {
			set(data, nulls, objects, row, value);
		}

		@Override
		protected void setFloat(byte[] data, byte[] nulls, Object[] objects, int row, float value) {
			set(data, nulls, objects, row, value);
		}

		@Override
		protected void setDouble(byte[] data, byte[] nulls, Object[] objects, int row, double value) {
			set(data, nulls, objects, row, value);
		}

		@Override
		public void transfer(IRecordReader record, IRecordAcceptor acceptor, int index) {
			// The boxed value is passed through as is, null included.
			acceptor.write(index, record.read(index));
		}
	}

}
