/*
 * Wraps a cursor whose records hold dictionary-encoded values and presents those values decoded.
 * Navigation (rewind, hasNext, next, getCurrentRow) and field names go straight to the underlying
 * cursor. getRecord points one shared decoding reader at the underlying cursor's current record.
 * Raw access stays available through getRawCursor, getRawRecord and getRawRecordFormat.
 */
package com.selsaren.store.query.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.DictionaryRecordReader;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.record.impl.Records;

public class DictionaryCursor extends ACursor implements IDictionaryCursor {
	
	protected final Records.IDictionaryProvider dictionaries;
	protected final ICursor underlying;
	protected final DictionaryRecordReader undictionarizer;
	
	public DictionaryCursor(ICursor underlying, Records.IDictionaryProvider dictionaries, IRecordFormat undictionarizedFormat) {
		this.underlying = underlying;
		this.dictionaries = dictionaries;
		// With a null format no reader is built, and every later getRecord call throws
		// IllegalStateException.
		this.undictionarizer = (undictionarizedFormat==null) ? null : new DictionaryRecordReader(undictionarizedFormat, dictionaries);
	}

	@Override
	public IDictionary<?> getDictionary(int fieldIndex) {
		return dictionaries.getDictionary(fieldIndex);
	}

	@Override
	public ICursor getRawCursor() {
		return underlying;
	}

	@Override
	public IRecordFormat getRawRecordFormat() {
		return underlying.getRecordFormat();
	}
	
	@Override
	public IRecordReader getRawRecord() {
		return underlying.getRecord();
	}

	/**
	 * A new format object is built on every call. The result is null when the underlying cursor
	 * reports no format.
	 */
	@Override
	public IRecordFormat getRecordFormat() {
		IRecordFormat raw = getRawRecordFormat();
		return (raw==null) ? null : getUndictionarizedFormat(raw);
	}

	/**
	 * The one reader is re-pointed on every call, so a reader kept from an earlier call shows the
	 * row of the latest call.
	 */
	@Override
	public IRecordReader getRecord() {
		if (undictionarizer == null) {
			throw new IllegalStateException("");
		}
		undictionarizer.setRawRecord(getRawRecord());
		return undictionarizer;
	}
	
	/**
	 * Field i is decoded with getDictionary(i), so the provider's indexes must line up with the
	 * fields of original. A dictionary-typed default is stored as a position, hence it is read
	 * back through that dictionary.
	 */
	public IRecordFormat getUndictionarizedFormat(IRecordFormat original) {
		if (original == null) {
			return null;
		}
		int n = original.getFieldCount();
		String[] names = new String[n];
		Object[] defaultValues = new Object[n];
		Class<?>[] contentClasses = new Class<?>[n];
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			names[i] = original.getFieldName(i);
			int type = original.getType(i);
			if (Types.isDictionary(type)) {
				defaultValues[i] = getDictionary(i).read((int) original.getDefault(i));
			} else {
				defaultValues[i] = original.getDefault(i);
			}
			contentClasses[i] = original.getContentClass(i);
			types[i] = Types.undictionarize(type);
		}

		return new RecordFormat(names, defaultValues, contentClasses, types);
	}

	@Override
	public void rewind() {
		underlying.rewind();
	}

	@Override
	public boolean hasNext() {
		return underlying.hasNext();
	}

	@Override
	public boolean next() {
		return underlying.next();
	}

	@Override
	public int getCurrentRow() {
		return underlying.getCurrentRow();
	}

	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		throw new UnsupportedOperationException("Only raw (dictionarized) cursors support direct data transfer.");
	}

	@Override
	public String getName(int fieldIndex) {
		return underlying.getName(fieldIndex);
	}
	
}
