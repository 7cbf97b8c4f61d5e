/*
 * A writable record that stores only the key fields of a KeyRecordFormat, as ints. The format's
 * fieldMap turns a full-format field index into a slot of the coordinates array, or into -1 for a
 * non-key field. Reads of a key field return its slot. For a non-key field, read returns null,
 * while typed reads and writes throw. Only int data is allowed: float, double, boolean and long
 * writes, and all add methods, throw. transfer copies the coordinates back to their full-format
 * positions.
 */
package com.selsaren.store.record.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.reader.impl.PrimitiveInteger;

import java.io.Serializable;

public class KeyRecord extends ARecordReader implements IWritableRecord, Serializable {
	private static final long serialVersionUID = -978778225663774494L;
	
	protected final KeyRecordFormat format;
	/**
	 * Holds one int per key field, ordered as format.keyFields; every slot starts at zero.
	 */
	protected final int[] coordinates;

	public KeyRecord(KeyRecordFormat format) {
		this.format = format;
		this.coordinates = new int[format.keyFields.length];
	}

	@Override
	public void transfer(Object[] tuple) {
		int[] keyFields = format.keyFields;
		for(int i=0;i<keyFields.length;i++) {
			// Example: keyFields {3, 1} with coordinates {7, 4} set tuple[3] = 7 and tuple[1] = 4;
			// the other tuple entries are left alone.
			tuple[keyFields[i]] = coordinates[i];
		}
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		int[] keyFields = format.keyFields;
		for(int i=0;i<keyFields.length;i++) {
			acceptor.writeInt(keyFields[i], coordinates[i]);
		}
	}
	
	@Override
	public IRecordFormat getFormat() {
		return format;
	}

	@Override
	public Object read(int fieldIndex) {
		int keyField = format.fieldMap[fieldIndex];
		if(keyField >= 0) {
			return coordinates[keyField];
		} else {
			return null;
		}
	}

	@Override
	public int readInt(int fieldIndex) {
		int keyField = format.fieldMap[fieldIndex];
		if(keyField >= 0) {
			return coordinates[keyField];
		} else {
			// A non-key field throws here, while read returns null for the same field.
			throw new NullPointerException("Key records only have their key fields set.");
		}
	}

	@Override
	public long readLong(int fieldIndex) {
		// Widens the stored int, so longs can be read but not written.
		return readInt(fieldIndex);
	}

	@Override
	public float readFloat(int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'float' data.");
	}

	@Override
	public double readDouble(int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'double' data.");
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
	}

	@Override
	public int readHashCode(int fieldIndex) {
		int keyField = format.fieldMap[fieldIndex];
		if(keyField >= 0) {
			return PrimitiveInteger.hashCode(coordinates[keyField]);
		} else {
			throw new UnsupportedOperationException("Key records can only have their key fields set.");
		}
	}

	@Override
	public boolean isNull(int fieldIndex) {
		// No slot can hold null; non-key fields are also reported non-null even though read
		// returns null for them.
		return false;
	}

	@Override
	public KeyRecord clone() {
		KeyRecord clone = new KeyRecord(format);
		// Copies the coordinates so the clone can be changed on its own; the format object is
		// shared.
		System.arraycopy(coordinates, 0, clone.coordinates, 0, coordinates.length);
		return clone;
	}

	@Override
	public void write(int fieldIndex, Object value) {
		// Null is rejected up front only for key fields. For a non-key field, the cast below
		// unboxes null and also throws NullPointerException, and a non-Integer value fails the
		// cast with ClassCastException.
		if(value == null && format.fieldMap[fieldIndex] >= 0) {
			throw new NullPointerException("A key record cannot contain null coordinates.");
		}
		writeInt(fieldIndex, (Integer)value);
	}

	@Override
	public void writeInt(int fieldIndex, int value) {
		int keyField = format.fieldMap[fieldIndex];
		if(keyField >= 0) {
			coordinates[keyField] = value;
		} else {
			throw new UnsupportedOperationException("Key records can only have their key fields set.");
		}
	}

	@Override
	public void writeDouble(int fieldIndex, double value) {
		throw new UnsupportedOperationException("A key cannot contain 'double' data.");
	}

	@Override
	public void writeBoolean(int fieldIndex, boolean value) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
	}
	
	@Override
	public void writeLong(int fieldIndex, long value) {
		throw new UnsupportedOperationException("A key cannot contain 'long' data.");
	}
	
	@Override
	public void writeFloat(int fieldIndex, float value) {
		throw new UnsupportedOperationException("A key cannot contain 'float' data.");
	}
	
	
	@Override
	public void addLong(int position, long addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
		
	}

	@Override
	public void addDouble(int position, double addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
		
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
		
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The footprint is built only from the coordinates array.
		return new MemoryStatisticBuilder()
				.withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, coordinates.length))
				.withCreatorClass(this.getClass())
				.build();
	}
}
