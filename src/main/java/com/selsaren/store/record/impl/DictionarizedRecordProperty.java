/*
 * Exposes one dictionary-coded field of a record reader as a named property. It reads the integer
 * code stored at the field index and resolves it through a dictionary set with setDictionary.
 * Setting a value is refused, and equality adds the field index to the inherited comparison.
 */
package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IDictionarizedRecordProperty;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.impl.CompiledProperty;

public class DictionarizedRecordProperty<A extends IRecordReader> extends CompiledProperty<A> implements IDictionarizedRecordProperty {

	/** Serial version UID */
	private static final long serialVersionUID = 3384418412955667473L;

	/**
	 * The index of the field
	 */
	protected final int index;
	
	/**
	 * The dictionary
	 */
	protected transient IDictionary<?> underlyingDictionary;
	
	/**
	 * Constructor
	 * @param name the name of the property
	 * @param index the index of the field
	 * @param cls the class of the target
	 */
	public DictionarizedRecordProperty(String name, int index, Class<A> cls) {
		// The field index, rendered as a string, is passed to the parent as the property's
		// expression.
		super(name, Integer.toString(index), cls);
		this.index = index;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selsaren.store.record.IRecordProperty#getFieldIndex()
	 */
	@Override
	public int getFieldIndex(){
		return this.index;
	}
	
	public Object getValue(Object target) {
		int targetPosition = getDictionarizedValue(target);
		assert targetPosition != -1;
		// underlyingDictionary is transient and null until setDictionary is called, including
		// after deserialization; the code read from the record is the position looked up in it.
		return underlyingDictionary.read(targetPosition);
	}

	public void setValue(Object target, Object value) {
		throw new UnsupportedOperationException("Cannot set value = " + value + " in target " + target + " with a dictionarized property");
	}

	@Override
	public int getDictionarizedValue(Object target) {
		IRecordReader reader = (IRecordReader) target;
		// The target must be an IRecordReader, or the cast throws ClassCastException.
		return reader.readInt(index);
	}

	@Override
	public void setDictionary(IDictionary<?> underlyingDictionary) {
		this.underlyingDictionary = underlyingDictionary;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class comparison means a subclass instance with the same index is never equal to
		// this one.
		if (getClass() != obj.getClass())
			return false;
		DictionarizedRecordProperty<?> other = (DictionarizedRecordProperty<?>) obj;
		if (index != other.index)
			return false;
		return true;
	}

	@Override
	public IDictionary<?> getDictionary() {
		return this.underlyingDictionary;
	}
	

}
