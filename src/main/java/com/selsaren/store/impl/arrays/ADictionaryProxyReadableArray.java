/*
 * Wraps an array reader so that each position with a dictionary is decoded: the underlying slot
 * holds an int code and the dictionary turns it into the value. Positions with a null dictionary
 * entry are read straight through. The constructor does not set the underlying reader, so
 * setUnderlying must be called before any read.
 */
package com.selsaren.store.impl.arrays;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;

public class ADictionaryProxyReadableArray<Underyling extends IArrayReader, Dictionary extends IDictionary<Object>>
		implements IArrayReader {

	protected Underyling underlying;

	/**
	 * One entry per field position, null for fields stored raw; its indices must cover every
	 * position read.
	 */
	protected final Dictionary[] dictionnaries;

	public ADictionaryProxyReadableArray(Dictionary[] dictionnaries){
		this.dictionnaries = dictionnaries;
	}

	@Override
	public boolean isNull(int position) {
		return underlying.isNull(position);
	}

	@Override
	public Object read(int position) {
		Dictionary dic = dictionnaries[position];
		return dic != null ? dic.read(underlying.readInt(position)) : underlying.read(position);
	}

	@Override
	public boolean readBoolean(int position) {
		Dictionary dic = dictionnaries[position];
		// The dictionary must hold a boxed value of the requested type, or the cast throws; the
		// same holds for the other typed reads.
		return dic != null ? (boolean) dic.read(underlying.readInt(position)) : underlying.readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		Dictionary dic = dictionnaries[position];
		return dic != null ? (int) dic.read(underlying.readInt(position)) : underlying.readInt(position);
	}

	@Override
	public long readLong(int position) {
		Dictionary dic = dictionnaries[position];
		return dic != null ? (long) dic.read(underlying.readInt(position)) : underlying.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		Dictionary dic = dictionnaries[position];
		return dic != null ? (double) dic.read(underlying.readInt(position)) : underlying.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		Dictionary dic = dictionnaries[position];
		return dic != null ? (float) dic.read(underlying.readInt(position)) : underlying.readFloat(position);
	}

	public void setUnderlying(Underyling underlying) {
		this.underlying = underlying;
	}

}
