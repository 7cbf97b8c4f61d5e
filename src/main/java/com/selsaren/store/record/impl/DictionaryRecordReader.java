package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Decorator of an {@link IRecordReader} that translates all method calls involving internal representations (thus
 * making use of the record native formats and value readers) into object representations (using
 * {@link IReadableDictionary#read(int)} methods of {@link IReadableDictionary dictionaries} for keys in the underlying
 * dictionaries, and thus making use of the record object formats and object value readers.
 * 
 * <p>
 * All runtime exceptions raised from the lower-level read methods of the underlying reader will be propagated out of
 * this class.<br/>
 * Thus, a call to a read method can raise an {@link IllegalArgumentException} if the field index is out of bounds,
 * depending on the behavior of the underlying representative record.<br/>
 * Invalid position values will cause the {@link IDictionary} access methods to raise runtime exceptions (positive value
 * not fulfilling the constraints of the dictionary, negative value inappropriately understood as an internal
 * representation, field value type not corresponding to the expected or supported key types).<br/>
 * Finally, if some dictionaries are not defined but the underlying reader is, the runtime exceptions propagate from the
 * underlying record reader.
 * </p>
 *
 */
public class DictionaryRecordReader extends ARecordReader implements IRecordReader {

	/** Same format but without dictionary specification. */
	protected final IRecordFormat undictionarizedFormat;
	
	/** The used dictionary provider */
	protected final Records.IDictionaryProvider dictionaries;
	
	/** The wrapped record. */
	protected IRecordReader record;
	
	/**
	 * Constructor.
	 * 
	 * @param undictionarizedFormat the format (without the dictionary specifications) of the underlying record.
	 * @param dictionaries the provider of dictionaries, indexed on the record field.
	 */
	public DictionaryRecordReader(final IRecordFormat undictionarizedFormat, Records.IDictionaryProvider dictionaries) {
		super();
		this.dictionaries = dictionaries;
		this.undictionarizedFormat = undictionarizedFormat;
	}
	
	public IRecordReader getRawRecord() {
		return this.record;
	}
	
	/**
	 * Method allowing to give a wrapping record to the decorator.
	 * 
	 * @param record the record to use.
	 */
	public void setRawRecord(IRecordReader record) {
		this.record = record;
	}

	/**
	 * @see com.selsaren.store.record.IRecord#clone()
	 */
	@Override
	public IRecord clone() {
		return Records.copy(this);
	}

	/**
	 * @see com.selsaren.store.record.IRecord#transfer(java.lang.Object[])
	 */
	@Override
	public void transfer(Object[] tuple) {
		// Fills the first getFieldCount() slots of the tuple; the tuple must be at least that
		// long.
		for (int c = 0, size = this.undictionarizedFormat.getFieldCount(); c < size; ++c) {
			tuple[c] = this.read(c);
		}
	}

	/**
	 * @see com.selsaren.store.record.IRecord#transfer(com.selsaren.store.record.IRecordAcceptor)
	 */
	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.selsaren.chunk.ICoordinate#getFormat()
	 */
	@Override
	public IRecordFormat getFormat() {
		return this.undictionarizedFormat;
	}

	/**
	 * @see com.selsaren.chunk.IArray#read(int)
	 */
	@Override
	public Object read(int fieldIndex) {
		// Fields without a dictionary are read directly; dictionarized fields store an int
		// position that is resolved to the object.
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if(dic == null){
			return record.read(fieldIndex);
		}
		
		return dic.read(record.readInt(fieldIndex));
	}

	/**
	 * @see com.selsaren.chunk.IArray#readBoolean(int)
	 */
	@Override
	public boolean readBoolean(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readBoolean(fieldIndex);
		}

		// The raw field holds a dictionary position, so it is read as an int whatever the target
		// type.
		final int position = record.readInt(fieldIndex);
		// Unboxing a null dictionary value throws a NullPointerException.
		return (Boolean) dic.read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readInt(int)
	 */
	@Override
	public int readInt(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readInt(fieldIndex);
		}

		final int position = record.readInt(fieldIndex);
		return (Integer) dic.read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readLong(int)
	 */
	@Override
	public long readLong(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readLong(fieldIndex);
		}

		final int position = record.readInt(fieldIndex);
		return (Long) dic.read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readFloat(int)
	 */
	@Override
	public float readFloat(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readFloat(fieldIndex);
		}

		final int position = record.readInt(fieldIndex);
		return (Float) dic.read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readDouble(int)
	 */
	@Override
	public double readDouble(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readDouble(fieldIndex);
		}

		final int position = record.readInt(fieldIndex);
		return (Double) dic.read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#isNull(int)
	 */
	@Override
	public boolean isNull(int fieldIndex) {
		// A field is null if the raw record says so or if its dictionary entry is null.
		if (this.record.isNull(fieldIndex)) {
			return true;
		} else {
			return read(fieldIndex) == null;
		}
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#readHashCode(int)
	 */
	@Override
	public int readHashCode(int fieldIndex) {
		IDictionary dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return record.readHashCode(fieldIndex);
		}

		final int position = record.readInt(fieldIndex);
		Object o = dic.read(position);
		// A null dictionary value hashes to 0.
		return o == null ? 0 : o.hashCode();
	}
}
