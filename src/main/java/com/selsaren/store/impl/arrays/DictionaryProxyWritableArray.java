/*
 * Extends the decoding reader with writes. Each typed write to a dictionarized position is turned
 * into an int code by the dictionary's mapping method and stored with writeInt, and reads decode
 * that code back. Adds go through a read and then a write, so they always work on decoded values.
 * The record format supplies the values written when write receives null.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IWritableArray;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.record.IRecordFormat;

import java.util.Arrays;

/**
 * Writable array that maps the values of dictionarized fields through their dictionary
 * before storing them in the underlying array. Fields without a dictionary are written as is.
 * The underlying array is set afterwards through {@link #setUnderlying}.
 */
public class DictionaryProxyWritableArray
		extends
		ADictionaryProxyReadableArray<IWritableArray, IWritableDictionary<Object>>
		implements
		IWritableArray {

	/**
	 * Supplies the per-position default values used when write receives null.
	 */
	protected final IRecordFormat format;


	public DictionaryProxyWritableArray(IWritableDictionary<Object>[] dictionnaries, IRecordFormat format) {
		super(dictionnaries);
		this.format = format;
	}

	@Override
	public void writeLong(int position, long value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			underlying.writeLong(position, value);
		} else {
			// Long values are stored as int codes, so at a dictionarized position the underlying
			// slot must accept writeInt.
			underlying.writeInt(position, dic.mapLong(value));
		}
	}

	@Override
	public void writeInt(int position, int value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			underlying.writeInt(position, value);
		} else {
			underlying.writeInt(position, dic.mapInt(value));
		}
	}

	@Override
	public void writeFloat(int position, float value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			underlying.writeFloat(position, value);
		} else {
			underlying.writeInt(position, dic.mapFloat(value));
		}
	}

	@Override
	public void writeDouble(int position, double value) {
		IWritableDictionary<Object> dic = dictionnaries[position];

		if (dic == null) {
			underlying.writeDouble(position, value);
		} else {
			underlying.writeInt(position, dic.mapDouble(value));
		}
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (dic == null) {
			underlying.writeBoolean(position, value);
		} else {
			underlying.writeInt(position, dic.map(value));
		}
	}

	@Override
	public void write(int position, Object value) {
		IWritableDictionary<Object> dic = dictionnaries[position];
		if (null == value) {
			Object defaultValue = format.getDefault(position);
			if (dic == null) {
				underlying.write(position, defaultValue);
			} else {
				// On a dictionarized field, null writes the format's default without mapping it,
				// so that default must already be an int code or the cast fails.
				underlying.writeInt(position, (int) defaultValue);
			}
		} else {
			if (dic == null) {
				underlying.write(position, value);
			} else {
				underlying.writeInt(position, dic.map(value));
			}
		}
	}

	@Override
	public void addLong(int position, long addedValue) {
		// The sum is computed on the decoded value and mapped again. If code 2 holds 10,
		// addLong(p, 5) writes the code mapped for 15, not code 7.
		writeLong(position, addedValue + readLong(position));
	}

	@Override
	public void addInt(int position, int addedValue) {
		writeInt(position, addedValue + readInt(position));
	}

	@Override
	public void addFloat(int position, float addedValue) {
		writeFloat(position, addedValue + readFloat(position));
	}

	@Override
	public void addDouble(int position, double addedValue) {
		writeDouble(position, addedValue + readDouble(position));
	}

	@Override
	public String toString() {
		// The length of the dictionary array is taken as the field count, so every position it
		// covers must be readable.
		Object[] a = new Object[dictionnaries.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = read(i);
		}
		return Arrays.toString(a);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		IMemoryStatisticBuilder b = new MemoryStatisticBuilder();
		// The underlying array must already be set, or this dereference fails.
		b.withChild(underlying.getMemoryStatistic());
		for(int i=0;i<dictionnaries.length;++i)
		{
			// fields without a dictionary have a null entry
			if (dictionnaries[i] != null) {
				b.withChild(dictionnaries[i].getMemoryStatistic());
			}
		}
		b.withCreatorClass(getClass());
		return b.build();
	}
}
