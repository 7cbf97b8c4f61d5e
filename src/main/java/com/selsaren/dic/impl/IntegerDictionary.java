package com.selsaren.dic.impl;

import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * 
 * Implementation-optimized {@link IntegerDictionary} for int primitive type.
 * <p>
 * 
 * This is an implementation detail specifically optimized for int primitives,
 * that neither can be directly updated nor you should reference instances of this class.
 * 
 */
public class IntegerDictionary extends AbstractDictionary<Integer> implements IWritableDictionary.IIntegerDictionary {

	/** Serial Version UID */
	private static final long serialVersionUID = -627716951562403789L;
	
	/** Base address of the key field, used by @see Unsafe methods. */
	static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(IntegerDictionary.class, "keys");
	
	/** Integer values */
	protected  int[] keys;

	/**
	 * Constructor
	 */
	public IntegerDictionary() {
		// Default capacity of 16 keys, passed as a long to match the other constructor.
		this(16L);
	}

	/**
	 * Constructor
	 * 
	 * @param initialCapacity
	 */
	public IntegerDictionary(long initialCapacity) {
		super(initialCapacity, false);
	}

	@Override
	protected void initKeys(int capacity) {
		// Called from the parent constructor. After that, only expandKeys replaces this array.
		this.keys = new int[capacity];
	}

	@Override
	public Integer read(int position) {
		return readInt(position);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#read(int)
	 */
	@Override
	public int readInt(int position) {
		// Positions are dense insertion indexes returned by mapInt. A position at or beyond size()
		// but within the array reads 0 from the unused tail.
		return 			keys[position];
	}

	@Override
	protected int hashCode(Integer key) {
		return intHashCode(key);
	}

	/**
	 * Returns the hash code used in the dictionary for the given key.
	 * 
	 * @param key
	 * @return The hashcode
	 */
	public static int intHashCode(int key) {
		// MurmurHash3 style mixing
		int h = key;
		// The slot keeps only the low bits of the hash (hash & mask), so these shifts fold the
		// high bits down before multiplying. Key 0 hashes to 0 and starts probing at slot 0.
		h ^= h >>> 16;	h *= 0x85ebca6b;
		h ^= h >>> 13;	h *= 0xc2b2ae35;
		return h;
	}

	@Override
	public int getPosition(Integer key) {
		return (key != null) ? getIntPosition(key) : -1;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#getPosition(java.lang.Object)
	 */
	@Override
	public int getIntPosition(int key) {
		// Retrieve dictionary field variables
		final int size = size();
		HashTable hashTable = this.hashTable;
		
		// Find position
		int hash = intHashCode(key);
		// Probing below wraps with the same mask, so every slot index stays inside the table.
		int slot = hash & hashTable.mask();
		
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// This slot is empty.
			if (recordedAddress == -1) {
				// -1 marks an empty slot. A probe chain never skips one, so reaching it proves the
				// key is absent.
				return -1;
			}
			
			// Stale or corrupted collection, just to be extra safe.
			if (recordedAddress >= size) {
				return -1;
			}

			if (key == keys[recordedAddress]) {
				// Existing hash found.
				return recordedAddress;
			}

			// Unknown entry (address, hash) or hash collision
			// Linear probing with increment
			slot = (slot +1) & hashTable.mask();
		}
	}

	@Override
	public int map(Integer key) {
		return mapInt(key);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#map(java.lang.Object)
	 */
	@Override
	public int mapInt(int key)  {
		// Check dictionary size
		int currentSize = size(); // (volatile read)
		
		// Check hash table size and expand if necessary
		HashTable hashTable =  this.hashTable;
		
		// The current size is the address given to the next key, so a full dictionary must be
		// refused before size + 1 overflows.
		if (currentSize == Integer.MAX_VALUE) {
			throw new QuartetRuntimeException("Cannot map the key, the maximum key capacity ("+ Integer.MAX_VALUE +") has already been reached.");
		}
		
		// Re-hash threshold at 50%
		if (currentSize >= (hashTable.length() >> 1)) {
			// The table is grown before probing so that at most half its slots are filled. This
			// keeps an empty slot reachable and probes short. With a 32-slot table, growth happens
			// when the 17th key arrives (size 16).
			hashTable = expandHashTable(hashTable);
			this.hashTable = hashTable;
		}

		// Find address
		int hash = intHashCode(key);
		int slot = hash & hashTable.mask();
		
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// Unknown key, create a new entry
			if (recordedAddress == -1) {
				// Expand key arrays if size >= capacity
				if (currentSize >= keyCapacity()) {
					// Key storage must cover currentSize before the key is written. The address is
					// published in the table, and the size raised, only after the key is stored,
					// so a reader bounded by size() finds a stored key.
					expandKeys(currentSize + 1);
				}

				// Write key and hash
				keys[currentSize] = key;
				// Write key address
				hashTable.write(slot, currentSize);
				// Increment the size of the dictionary
				setSize(currentSize +1);

				// The new address equals the old size, so addresses run 0..size-1 in insertion
				// order.
				return currentSize;
			}

			if (key == keys[recordedAddress]) {

				// Existing hash found.
				return recordedAddress;
			}

			// Unknown entry (address, hash) or hash collision
			// Linear probing with increment
			slot = (slot +1) & hashTable.mask();
		}


	}

	@Override
	protected void expandKeys(int capacity) {
		if(capacity < 0) {
			// A negative capacity means currentSize + 1 overflowed.
			throw new IllegalStateException("Integer dictionary capacity overflow, cannot store more than 2,147,483,648 unique entries.");
		}
		
		int currentCapacity = keyCapacity();
		
		// Grows by exactly one order: 16 keys at order 4 become 32. At order 31, 1L << 31 is
		// clamped to Integer.MAX_VALUE.
		if (capacity > currentCapacity) {
			// Retrieve locally collection attributes
			int currentOrder = this.order;
			
			// Resizing
			currentOrder++;
			
			// Expand the collection by a constant factor.
			// Computing max array capacity to avoid overflowing
			int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1l << currentOrder);
			
			// Expand the key array while the size of the collection increases.
			int[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
						
			// Write volatile fields
			this.order = currentOrder;
			// The ordered store publishes the new array only after it is fully copied. The order
			// field is written first.
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
	}

	@Override
	public int keyCapacity() {
		return keys.length;
	}

	@Override
	protected boolean equals(Integer key, int address) {
		final int storedKey = keys[address];
		// Unboxes the key, so a null key throws NullPointerException here.
		return key == storedKey;
	}

	@Override
	protected int storeKey(Integer key, int hash, int address, long maxAddress) {
		return storeIntKey(key, address, maxAddress);
	}
	
	/**
	 * @param key
	 * @param address
	 * @param maxAddress
	 * @return the resulting address
	 */
	protected int storeIntKey(int key, int address, long maxAddress) {
		// The hash and maxAddress arguments are ignored. The key is stored at its own address.
		keys[address] = key;

		return address;
	}

	@Override
	public int readHashCode(int position) {
		return intHashCode(keys[position]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Read the parent state
		super.readExternal(in);

		// Read the key count and the keys
		int currentSize = in.readInt();
		// Keys are mapped again one by one rather than copied, which rebuilds the hash table. Only
		// the first currentSize entries are used, because the array is written with its whole
		// capacity. Duplicate keys would collapse to one address.
		int[] keys = (int[]) in.readObject();

		for (int k = 0; k < currentSize; k++) {
			int key = keys[k];

			// added the key to the dictionary
			map(key);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write the parent state
		super.writeExternal(out);

		int currentSize = size(); // (Volatile read)
		int[] currentKeys = this.keys;

		out.writeInt(currentSize);
		// Writes the whole backing array, unused tail included. The count written first bounds
		// what readExternal maps.
		out.writeObject(currentKeys);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.IntKeysUpdate.createFromDictionary( this, from, to);
	}

	@Override
	public void destroy() {
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		
		// Retrieve super-class statistics and append local statistics
		return super.getMemoryStatistic().append(new MemoryStatisticBuilder()
				.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(int.class, keys.length))
				.withName("keys")
				.withCreatorClass(this.getClass())
				.build());

	}
}
