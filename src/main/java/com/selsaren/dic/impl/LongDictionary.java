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
 * Implementation-optimized {@link LongDictionary} for long primitive type.
 * 
 * <p>
 * Note: This is an implementation detail specifically optimized for long primitives,
 * that neither can be directly updated nor you should reference instances of this class.
 * 
 */
public class LongDictionary extends AbstractDictionary<Long> implements
		IWritableDictionary.ILongDictionary {

	/** Serial Version UID */
	private static final long serialVersionUID = -62771651562403789L;

	/** Base address of the key field, used by @see Unsafe methods. */
	final static long KEYS_OFFSET = UnsafeUtil.getFieldOffset(LongDictionary.class, "keys");


	/** Long values */
	protected  long[] keys;

	/**
	 * Constructor
	 */
	public LongDictionary() {
		// Unlike IntegerDictionary, the capacity is an int here.
		this(16);
	}

	/**
	 * Constructor
	 * 
	 * @param initialCapacity
	 */
	public LongDictionary(int initialCapacity) {
		super(initialCapacity, false);
	}

	@Override
	protected void initKeys(int capacity) {
		this.keys = new long[capacity];
	}

	@Override
	public Long read(int position) {
		return readLong(position);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#read(int)
	 */
	@Override
	public long readLong(int position) {
		return 			keys[position];
	}

	@Override
	protected int hashCode(Long key) {
		// Unboxes the key, so a null key throws NullPointerException.
		return longHashCode(key);
	}

	/**
	 * Subclasses may override this. map, getLongPosition and readHashCode all go through it, so
	 * they stay consistent.
	 */
	protected int longHashCode(long key) {
		// MurmurHash3 style mixing
		int h = (int) (key ^ (key >>> 32));
		h ^= h >>> 16;	h *= 0x85ebca6b;
		h ^= h >>> 13;	h *= 0xc2b2ae35;

		return h;
	}

	@Override
	public int getPosition(Long key) {
		return (key != null) ? getLongPosition(key) : -1;
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#getPosition(java.lang.Object)
	 */
	@Override
	public int getLongPosition(long key) {
		// Retrieve dictionary field variables
		final int size = size();
		HashTable hashTable = this.hashTable;
		
		// Find position
		int hash = longHashCode(key);
		// Probing wraps with the same mask, so slots stay inside the table.
		int slot = hash & hashTable.mask();
		
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// This slot is empty.
			if (recordedAddress == -1) {
				// An empty slot (-1) ends the probe chain, so the key is absent.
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
	public int map(Long key) {
		return mapLong(key);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.selsaren.dic.IDictionary#map(java.lang.Object)
	 */
	@Override
	public int mapLong(long key)  {
		// Check dictionary size
		int currentSize = size(); // (volatile read)
		
		// Check hash table size and expand if necessary
		HashTable hashTable =  this.hashTable;
		
		// The size is the next key's address, so a full dictionary is refused before size + 1
		// overflows.
		if (currentSize == Integer.MAX_VALUE) {
			throw new QuartetRuntimeException("Cannot map the key, the maximum key capacity ("+ Integer.MAX_VALUE +") has already been reached.");
		}
		
		// Re-hash threshold at 50%
		if (currentSize >= (hashTable.length() >> 1)) {
			// Growing before probing keeps the table at most half full, so an empty slot is always
			// reachable.
			hashTable = expandHashTable(hashTable);
			this.hashTable = hashTable;
		}

		// Find address
		int hash = longHashCode(key);
		int slot = hash & hashTable.mask();
		
		for (;;) {
			int recordedAddress = hashTable.read(slot);

			// Unknown key, create a new entry
			if (recordedAddress == -1) {
				// Expand key arrays if size >= capacity
				if (currentSize >= keyCapacity()) {
					// Key storage must cover currentSize before the key is written. Address
					// publication and the size increment come after it.
					expandKeys(currentSize + 1);
				}

				// Write key and hash
				keys[currentSize] = key;
				// Write key address
				hashTable.write(slot, currentSize);
				// Increment the size of the dictionary
				setSize(currentSize +1);

				// The new address is the old size, giving dense addresses in insertion order.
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
			throw new IllegalStateException("Long dictionary capacity overflow, cannot store more than 2,147,483,648 unique entries.");
		}
		
		int currentCapacity = keyCapacity();
		
		// Grows one order (16 keys to 32). At order 31 the capacity is clamped to
		// Integer.MAX_VALUE.
		if (capacity > currentCapacity) {
			// Retrieve locally collection attributes
			int currentOrder = this.order;
			
			// Resizing
			currentOrder++;
			
			// Expand the collection by a constant factor.
			// Computing max array capacity to avoid overflowing
			int newKeyCapacity = (int) Math.min(Integer.MAX_VALUE, 1l << currentOrder);
			
			// Expand the key array while the size of the collection increases.
			long[] newKeys = Arrays.copyOf(this.keys, newKeyCapacity);
						
			// Write volatile fields
			this.order = currentOrder;
			// Publishes the fully copied array with an ordered store, after the order field.
			UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys);
		}
	}

	@Override
	public int keyCapacity() {
		return keys.length;
	}

	@Override
	protected boolean equals(Long key, int address) {
		final long storedKey = keys[address];
		return key == storedKey;
	}

	@Override
	protected int storeKey(Long key, int hash, int address, long maxAddress) {
		// Delegates to the long overload despite its name. The hash and maxAddress arguments are
		// ignored.
		return storeIntKey(key, address, maxAddress);
	}
	
	/**
	 * @param key
	 * @param address
	 * @param maxAddress
	 * @return the resulting address
	 */
	protected int storeIntKey(long key, int address, long maxAddress) {
		keys[address] = key;
		
		return address;
	}

	
	@Override
	public int readHashCode(int position) {
		return longHashCode(keys[position]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Read the parent state
		super.readExternal(in);

		// Read the key count and the keys
		int currentSize = in.readInt();
		// Keys are mapped again rather than copied, so the hash table is rebuilt. Only the first
		// currentSize entries count.
		long[] keys = (long[]) in.readObject();

		for (int k = 0; k < currentSize; k++) {
			long key = keys[k];

			// added the key to the dictionary
			map(key);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Write the parent state
		super.writeExternal(out);

		int currentSize = size(); // (Volatile read)
		long[] currentKeys = this.keys;

		out.writeInt(currentSize);
		// Writes the whole array, capacity included. readExternal relies on the count written
		// above.
		out.writeObject(currentKeys);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.LongKeysUpdate.createFromDictionary( this, from, to);
	}

	@Override
	public void destroy() {
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		
		// Retrieve super-class statistics and append local statistics
		return super.getMemoryStatistic().append(new MemoryStatisticBuilder()
				.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(long.class, keys.length))
				.withName("keys")
				.withCreatorClass(this.getClass())
				.build());

	}
}
