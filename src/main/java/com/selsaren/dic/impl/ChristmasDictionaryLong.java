/*
 * Maps long keys to dense integer positions. It mirrors the int variant, but each key is folded to
 * 32 bits with hashLong before regularizeHash. Map and lookup share that two-step hash, so a key
 * stored by one path is found by the other. A reserved sentinel marks empty key slots, so mapping
 * it is refused and looking it up returns -1. For serialization, the sentinel is written before
 * the parent's state and read back before the parent restores its keys.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.dic.IConcurrentDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Efficient {@link IWritableDictionary} implementation for {@link Long} keys.
 * <p>
 * See {@link ChristmasDictionary}.
 *
 *
 */
public class ChristmasDictionaryLong extends AChristmasDictionary<Long> implements IWritableDictionary.ILongDictionary {

	/** Value used as null value when it comes to encode longs. */
	public static final long DEFAULT_NULL_VALUE = Long.MIN_VALUE;

	/**
	 * Sentinel for empty slots; the no-argument and capacity-only constructors set it to
	 * Long.MIN_VALUE.
	 */
	protected long nullValue;

	/**
	 * Constructor
	 */
	public ChristmasDictionaryLong() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial max storage capacity of the dictionary
	 */
	public ChristmasDictionaryLong(int initialCapacity) {
		this(initialCapacity, Long.MIN_VALUE);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial max storage capacity of the dictionary
	 * @param nullValue Value to use as a null value
	 */
	public ChristmasDictionaryLong(int initialCapacity, long nullValue) {
		super(initialCapacity, nullValue);
		// Copied locally for the checks and reads in this class; the parent received it through
		// the constructor argument.
		this.nullValue = nullValue;
	}

	@Override
	public Long getNullValue() {
		return nullValue;
	}

	@Override
	protected void initializeKeyChunk(IChunk<Long> keyChunk, Long nullValue) {
		IChunkLong chunk = (IChunkLong) keyChunk;
		// Fills the new key chunk with the sentinel so unwritten slots never read as real keys.
		chunk.fill(nullValue);
	}

	@Override
	public long map(Long key, IConcurrentDictionary.IDictionaryAction<Long> mappingAction, final IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction) {
		long k = key.longValue();
		// Refused because a stored sentinel would look like an empty slot.
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// A 64-bit key must be reduced to an int hash first; regularizeHash then applies the same
		// step as every other path here.
		int h = regularizeHash(hashLong(k));
		return dictionary.mapLong(k, h, mappingAction, existingKeyAction);
	}

	@Override
	public int map(Long object) {
		long k = object.longValue();
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		int h = regularizeHash(hashLong(k));
		// The position comes back as a long from the inner dictionary and is narrowed to int; no
		// actions are passed.
		return (int) dictionary.mapLong(k, h, null, null);
	}

	@Override
	public int mapLong(long k) {
		if (k == nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		int h = regularizeHash(hashLong(k));
		return (int) dictionary.mapLong(k, h, null, null);
	}

	@Override
	public Long read(int position) {
		// Boxes the long read with the class's sentinel.
		return dictionary.readLong(position, nullValue);
	}

	@Override
	public long readLong(int position) {
		return dictionary.readLong(position, nullValue);
	}

	@Override
	public int getPosition(Long key) {
		// Null keys are never stored; returning early also avoids the unboxing
		// NullPointerException.
		if (key == null) {
			return -1;
		}
		long k = key.longValue();
		int h = regularizeHash(hashLong(k));
		return dictionary.getLongPosition(k, h);
	}

	@Override
	public int getLongPosition(long k) {
		// No probe needed: the sentinel is refused by every map overload.
		if (k == nullValue) {
			return -1;
		}
		int h = regularizeHash(hashLong(k));
		return dictionary.getLongPosition(k, h);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		// Builds a key update over positions from to to for logging.
		return AKeysUpdate.LongKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	protected InnerChristmasDictionary<Long> createInnerDictionary(int order, Long nullValue) {
		// Backs the inner dictionary with long key storage.
		return new InnerChristmasDictionary<Long>(this, order, Types.TYPE_LONG, nullValue);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Order matters: the sentinel precedes the parent's data, matching readExternal.
		out.writeLong(nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		nullValue = in.readLong();
		// The parent needs the sentinel before it rebuilds chunks and re-maps keys.
		super.readExternal(in, nullValue);
	}

	@Override
	protected void readAndMapSerializedKeys(ObjectInput in, InnerChristmasDictionary<Long> innerDic, int numKeys) throws IOException, ClassNotFoundException {
		// Bulk path that reads numKeys longs and maps them into innerDic.
		innerDic.readAndMapSerializedLongKeys(in, numKeys);
	}

}
