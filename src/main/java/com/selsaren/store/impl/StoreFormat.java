package com.selsaren.store.impl;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.KeyRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * {@link IStoreFormat} implementation describing a typed store format. if recordFields array has 6 fields: f0,
 * f1,f2,f3,f4,f5, then key fields are represented by an integer of key indexes, such as [ 0, 1, 3], where
 * 0,1,3 indexes field = f0,f1,f3... etc.
 *
 */
public class StoreFormat implements IStoreFormat {

	protected String name;

	protected int[] keyFields;

	protected IByteRecordFormat recordFormat;

	protected transient KeyRecordFormat keyRecordFormat;

	/** Constructor used internally. */
	public StoreFormat() {}
	
	/** Constructor. */
	public StoreFormat(String name, int[] keyFields, IByteRecordFormat recordFormat) {
		this.name = name;
		this.keyFields = keyFields;
		this.recordFormat = recordFormat;
		// Built eagerly so getKeyRecordFormat never has to create it lazily; null when the store
		// has no key fields.
		this.keyRecordFormat = setupKeyFormat(recordFormat, keyFields);
	}

	/** Creates a {@link KeyRecordFormat} based on the specified record and key field indexes. */
	protected static KeyRecordFormat setupKeyFormat(IRecordFormat recordFormat, int[] keyFields) {
		// Key Record Format
		if(keyFields == null || keyFields.length == 0) {
			return null;
		} else {
			return new KeyRecordFormat(recordFormat, keyFields);			
		}
	}
	
	/**
	 * @return the storeName
	 */
	@Override
	public String getStoreName() {
		return name;
	}

	/**
	 * @return the recordFormat
	 */
	@Override
	public IByteRecordFormat getRecordFormat() {
		return recordFormat;
	}

	/**
	 * @return the keyRecordFormat
	 */
	@Override
	public KeyRecordFormat getKeyRecordFormat() {
		return keyRecordFormat;
	}

	@Override
	public int[] getKeyFields(){
		return keyFields;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(keyFields);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (recordFormat == null ? 0 : recordFormat.hashCode());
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
		StoreFormat other = (StoreFormat) obj;
		if (!Arrays.equals(keyFields, other.keyFields)) {
			return false;
		}
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (recordFormat == null) {
			if (other.recordFormat != null)
				return false;
		} else if (!recordFormat.equals(other.recordFormat))
			return false;
		return true;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Serialized order is name, key flag, optional key count and indexes, then record format;
		// readExternal must read in exactly this order.
		out.writeUTF(name);

		// keyFields
		if(keyFields != null) {
			out.writeBoolean(true);
			out.writeInt(keyFields.length);
			for(int k=0;k<keyFields.length;k++) {
				out.writeInt(keyFields[k]);
			}
		} else {
			out.writeBoolean(false);
		}
		
		recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = in.readUTF();
		
		// keyFields
		if(in.readBoolean()) {
			int keyCount = in.readInt();
			keyFields = new int[keyCount];
			for(int k=0;k<keyCount;k++) {
				keyFields[k] = in.readInt();
			}
		}
		
		// Always deserializes into a RecordFormat, whatever IByteRecordFormat implementation was
		// written.
		recordFormat = new RecordFormat();
		recordFormat.readExternal(in);
		
		// The KeyRecordFormat is not serialized, it is recreated from the record format
		keyRecordFormat = setupKeyFormat(recordFormat, keyFields);
	}

	@Override
	public String toString() {
		return "StoreFormat [name=" + name + ", keyColumns=" + Arrays.toString(keyFields) + ", recordFormat="
				+ recordFormat + "]";
	}
	
}
