/*
 * Double-keyed Christmas dictionary that reserves one double, nullValue (Double.MIN_VALUE by
 * default), which fills every new key chunk and can never be mapped. Mapping and lookup hash the
 * key, pass the hash through regularizeHash and hand both to the inner dictionary's double
 * methods; reads ask the inner dictionary with nullValue. writeExternal puts nullValue before the
 * superclass state and readExternal restores it first, so the value is known before the keys are
 * remapped.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChristmasDictionaryDouble extends AChristmasDictionary<Double> implements IWritableDictionary.IDoubleDictionary
{
	/**
	 * Double.MIN_VALUE is the smallest positive double, not the most negative one.
	 */
	public final static double DEFAULT_NULL_VALUE = Double.MIN_VALUE;

	protected double nullValue;
	
	public ChristmasDictionaryDouble() {
		this (16);
	}

	public ChristmasDictionaryDouble(int initialCapacity) 
	{
		this (initialCapacity, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryDouble(int initialCapacity, double nullValue) 
	{
		super (initialCapacity, nullValue);
		this.nullValue = nullValue;
	}
	
	public Double getNullValue() {	    
        return this.nullValue;
	}

	@Override
	protected void initializeKeyChunk(IChunk<Double> keyChunk, Double nullValue) {
		IChunkDouble chunk = (IChunkDouble) keyChunk;
		// Fresh slots start at nullValue; since mapping nullValue is rejected, no mapped key can
		// equal it.
		chunk.fill(nullValue);
	}
	
	@Override
	public long map(final Double key,
					final IConcurrentDictionary.IDictionaryAction<Double> mappingAction,
					final IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction) {
		
		// Unboxing a null key throws NullPointerException here, whereas getPosition returns -1.
		final double k = key;
		
		// Uses ==, so a NaN nullValue would never match, and -0.0 matches a nullValue of 0.0.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + String.valueOf (key));
		}

		final int h = regularizeHash(hash(key));
		// The inner dictionary returns a long; mapDouble makes the same call without actions and
		// casts the result to int.
		return dictionary.mapDouble(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int mapDouble(final double k) {
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + String.valueOf (k));
		}

		final int h = regularizeHash(hash(k));
		return (int)dictionary.mapDouble(k, h, null, null);
	}

	@Override
	public Double read(int position) {
		return this.dictionary.readDouble(position, nullValue);
	}

	@Override
	public double readDouble(int position) {
		return this.dictionary.readDouble(position, nullValue);
	}

	@Override
	public int getPosition(final Double key) {
		// A null key gives -1 without hashing.
		if (key == null) {
			return -1;
		}
		
		final double k = key;
		final int h = regularizeHash(hash(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	@Override
	public int getDoublePosition(final double k) {
		// nullValue can never be mapped, so the lookup is skipped.
		if (k == this.nullValue) {
			return -1;
		}
		
		final int h = regularizeHash(hash(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	@Override
	public IKeysUpdate getKeyUpdate(final int from, final int to) {
		return AKeysUpdate.DoubleKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	protected InnerChristmasDictionary<Double> createInnerDictionary(int order, Double nullValue) {
		return new InnerChristmasDictionary<Double>(this, order, Types.TYPE_DOUBLE, nullValue);
	}
	
	@Override
    public void writeExternal(ObjectOutput out) throws IOException {
	    // nullValue goes first so that readExternal can restore it before the superclass reads and
	    // remaps the keys.
	    out.writeDouble (this.nullValue);
	    super.writeExternal(out);
    }

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    this.nullValue = in.readDouble();
	    super.readExternal(in, this.nullValue);
	}

	@Override
	protected void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<Double> innerDic, int numKeys) throws IOException, ClassNotFoundException {
		// The inner dictionary reads the keys back as doubles.
		innerDic.readAndMapSerializedDoubleKeys(in, numKeys);
	}
}
