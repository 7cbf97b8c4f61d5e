/*
 * Object-keyed Christmas dictionary: it gives the superclass a null null-value, leaves new key
 * chunks as allocated, and builds inner dictionaries of object type. Deserialization hands the
 * stream to the inner dictionary, which reads the keys back as objects. The nested String subclass
 * switches its inner dictionaries to the string type and re-declares the two map methods with
 * String parameters, delegating both to the superclass.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;

public class ChristmasDictionary <K> extends AChristmasDictionary<K>
{
	public ChristmasDictionary() {
		this (16);
	}

	public ChristmasDictionary(boolean isTransient) {
		this (16, isTransient);
	}

	public ChristmasDictionary(int initialCapacity) 
	{
		super (initialCapacity, null);
	}
	
	public ChristmasDictionary(int initialCapacity, boolean isTransient) 
	{
		// isTransient picks the chunk allocator; the other constructors leave the choice to the
		// superclass.
		super (initialCapacity, null, Chunks.allocator (isTransient));
	}

	/**
	 * Object chunks are not filled, unlike the double and float variants, which fill new chunks
	 * with their null value.
	 */
	@Override
	protected void initializeKeyChunk(IChunk<K> keyChunk, K nullValue) {
		// Nothing to do
	}

	@Override
	public IKeysUpdate getKeyUpdate(final int from, final int to) {
		return AKeysUpdate.ObjectKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	protected InnerChristmasDictionary<K> createInnerDictionary(int order, K nullValue) {
		return new InnerChristmasDictionary<K>(this, order, Types.TYPE_OBJECT, nullValue);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    // Passes null as the null value, matching what the constructors give the superclass.
	    this.readExternal(in, null);
	}

	@Override
	protected void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<K> innerDic, int numKeys) throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedObjectKeys(in, numKeys);
	}
	
	/**
	 * Inner dictionaries created for this subclass use Types.TYPE_STRING rather than TYPE_OBJECT.
	 */
	public static class ChristmasDictionaryString extends ChristmasDictionary<String> {		
		
		@Override
		protected InnerChristmasDictionary<String> createInnerDictionary(int order, String nullValue) {
			return new InnerChristmasDictionary<String>(this, order, Types.TYPE_STRING, nullValue);
		}

		@Override
		public int map(final String key) {
			return super.map(key);
		}
		
		@Override
		public long map(final String key, final IConcurrentDictionary.IDictionaryAction<String> mappingAction,
				final IConcurrentDictionary.IDictionaryAction<String> existingKeyAction) {
			return super.map(key, mappingAction, existingKeyAction);
		}
	}
}
