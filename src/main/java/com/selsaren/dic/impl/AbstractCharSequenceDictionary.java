/*
 * Stores every key's characters back to back in one char array. boundaries[i] holds the end offset
 * of key i, so key i spans from boundaries[i-1] (or 0 for i = 0) up to boundaries[i]. hashes keeps
 * each key's hash so that readHashCode needs no recomputation. storeKey appends directly after the
 * previous key, which makes positions depend on insertion order. Serialization writes each key as
 * a String and rebuilds the dictionary by mapping the strings again in the same order.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.ICharSequenceDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * This abstract {@link com.selsaren.dic.IDictionary} implementation is used to store {@link CharSequence}s in a compact way.
 * 
 * @param <C> the type of the stored sequences
 */
public abstract class AbstractCharSequenceDictionary<C extends CharSequence> extends AbstractDictionary<C> implements ICharSequenceDictionary<C> {

	private static final long serialVersionUID = -12371695154788509L;
	/**
	 * Field offset of hashes, used by expandKeys to publish a replaced array with an ordered
	 * store.
	 */
	static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(AbstractCharSequenceDictionary.class, "hashes");

	/**
	 * Characters of all keys, stored one after another
	 */
	protected volatile char[] characters;
	/**
	 * End offset of each key in {@link #characters}
	 */
	protected volatile int[] boundaries;

	/**
	 * Hash code of each key
	 */
	protected int[] hashes;

	public AbstractCharSequenceDictionary() {
		this(16L);
	}

	public AbstractCharSequenceDictionary(final long initialCapacity) {
		super(initialCapacity, false);

	}

	@Override
	protected void initKeys(final int capacity) {
		// Starts with room for 8 characters per key slot; expandCharacters grows the array when
		// longer keys arrive.
		characters = new char[8 * capacity];
		boundaries = new int[capacity];
		hashes = new int[capacity];
	}

	@Override
	public int readHashCode(final int position) {
		return hashes[position];
	}

	@Override
	protected boolean equals(final CharSequence key, final int keyIndex) {
		final int[] boundaries = this.boundaries;
		final char[] characters = this.characters;
		// Key 0 starts at offset 0; every other key starts where the previous one ended.
		int from = keyIndex == 0 ? 0 : boundaries[keyIndex - 1];
		final int to = boundaries[keyIndex];
		int n = to - from;
		int j = 0;
		// Lengths are compared first so that the character loop stays inside both sequences.
		if (n == key.length()) {
			while (n-- != 0)
				if (characters[from++] != key.charAt(j++))
					return false;
			return true;
		} else
			return false;

	}

	/**
	 * Doubles the capacity until it reaches targetCapacity, but stops doubling once it is at least
	 * 2^30. For example, length 128 and target 300 go 128 → 256 → 512.
	 */
	protected void expandCharacters(final int targetCapacity) {
		int capacity = characters.length;
		while (capacity < targetCapacity && capacity < 1073741824)
			capacity = capacity * 2;
		final char[] newArray = Arrays.copyOf(characters, capacity);
		characters = newArray;
	}

	@Override
	public int keyCapacity() {
		return boundaries.length;
	}

	@Override
	protected int storeKey(final CharSequence key, final int hash, final int address, final long maxAddress) {
		final int keyLength = key.length();
		// The start comes from boundaries[address - 1], so address must be the slot just after the
		// last stored key. For example, with "abc" at 0 (boundaries[0] = 3), storing "de" at 1
		// gives from 3, to 5 and boundaries[1] = 5.
		final int from = address == 0 ? 0 : boundaries[address - 1];
		final int to = from + keyLength;
		if (to > characters.length)
			expandCharacters(to);

		for (int i = 0; i < keyLength; i++)
			characters[from + i] = key.charAt(i);
		boundaries[address] = from + keyLength;
		hashes[address] = hash;
		return address;
	}

	@Override
	protected void expandKeys(final int capacity) {
		// Grows by a single doubling of 2^order per call, capped at Integer.MAX_VALUE, and only
		// when the current capacity is below the requested one.
		int currentOrder = order;
		int currentCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);
		if (currentCapacity < capacity) {
			currentOrder++;
			int newKeyCapacity = (int) Math.min(1L << currentOrder, Integer.MAX_VALUE);
			final int[] newBoundaries = Arrays.copyOf(boundaries, newKeyCapacity);
			final int[] hashes = Arrays.copyOf(this.hashes, newKeyCapacity);
			// hashes is not volatile, so the new array is published with an ordered store before
			// the volatile write of boundaries.
			UNSAFE.putOrderedObject(this, HASHES_OFFSET, hashes);
			boundaries = newBoundaries;
			order = currentOrder;
		}
	}

	@Override
	public int sequenceLength(final int position) {
		// The length is the difference between consecutive end offsets; for key 0 it is simply its
		// end offset.
		if (position == 0)
			return boundaries[0];
		else
			return boundaries[position] - boundaries[position - 1];
	}

	@Override
	public char[] readChars(final int position) {
		final int from = position == 0 ? 0 : boundaries[position - 1];
		final int to = boundaries[position];
		return Arrays.copyOfRange(characters, from, to);
	}

	@Override
	public String readString(final int position) {
		final int from = position == 0 ? 0 : boundaries[position - 1];
		final int to = boundaries[position];
		return new String(characters, from, to - from);
	}

	@Override
	public int transfer(final int position, final char[] receiver) {
		final int from = position == 0 ? 0 : boundaries[position - 1];
		final int to = boundaries[position];
		// Copies at most receiver.length characters and returns how many were copied, so a short
		// receiver receives a truncated key.
		final int length = Math.min(to - from, receiver.length);
		System.arraycopy(characters, from, receiver, 0, length);
		return length;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic().append(new MemoryStatisticBuilder()
				.withMemoryFootPrint(
						0L,
						AMemoryStatistic.arrayHeapFootPrint(int.class, hashes.length) + AMemoryStatistic.arrayHeapFootPrint(int.class, boundaries.length)
								+ AMemoryStatistic.arrayHeapFootPrint(char.class, characters.length))
						.withCreatorClass(getClass()).build());
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Calling map for each string in the written order rebuilds characters, boundaries and
		// hashes at the same positions.
		final int numKeys = in.readInt();
		for (int i = 0; i < numKeys; i++)
			map((C) in.readObject());
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		super.writeExternal(out);
		final int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; i++)
			out.writeObject(readString(i));

	}

	/**
	 * A view of characters[from, to) that reads the current characters field on every call instead
	 * of copying the characters. hashCode uses the 31 * h + c formula, the same one String uses.
	 */
	protected class InternalCharSequence implements CharSequence {

		final int from;
		final int to;

		InternalCharSequence(final int from, final int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public final int length() {
			return this.to - this.from;
		}

		@Override
		public final char charAt(final int index) {
			return characters[this.from + index];
		}

		@Override
		public final CharSequence subSequence(final int start, final int end) {
			return new InternalCharSequence(this.from + start, this.from + end);
		}

		@Override
		public final int hashCode() {
			int h = 0;
			final int len = this.to - this.from;

			int off = this.from;
			final char val[] = characters;

			for (int i = 0; i < len; i++) {
				h = 31 * h + val[off++];
			}
			return h;
		}

		@Override
		public final boolean equals(final Object o) {
			if (o == null)
				return false;
			if (o == this)
				return true;
			// Only another InternalCharSequence can be equal, so a String with the same characters
			// is not equal to this view.
			if (o.getClass() != (InternalCharSequence.class))
				return false;
			final AbstractCharSequenceDictionary<C>.InternalCharSequence other = (AbstractCharSequenceDictionary<C>.InternalCharSequence) o;
			final int length = length();
			if (length != other.length()) {
				return false;
			}

			for (int i = 0; i < length; i++)
				if (charAt(i) != other.charAt(i))
					return false;

			return true;
		}

		@Override
		public String toString() {
			return new String(characters, this.from, this.to - this.from);
		}
	}

}
