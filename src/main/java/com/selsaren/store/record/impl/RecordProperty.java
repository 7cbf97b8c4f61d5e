package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordProperty;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.impl.CompiledProperty;

/**
 * Simple implementation of {@link IRecordProperty}, reading a field of a record by its index.
 * 
 * 
 * @param <A> type of the underlying record
 */
public class RecordProperty<A extends IRecordReader> extends CompiledProperty<A> implements IRecordProperty {
	private static final long serialVersionUID = 1782821737720875955L;

	/** column index */
	protected final int index;

	/**
	 * Constructor
	 * 
	 * @param name the name of the property
	 * @param index the index of the field in the record
	 * @param cls the class of the underlying record
	 */
	public RecordProperty(String name, int index, Class<A> cls) {
		// The field index, written as text, is passed as the property expression.
		super(name, Integer.toString(index), cls);
		this.index = index;
	}


	@Override
	public int getFieldIndex() {
		return index;
	}

	public Object getValue(Object target) {
		// Only an assert checks the target; with assertions off, a non-reader fails on the cast.
		assert target instanceof IRecordReader;
		IRecordReader reader = (IRecordReader) target;
		return reader.read(index);
	}

	public void setValue(Object target, Object value) {
		// Record properties are read-only.
		throw new UnsupportedOperationException("Cannot set value = " + value + " in target " + target + " with a record property");
	}
}
