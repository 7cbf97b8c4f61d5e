/*
 * Describes a key made of selected dictionary-typed fields of a full record format. Field counts,
 * names, types and defaults are delegated to the wrapped format, so key records keep full-format
 * field indices. The class adds a fieldMap from full field index to key slot, which KeyRecord uses
 * to place values. newRecord and extractKey build KeyRecords filled from a tuple or from another
 * record. Equality depends on the wrapped format and on the ordered key field list.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.Types;
import com.selsaren.store.record.IKeyRecordFormat;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Arrays;

public class KeyRecordFormat implements IKeyRecordFormat {
	private static final long serialVersionUID = 1386169523031132040L;

	protected final IRecordFormat recordFormat;
	protected final int[] keyFields;
	/**
	 * Sized to the full field count; -1 marks a non-key field.
	 */
	protected final int[] fieldMap;
	
	public KeyRecordFormat(IRecordFormat recordFormat, int[] keyFields) {
		if(keyFields == null || keyFields.length == 0) {
			throw new IllegalArgumentException("Empty key field selection: "+recordFormat.toString());
		}
		this.recordFormat = recordFormat;
		this.keyFields = keyFields;
		
		// Example: five fields with keyFields {3, 1} give fieldMap {-1, 1, -1, 0, -1}.
		int[] fieldMap = new int[recordFormat.getFieldCount()];
		Arrays.fill(fieldMap, -1);
		for(int i=0;i<keyFields.length;i++) {
			int fieldIndex = keyFields[i];
			int type = recordFormat.getType(fieldIndex);
			if(!Types.isDictionary(type)) {
				throw new IllegalArgumentException("Key record format only supports dictionarized key fields: "+recordFormat.getFieldName(fieldIndex));
			}
			// A repeated field index keeps only its last slot, leaving its earlier slot unmapped.
			fieldMap[fieldIndex] = i;
		}
		this.fieldMap = fieldMap;
	}

	@Override
	public int getFieldCount() {
		return recordFormat.getFieldCount();
	}

	@Override
	public String getFieldName(int fieldIndex) {
		return recordFormat.getFieldName(fieldIndex);
	}

	@Override
	public int getFieldIndex(String fieldName) {
		return recordFormat.getFieldIndex(fieldName);
	}

	@Override
	public int getPrimitiveFieldCount() {
		return recordFormat.getPrimitiveFieldCount();
	}

	@Override
	public int getObjectFieldCount() {
		return recordFormat.getObjectFieldCount();
	}

	@Override
	public boolean isPrimitive(int fieldIndex) {
		return recordFormat.isPrimitive(fieldIndex);
	}

	@Override
	public int getType(int fieldIndex) {
		return recordFormat.getType(fieldIndex);
	}

	@Override
	public Object getDefault(int fieldIndex) {
		return recordFormat.getDefault(fieldIndex);
	}

	@Override
	public Class<?> getContentClass(int fieldIndex) {
		return recordFormat.getContentClass(fieldIndex);
	}

	@Override
	public void writeDefault(IWritableRecord record, int fieldIndex) {
		recordFormat.writeDefault(record, fieldIndex);
	}

	@Override
	public IWritableRecord newRecord() {
		return new KeyRecord(this);
	}
	
	@Override
	public IRecord newRecord(Object... tuple) {
		KeyRecord key = new KeyRecord(this);
		for(int i=0;i<keyFields.length;i++) {
			// The tuple is indexed by full-format field index; key values must be Integers, and a
			// null one fails on unboxing.
			key.writeInt(keyFields[i], (Integer)tuple[keyFields[i]]);
		}
		return key;
	}

	@Override
	public IRecord extractKey(IRecord record) {
		KeyRecord key = new KeyRecord(this);
		for(int i=0;i<keyFields.length;i++) {
			int keyField = keyFields[i];
			// Reads each key field with readInt at its full-format index in the source record.
			key.writeInt(keyField, record.readInt(keyField));
		}
		return key;
	}
	
	@Override
	public int writeDefault(IWritableRecordBlock<?> records, int fieldIndex, int[] rowMask, int numRows) {
		return recordFormat.writeDefault(records, fieldIndex, rowMask, numRows);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// keyFields order matters, so {1, 3} and {3, 1} hash and compare as different formats.
		result = prime * result + Arrays.hashCode(keyFields);
		result = prime * result + ((recordFormat == null) ? 0 : recordFormat.hashCode());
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
		KeyRecordFormat other = (KeyRecordFormat) obj;
		if (!Arrays.equals(keyFields, other.keyFields))
			return false;
		if (recordFormat == null) {
			if (other.recordFormat != null)
				return false;
		} else if (!recordFormat.equals(other.recordFormat))
			return false;
		return true;
	}
}
