package com.selsaren.store.record.impl;

import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.trove.impl.QObjectIntMap;

import gnu.trove.map.TObjectIntMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Default {@link IByteRecordFormat} implementation.
 */
public class RecordFormat implements IByteRecordFormat {
	/**
	 * Bit set in the leading flag byte written before a UTF-serialized object field; when it is
	 * set no string follows.
	 */
	protected static final int FLAG_STRING_NULL = 1;

	protected String[] fieldNames;
	/** The type of each field. */
	protected int[] types;
	/** The Class contained in the field (for complex, or specific types)*/
	protected Class<?>[] contentClasses;
	/** The mapping of user level field index to physical index. */
	protected int[] fieldMap;
	/** The mapping of physical index to user level field index. */
	protected int[] reverseFieldMap;
	/** The offset into the primitive array where the value of each field is stored. */
	protected int[] primitiveFieldOffsets;
	/** The length of the array that stores the primitive values . */
	protected int primitiveDataSize;
	/** The number of object fields in the Record Format. */
	protected int objectFieldCount;
	/** The size of the null flags in bytes. */
	protected int nullFlagsSize;
	/** The default values for the fields of this format. */
	protected Object[] defaultValues;
	/** The field handlers. */
	protected transient ARecordFieldHandler[] fieldHandlers;
	/** The field index (lazily initialized). */
	protected transient volatile TObjectIntMap<String> fieldIndex;

	/**
	 * Empty constructor, used for deserialization through {@link #readExternal(ObjectInput)}.
	 */
	public RecordFormat() {
	}

	/**
	 * Constructor from the field name and the types of the stored attributes.
	 *
	 * @param fieldNames The names of the fields in this format.
	 * @param types The types of the fields in this format.
	 *
	 */
	public RecordFormat(String[] fieldNames, int...types){
		this(fieldNames, new Object[types.length], new Class<?>[types.length], types);
	}

	/**
	 * Constructor from the field name, the default values, and the types of the stored attributes.
	 *
	 * @param fieldNames The names of the fields in this format.
	 * @param defaultValues The default values for the fields in this format.
	 * @param types The types of the fields in this format.
	 *
	 */
	public RecordFormat(String[] fieldNames, Object[] defaultValues, int...types){
		this(fieldNames, defaultValues, new Class<?>[types.length], types);
	}

	/**
	 * Constructor from the field names, the default values, the content class of the underlying objects, and the types of the stored attributes.
	 *
	 * @param fieldNames The names of the fields in this format.
	 * @param defaultValues The default values for the fields in this format.
	 * @param contentClasses The content class of each field (relevant in complex fields, otherwise null).
	 * @param types The types of the fields in this format.
	 *
	 */
	public RecordFormat(String[] fieldNames, Object[] defaultValues, Class<?>[] contentClasses, int...types){
		assert fieldNames != null;

		this.fieldNames = fieldNames;
		this.defaultValues = defaultValues;
		this.contentClasses = contentClasses;

		initialize(types);

		if(fieldNames.length != this.types.length) {
			throw new IllegalArgumentException("Types and field names arrays have not the same length ("
					+ types.length + " and " + fieldNames.length + ").");
		}

		if(defaultValues.length != this.types.length) {
			throw new IllegalArgumentException("Types and default values arrays have not the same length ("
					+ types.length + " and " + defaultValues.length + ").");
		}
	}

	/**
	 * Computes the physical layout of the fields and creates the field handlers.
	 *
	 * @param notPhysicalTypes The declared types of the fields.
	 */
	protected void initialize(int[] notPhysicalTypes) {
		// Layout built below puts every primitive field before every object field, so physical
		// positions below getPrimitiveFieldCount() are primitive and the rest index objectData.
		// Example: types (object, int, object, long) give fieldMap {2, 0, 3, 1}.
		int primitiveDataSize = 0;
		int primitiveFieldCount = 0;
		int objectFieldCount = 0;

		// Add the physical type to each declared type
		final int[] types = new int[notPhysicalTypes.length];
		for(int i = 0; i < types.length; ++i){
			types[i] = Types.addPhysicalType(notPhysicalTypes[i]);
		}

		final int[] fieldMap = new int[types.length];
		final int[] reverseFieldMap = new int[types.length];

		// First pass to find the number of primitive fields
		for(int c = 0; c < types.length; ++c){
			int type = types[c];

			if(Types.storedAsPrimitive(type)) {
				++primitiveFieldCount;
			}
		}

		final int[] primitiveFieldOffsets = new int[primitiveFieldCount];

		// Reset so it can serve as the running physical position; after this loop it equals the
		// primitive count again, which the object pass uses as its base.
		primitiveFieldCount = 0;
		// Second pass: the primitive fields come first in the physical layout
		for(int c = 0; c < types.length; ++c){
			int type = types[c];

			if(Types.storedAsPrimitive(type)){
				fieldMap[c] = primitiveFieldCount;
				reverseFieldMap[primitiveFieldCount] = c;
				primitiveFieldOffsets[primitiveFieldCount] = primitiveDataSize;
				++primitiveFieldCount;
				// Offsets accumulate byte lengths. Example: an int then a long give offsets 0 and
				// 4 and a primitiveDataSize of 12 if the lengths are 4 and 8.
				primitiveDataSize += Types.getLength(type);
			}
		}

		// Third pass: the object fields are placed after the primitive ones
		for(int c = 0; c < types.length; ++c){
			int type = types[c];

			if(!Types.storedAsPrimitive(type)){
				fieldMap[c] = primitiveFieldCount + objectFieldCount;
				reverseFieldMap[primitiveFieldCount + objectFieldCount] = c;
				++objectFieldCount;
			}
		}

		this.types = types;
		this.fieldMap = fieldMap;
		this.reverseFieldMap = reverseFieldMap;
		this.primitiveFieldOffsets = primitiveFieldOffsets;
		this.primitiveDataSize = primitiveDataSize;
		this.objectFieldCount = objectFieldCount;
		// Null flags are kept only for primitive fields, one bit each in the byte array read by
		// readFlag.
		nullFlagsSize = Record.nullFlagsSize(primitiveFieldCount);

		// Handlers are created after every layout field is assigned, because createHandler
		// receives this format and may read the offsets and maps.
		final ARecordFieldHandler[] fieldHandlers = new ARecordFieldHandler[types.length];

		// create the handlers
		for(int c = 0; c < types.length; ++c){
			// defaultValues must be set before initialize runs; the constructors and readExternal
			// both assign it first.
			fieldHandlers[c] = ARecordFieldHandler.createHandler(this, c, defaultValues[c]);
		}
		this.fieldHandlers = fieldHandlers;


		// Null content classes are filled in place from the physical type, so the array passed to
		// the constructor is modified.
		for (int i = 0; i < types.length; i++) {
			if(contentClasses[i] == null){
				contentClasses[i] = Types.getTypeClass(types[i]);
			}
		}

	}

	@Override
	public int getFieldCount() {
		return types.length;
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return fieldNames[fieldIndex];
	}

	@Override
	public int getFieldIndex(String fieldName) {
		// Reference to avoid synchronization
		TObjectIntMap<String> fieldIndex = this.fieldIndex;

		// Create the fieldIndex map if necessary
		if(fieldIndex == null){
			synchronized(this){
				// This checks the local copy, which is still null here, so two threads racing may
				// both build the map; each builds the same content, and the volatile write
				// publishes a fully built map.
				if(fieldIndex == null){
					final int fieldCount = getFieldCount();
					// Unknown names return -1, the no-entry value given to the map.
					fieldIndex = new QObjectIntMap<String>(-1, fieldCount);
					for(int f = 0; f < fieldCount; ++f){
						fieldIndex.put(getFieldName(f), f);
					}
					this.fieldIndex = fieldIndex;
				}
			}
		}

		return fieldIndex.get(fieldName);
	}

	@Override
	public int getPrimitiveFieldCount() {
		return primitiveFieldOffsets.length;
	}

	@Override
	public int getObjectFieldCount() {
		return objectFieldCount;
	}

	@Override
	public int getNullFlagsSize() {
		return nullFlagsSize;
	}

	@Override
	public int getType(int fieldIndex) {
		return types[fieldIndex];
	}

	@Override
	public Class<?> getContentClass(int fieldIndex) {
		return contentClasses[fieldIndex];
	}

	@Override
	public boolean isPrimitive(int fieldIndex) {
		// Relies on primitive fields occupying the first physical positions.
		return fieldMap[fieldIndex] < primitiveFieldOffsets.length;
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return defaultValues[fieldIndex];
	}

	@Override
	public void writeDefault(IWritableRecord record, int fieldIndex) {
		assert this.equals(record.getFormat());
		fieldHandlers[fieldIndex].writeDefault((Record) record);
	}

	@Override
	public int writeDefault(IWritableRecordBlock<?> recordBlock, final int fieldIndex, final int[] fromRows, final int numRows) {
		// Only rows whose source index is Integer.MAX_VALUE receive the default; the return value
		// counts the other rows, those with a real source.
		assert this.equals(recordBlock.getRecordFormat()) :  "Record formats should be identical.\n" + this + "\n" + recordBlock.getRecordFormat();
		int actualRowCount = 0;

		final ARecordFieldHandler handler = fieldHandlers[fieldIndex];

		for(int r = 0; r < numRows; ++r){
			// Integer.MAX_VALUE marks a row with no source value.
			if(fromRows[r] == Integer.MAX_VALUE) {
				recordBlock.writeStarted(r);
				handler.transferDefault(recordBlock, r, fieldIndex);
				recordBlock.writeComplete(r);
			}
			else{
				++actualRowCount;
			}
		}

		return actualRowCount;
	}

	@Override
	public Record newRecord() {
		return new Record(this);
	}

	@Override
	public Record newRecord(Object... tuple) {
		if(tuple.length != types.length){
			throw new IllegalArgumentException("Incorrect tuple length: " + tuple.length + ", expected record length: " + types.length);
		}
		final Record record = newRecord();
		for(int c = 0; c < tuple.length; ++c) {
			writeObject(record, c, tuple[c]);
		}
		return record;
	}

	/**
	 * Reads the value of the given field for the given record as a boolean.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The boolean value.
	 */
	protected boolean readBoolean(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readBoolean(record);
	}

	/**
	 * Reads the value of the given field for the given record as an int.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The int value.
	 */
	protected int readInt(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readInt(record);
	}

	/**
	 * Reads the value of the given field for the given record as a long.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The long value.
	 */
	protected long readLong(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readLong(record);
	}

	/**
	 * Reads the value of the given field for the given record as a float.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The float value.
	 */
	protected float readFloat(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readFloat(record);
	}

	/**
	 * Reads the value of the given field for the given record as a double.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The double value.
	 */
	protected double readDouble(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readDouble(record);
	}

	/**
	 * Reads the value of the given field for the given record as an Object.
	 * <p>
	 * This method doesn't perform any type safety checks.
	 *
	 * @param record the record to read The record must have the same format as this RecordFormat
	 * @param fieldIndex The field index.
	 * @return The Object value.
	 */
	protected Object readObject(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].read(record);
	}

	/**
	 * Check if the given field is null for the given record.
	 *
	 * @param record the record to read
	 * @param fieldIndex The field index.
	 * @return {@code true} if the field is null
	 */
	protected boolean isNull(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].isNull(record);
	}

	/**
	 * Reads the hash code for the given field in the given record.
	 *
	 * @param record the record to read
	 * @param fieldIndex The field index.
	 * @return the hash code of the field value
	 */
	protected int readHashCode(Record record, int fieldIndex) {
		return fieldHandlers[fieldIndex].readHashCode(record);
	}

	/**
	 * Read a flag value from the given array.
	 *
	 * @param nulls the array of flags
	 * @param flag the index of the flag
	 * @return {@code true} if the flag is set, {@code false} if it is reset
	 */
	public static boolean readFlag(byte[] nulls, int flag) {
		// Flag n lives in byte n / 8 at bit n % 8. Example: flag 10 is bit 2 of byte 1.
		return (nulls[flag >>> 3] & (0x1 << (flag & 0x7))) != 0;
	}

	/**
	 * Write a flag value to the given array.
	 *
	 * @param nulls the array of flags
	 * @param flag the index of the flag
	 * @param value the value to set
	 */
	public static void writeFlag(byte[] nulls, int flag, boolean value) {
		if(value) {
			nulls[flag >>> 3] |= (0x1 << (flag & 0x7));
		}
		else {
			nulls[flag >>> 3] &= ~(0x1 << (flag & 0x7));
		}
	}

	protected void writeBoolean(final Record record, final int fieldIndex, final boolean value) {
		fieldHandlers[fieldIndex].writeBoolean(record, value);
	}

	protected void writeInt(final Record record, final int fieldIndex, final int value) {
		fieldHandlers[fieldIndex].writeInt(record, value);
	}

	protected void writeLong(final Record record, final int fieldIndex, final long value) {
		fieldHandlers[fieldIndex].writeLong(record, value);
	}

	protected void writeFloat(final Record record, final int fieldIndex, final float value) {
		fieldHandlers[fieldIndex].writeFloat(record, value);
	}

	protected void writeDouble(final Record record, final int fieldIndex, final double value) {
		fieldHandlers[fieldIndex].writeDouble(record, value);
	}

	protected void writeObject(final Record record, final int fieldIndex, final Object value) {
		fieldHandlers[fieldIndex].write(record, value);
	}


	protected void transfer(Record record, final IRecordAcceptor acceptor){
		final int length = getFieldCount();
		acceptor.transferStarted(length);
		for(int i = 0; i< length; ++i){
			fieldHandlers[i].transfer(record, acceptor, i);
		}
		acceptor.transferComplete();
	}

	protected void transfer(final Record record, Object[] tuple) {
		final int length = getFieldCount();
		for(int i = 0; i < length; ++i){
			tuple[i] = fieldHandlers[i].read(record);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(fieldNames);
		result = prime * result + Arrays.hashCode(types);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecordFormat other = (RecordFormat) obj;
		if (!Arrays.equals(fieldNames, other.fieldNames))
			return false;
		if (!Arrays.equals(types, other.types))
			return false;
		return true;
	}

	protected boolean canObjectBeSerializedViaUtf(final int objectFieldId) {
		// Object field i sits at physical position primitiveCount + i, which reverseFieldMap turns
		// back into a field index.
		return canFieldBeSerializedViaUtf(reverseFieldMap[objectFieldId + primitiveFieldOffsets.length]);
	}

	protected boolean canFieldBeSerializedViaUtf(final int fieldIndex) {
		// Only fields of physical type 144 are written with the flag byte and writeUTF; all others
		// go through writeObject.
		return (Types.getPhysicalType(getType(fieldIndex)) == 144);
	}

	public Record fetch(ObjectInput in) throws IOException, ClassCastException, ClassNotFoundException {
		final Record record = newRecord();

		// Stream order must match dump: primitive bytes, null flags, then one entry per object
		// field in physical order.
		in.readFully(record.primitiveData);
		in.readFully(record.nulls);

		if (objectFieldCount != 0) {
			for (int i = 0; i < objectFieldCount; i++) {
				record.objectData[i] = fetchObject(in, canObjectBeSerializedViaUtf(i));
			}
		}

		return record;
	}

	public void dump(final Record record, ObjectOutput out) throws IOException {
		// The primitive bytes and null flags are skipped only when primitiveDataSize is 0. fetch
		// always reads both arrays, so the two must agree on their sizes for such formats.
		if (primitiveDataSize != 0) {
			out.write(record.primitiveData);
			out.write(record.nulls);
		}
		if (objectFieldCount != 0) {
			for (int i = 0; i < objectFieldCount; i++) {
				final Object toWrite = record.objectData[i];
				if (!dumpObject(out, toWrite, canObjectBeSerializedViaUtf(i))) {
					throw new ClassCastException("The value " + toWrite
							+ " of type " + toWrite.getClass().getName()
							+ " cannot be cast to String."
							+ "Exception thrown when logging the tuple: " + Arrays.toString(record.objectData)
							+ ", incorrect type in field: "
							+ record.getFormat().getFieldName(reverseFieldMap[getPrimitiveFieldCount() + i]));
				}
			}
		}
	}

	protected Object fetchObject(final ObjectInput in, boolean canBeSerializedViaUtf) throws IOException, ClassNotFoundException {
		if (canBeSerializedViaUtf) {
			// A flag byte always precedes the string, with FLAG_STRING_NULL marking null, so the
			// flag byte is what carries null; writeUTF itself cannot.
			final byte flag = in.readByte();
			if ((flag & FLAG_STRING_NULL) != 0) {
				return null;
			} else{
				return in.readUTF();
			}
		}
		return in.readObject();
	}

	protected boolean dumpObject(final ObjectOutput out, final Object toWrite, final boolean canBeSerializedViaUtf) throws IOException {
		if (canBeSerializedViaUtf) {
			if (toWrite == null) {
				out.writeByte(FLAG_STRING_NULL);
			} else {
				if (toWrite instanceof String) {
					final String s = (String) toWrite;
					out.writeByte(0);
					out.writeUTF(s);
				} else {
					// A non-String value in a UTF field writes nothing and returns false, leaving
					// callers to raise the ClassCastException.
					return false;
				}
			}
		} else {
			out.writeObject(toWrite);
		} 
		return true;
	} 

	@Override
	public IByteRecordBlock fetchBlock(ObjectInput in) throws ClassNotFoundException, IOException {
			// Block layout is the record count, then all primitive bytes, all null flags, then the
			// object values row by row.
			final int size = in.readInt();
			if(size > 0){
				// Arrays are sized from this format, so the reader's format must match the
				// writer's.
				final byte[] primitiveData = new byte[size * primitiveDataSize];
				final byte[] nulls = new byte[size * nullFlagsSize];
				final Object[] objects = new Object[size * objectFieldCount];
		
				in.readFully(primitiveData, 0, primitiveData.length);
				in.readFully(nulls, 0, nulls.length);

				for (int i = 0; i < size; ++i) {
					for (int o = 0; o < objectFieldCount; ++o) {
						// Object values are stored row-major, objectFieldCount per record.
						int position = (i * objectFieldCount) + o;
						objects[position] = fetchObject(in, canObjectBeSerializedViaUtf(o));
					}
				}
		
				return new ImmutableRecordList(size, this, primitiveData, nulls, objects);
			}
			else{
				return new ImmutableRecordList(0, this, null, null, null);
			}
	}

	@Override
	public void dumpBlock(final IByteRecordBlock block, final ObjectOutput out) throws IOException {
		if(block instanceof AFixedSizeRecordBlock){
			final AFixedSizeRecordBlock fsrl = (AFixedSizeRecordBlock) block;
			final int recordCount = fsrl.size();
			out.writeInt(recordCount);

			if (recordCount > 0) {
				// The block's arrays are written whole; fetchBlock sizes its buffers as count
				// times per-record size, so those arrays must be exactly that long.
				out.write(fsrl.primitiveData);
				out.write(fsrl.nulls);

				for (int i = 0; i < fsrl.size(); ++i) {
					for (int o = 0; o < objectFieldCount; ++o) {
						int position = (i * objectFieldCount) + o;
						assert position == fsrl.getObjectPosition(i, reverseFieldMap[getPrimitiveFieldCount() + o]);
		
						final Object toWrite = fsrl.objectData[position];
						if (!dumpObject(out, toWrite, canObjectBeSerializedViaUtf(o))) {
							final String fieldName = block.getRecordFormat().getFieldName(reverseFieldMap[getPrimitiveFieldCount() + o]);
							// Object values of the faulty record, for the error message
							final Object[] tuple = new Object[objectFieldCount];
							for (int j = 0; j < objectFieldCount; ++j) {
								tuple[j] = fsrl.objectData[(i * objectFieldCount) + j];
							}
							throw new ClassCastException(
									"The value " + toWrite + " of type " + toWrite.getClass().getName()
									+ " cannot be cast to java.lang.String. Exception thrown when logging the tuple: "
									+ Arrays.toString(tuple) + ", incorrect type in field: "
									+ fieldName + ".");	
						}
					}
				}
			}
		}
		else{
			throw new UnsupportedOperationException("Dump of " + IByteRecordBlock.class.getSimpleName() + " of type " + block.getClass().getName() + " not supported.");
		}
	}


	@Override
	public int getFieldIndex(int physicalPosition) {
		return reverseFieldMap[physicalPosition];
	}


	@Override
	public int getPhysicalPosition(int fieldIndex) {
		return fieldMap[fieldIndex];
	}


	@Override
	public int getPrimitiveDataByteSize() {
		return primitiveDataSize;
	}


	@Override
	public int getPrimitiveFieldOffset(int primitiveField) {
		return primitiveFieldOffsets[primitiveField];
	}


	@Override
	public String toString() {
		return "RecordFormat [fields=" + Arrays.toString(fieldNames) + ", types=" + Arrays.toString(types)
				+ ", fieldMap=" + Arrays.toString(fieldMap) + ", reverseFieldMap=" + Arrays.toString(reverseFieldMap)
				+ ", primitiveFieldOffsets=" + Arrays.toString(primitiveFieldOffsets) + ", primitiveDataSize="
				+ primitiveDataSize + ", objectFieldCount=" + objectFieldCount + "]";
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Field data is written as the count, the default values, then a type, name and content
		// class per field. readExternal reads the same order.
		out.writeInt(types.length);
		out.writeObject(defaultValues);
		for(int t = 0; t < types.length; ++t) {
			// These are stored types that already include the physical type; initialize adds it
			// again on read.
			out.writeInt(types[t]);
			out.writeUTF(fieldNames[t]);
			out.writeObject(contentClasses[t]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final int length = in.readInt();
		defaultValues = (Object[]) in.readObject();
		int[] types = new int[length];
		fieldNames = new String[length];
		contentClasses = new Class<?>[length];
		for(int t = 0; t < types.length; ++t) {
			types[t] = in.readInt();
			fieldNames[t] = in.readUTF();
			contentClasses[t] = (Class<?>) in.readObject();
		}
		// initialize rebuilds the transient handlers and layout maps, which are never serialized.
		initialize(types);
	}

}
