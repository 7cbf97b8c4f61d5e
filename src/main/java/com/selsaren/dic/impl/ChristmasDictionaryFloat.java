/*
 * Float-keyed Christmas dictionary that reserves one float, nullValue (Float.MIN_VALUE by
 * default), which fills every new key chunk and can never be mapped. Mapping and lookup hash the
 * key, pass the hash through regularizeHash and hand both to the inner dictionary's float methods;
 * reads ask the inner dictionary with nullValue. writeExternal puts nullValue before the
 * superclass state and readExternal restores it first, so the value is known before the keys are
 * remapped.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ChristmasDictionaryFloat extends AChristmasDictionary<Float> implements IWritableDictionary.IFloatDictionary
{
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one.
	 */
	public final static float DEFAULT_NULL_VALUE = Float.MIN_VALUE;

	protected float nullValue;
	
	public ChristmasDictionaryFloat() {
		this (16);
	}

	public ChristmasDictionaryFloat(int initialCapacity) 
	{
		this (initialCapacity, DEFAULT_NULL_VALUE);
	}

	public ChristmasDictionaryFloat(int initialCapacity, float nullValue) 
	{
		super (initialCapacity, nullValue);
		this.nullValue = nullValue;
	}
	
	public Float getNullValue() {	    
        return this.nullValue;
	}

	@Override
	protected void initializeKeyChunk(IChunk<Float> keyChunk, Float nullValue) {
		IChunkFloat chunk = (IChunkFloat) keyChunk;
		// Fresh slots start at nullValue; since mapping nullValue is rejected, no mapped key can
		// equal it.
		chunk.fill(nullValue);
	}
	
	@Override
	public long  map(final Float key,
					 final IConcurrentDictionary.IDictionaryAction<Float> mappingAction,
					 final IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction) {
		
		// Unboxing a null key throws NullPointerException here, whereas getPosition returns -1.
		final float k = key;
		
		// Uses ==, so a NaN nullValue would never match, and -0.0f matches a nullValue of 0.0f.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + String.valueOf (key));
		}

		final int h = regularizeHash(hash(key));
		// The inner dictionary returns a long; mapFloat makes the same call without actions and
		// casts the result to int.
		return dictionary.mapFloat(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int mapFloat(final float k) {
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + String.valueOf (k));
		}

		final int h = regularizeHash(hash(k));
		return (int)dictionary.mapFloat(k, h, null, null);
	}

	@Override
	public Float read(int position) {
		return this.dictionary.readFloat(position, nullValue);
	}

	@Override
	public float readFloat(int position) {
		return this.dictionary.readFloat(position, nullValue);
	}

	@Override
	public int getPosition(final Float key) {
		// A null key gives -1 without hashing.
		if (key == null) {
			return -1;
		}
		
		final float k = key;
		final int h = regularizeHash(hash(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	@Override
	public int getFloatPosition(final float k) {
		// nullValue can never be mapped, so the lookup is skipped.
		if (k == this.nullValue) {
			return -1;
		}
		
		final int h = regularizeHash(hash(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	@Override
	public IKeysUpdate getKeyUpdate(final int from, final int to) {
		return AKeysUpdate.FloatKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	protected InnerChristmasDictionary<Float> createInnerDictionary(int order, Float nullValue) {
		return new InnerChristmasDictionary<Float>(this, order, Types.TYPE_FLOAT, nullValue);
	}
	
	@Override
    public void writeExternal(ObjectOutput out) throws IOException {
	    // nullValue goes first so that readExternal can restore it before the superclass reads and
	    // remaps the keys.
	    out.writeFloat (this.nullValue);
	    super.writeExternal(out);
    }

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    this.nullValue = in.readFloat();
	    super.readExternal(in, this.nullValue);
	}

	@Override
	protected void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<Float> innerDic, int numKeys) throws IOException, ClassNotFoundException {
		// The inner dictionary reads the keys back as floats.
		innerDic.readAndMapSerializedFloatKeys(in, numKeys);
	}
}
