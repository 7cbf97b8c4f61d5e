package com.selsaren.dic.impl;

import com.selsaren.dic.IKeysUpdate;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Efficient {@link IWritableDictionary} implementations using an open-addressing hash table as main storage. <br>
 * The term 'open-addressing' here refers to the fact that each inserted element has a single hash
 * entry in the table. This strategy is more efficient than the classical separate chaining
 * collision resolution strategy for high sparsity factor and reasonable sized data arrays.
 *
 *
 * @param <K> Type of the keys managed by the dictionary. Must implement equals and hashCode.
 */
public class Dictionary<K> extends AbstractDictionary<K> {
	private static final long serialVersionUID = -627716951562403789L;

	/**
	 * Field offsets that expandKeys uses to publish the new arrays through ordered Unsafe writes.
	 */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "keys");
	static final long HASHES_OFFSET = UnsafeUtil.getFieldOffset(Dictionary.class, "hashes");

	/**
	 * Array in which keys are stored
	 */
	protected K[] keys;

	/**
	 * Parallel hashes array
	 */
	protected int[] hashes;

	/**
	 * Constructor
	 */
	public Dictionary() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity Initial max storage capacity of the dictionary
	 */
	public Dictionary(long initialCapacity) {
		super(initialCapacity, false);
	}

	@Override
	public synchronized void clear() {
		super.clear();
		// Drops the key references so the cleared dictionary no longer keeps them reachable.
		Arrays.fill(keys, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initKeys(int capacity) {
		this.keys = (K[]) new Object[capacity];
		this.hashes = new int[capacity];
	}

	@Override
	public K read(int position) {
		return keys[position];
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void expandKeys(int targetCapacity) {
		K[] keys = this.keys;
		int currentOrder = this.order;

		int capacity = keys.length;
		if (capacity < targetCapacity) {

			while (capacity < targetCapacity) {
				// Doubles until the target is reached, capped at Integer.MAX_VALUE, and order
				// grows by one per doubling. Capacity 16 with target 40 gives 64 and order + 2.
				capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
				currentOrder++;
			}

			K[] newKeys = Arrays.copyOf(this.keys, capacity);
			// Update keys array right away for immediate store
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);

			int[] hashes = Arrays.copyOf(this.hashes, capacity);
			// Update arrays right away for immediate store
			UNSAFE.putOrderedObject(this, HASHES_OFFSET, hashes);

			// Update the order once the arrays are published
			this.order = currentOrder;
		}
	}

	@Override
	public int keyCapacity() {
		return keys.length;
	}

	@Override
	protected boolean equals(K key, int address) {
		K storedKey = keys[address];
		// The identity check skips equals when the same instance is looked up again.
		return key == storedKey || storedKey.equals(key);
	}

	@Override
	protected int storeKey(K key, int hash, int address, long maxAddress) {
		this.keys[address] = key;
		this.hashes[address] = hash;
		return address;
	}

	@Override
	public int readHashCode(int position) {
		return this.hashes[position];
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// Reads and map keys from the stream to this new instance of dictionary
		K[] keys = (K[]) in.readObject();
		// Keys go through map rather than being copied, so hashes and the hash table are rebuilt
		// in this instance.
		for (int k = 0; k < keys.length; k++) {
			K key = keys[k];
			// writeExternal sends the whole keys array, unused null slots included, so the first
			// null ends the stored keys.
			if (key == null) {
				// The end of active entries has been reached.
				break;
			}
			this.map(key);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The full backing array is written, sized by capacity rather than size. readExternal
		// relies on its null tail.
		super.writeExternal(out);

		// Write the array of keys.
		out.writeObject(keys);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.ObjectKeysUpdate.createFromDictionary(this, from, to);
	}

	//
	// Implementation of IMemoryStatisticProvider
	//
	@Override
	public void destroy() {
		// Do nothing
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic()

				.append(new MemoryStatisticBuilder()
						// The keys array
						.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(int.class, keys.length))
						.withName("keys")
						.withCreatorClass(getClass())
						.build());
	}

}
