/*
 * Maps int keys to dense integer positions. Storage and probing are left to an inner dictionary;
 * this class guards a reserved sentinel key and computes each key's hash. Every map and lookup
 * entry point first rejects or short-circuits the sentinel. It then passes the key and
 * regularizeHash(k) to the inner dictionary's int-specialised methods, so all paths must hash the
 * same way. The sentinel also fills fresh key chunks. It is written ahead of the parent's state
 * when serialized, so it must be restored before the parent reads keys back.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Efficient {@link IWritableDictionary} implementation for {@link Integer} keys.
 * <p>
 * See {@link ChristmasDictionary}.
 *
 */
public class ChristmasDictionaryInteger extends AChristmasDictionary<Integer> implements IWritableDictionary.IIntegerDictionary {

	/** Value used as null value when it comes to encode integers. */
	public static final int DEFAULT_NULL_VALUE = Integer.MIN_VALUE;

	/**
	 * Sentinel key that is never mapped: map rejects it and getIntPosition answers -1 for it. The
	 * no-argument and capacity-only constructors set it to Integer.MIN_VALUE.
	 */
	protected int nullValue;

	/**
	 * Constructor
	 */
	public ChristmasDictionaryInteger() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial max storage capacity of the dictionary.
	 */
	public ChristmasDictionaryInteger(int initialCapacity) {
		// Chains with the same value as DEFAULT_NULL_VALUE.
		this(initialCapacity, Integer.MIN_VALUE);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial max storage capacity of the dictionary
	 * @param nullValue Value used for null entries.
	 */
	public ChristmasDictionaryInteger(int initialCapacity, int nullValue) {
		super(initialCapacity, nullValue);
		// The parent gets the sentinel as an argument; this copy serves the map, read and lookup
		// paths in this class.
		this.nullValue = nullValue;
	}

	@Override
	public Integer getNullValue() {
		return nullValue;
	}

	@Override
	protected void initializeKeyChunk(IChunk<Integer> keyChunk, Integer nullValue) {
		IChunkInteger chunk = (IChunkInteger) keyChunk;
		// Pre-fills the chunk with the sentinel, so a slot not yet written holds it rather than a
		// default such as 0.
		chunk.fill(nullValue);
	}

	@Override
	protected int getHash(long slotVal) {
		// Unpacks the raw hash kept in a slot word and regularizes it as map and getPosition do,
		// so keys placed during a rehash land where lookups probe.
		int key = InnerChristmasDictionary.getHash(slotVal);
		return regularizeHash(key);
	}

	@Override
	public long map(Integer key, final IConcurrentDictionary.IDictionaryAction<Integer> mappingAction, final IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction) {
		int k = key.intValue();
		// A mapped sentinel could not be told apart from a filled empty slot, so it is rejected
		// before hashing.
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}

		// An int key serves as its own raw hash; only regularization is applied.
		int h = regularizeHash(k);
		// Returns the inner long result unchanged; the one-argument overloads below pass null for
		// both actions and narrow it to int.
		return dictionary.mapInt(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(Integer object) {
		int k = object.intValue();
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		int h = regularizeHash(k);
		return (int) dictionary.mapInt(k, h, null, null);
	}

	@Override
	public int mapInt(int k) {
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		int h = regularizeHash(k);
		return (int) dictionary.mapInt(k, h, null, null);
	}

	@Override
	public Integer read(int position) {
		// Reads with the same sentinel the class uses for empty slots; the int result is
		// autoboxed.
		return dictionary.readInt(position, nullValue);
	}

	@Override
	public int readInt(int position) {
		return dictionary.readInt(position, nullValue);
	}

	@Override
	public int getPosition(Integer key) {
		// A Java null is never stored, so it answers -1 without unboxing, which would throw
		// NullPointerException.
		if (key == null) {
			return -1;
		}
		int k = key.intValue();
		int h = regularizeHash(k);
		return dictionary.getIntPosition(k, h);
	}

	@Override
	public int getIntPosition(int k) {
		// The sentinel can never be mapped, so the probe is skipped.
		if (k == nullValue) {
			return -1;
		}
		int h = regularizeHash(k);
		return dictionary.getIntPosition(k, h);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		// Covers the keys at positions from to to; DictionaryBank calls this with its last logged
		// size and the current size.
		return AKeysUpdate.IntKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	protected InnerChristmasDictionary<Integer> createInnerDictionary(int order, Integer nullValue) {
		return new InnerChristmasDictionary<Integer>(this, order, Types.TYPE_INT, nullValue);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The sentinel goes first; readExternal reads it back in the same order before handing
		// over to the parent.
		out.writeInt(nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		nullValue = in.readInt();
		// The restored sentinel is passed on so the parent rebuilds its key chunks with it before
		// re-mapping keys.
		super.readExternal(in, nullValue);
	}

	@Override
	protected void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<Integer> innerDic, int numKeys) throws IOException, ClassNotFoundException {
		// Keys are read and mapped through the inner dictionary's int-specialised path.
		innerDic.readAndMapSerializedIntKeys(in, numKeys);
	}

}
