package com.selsaren.dic.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.jmx.JmxAttribute;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Abstract implementation of a dictionary.
 *
 * @param <K>
 *            the class of the values to store
 *
 */
public abstract class AbstractDictionary<K>
    extends AbstractHash
    implements IWritableDictionary<K> {

    private static final long serialVersionUID = -6277169515624038508L;

	/**
     * In bits; length = 2^order
     */
    protected int order;

    /**
     * Simple Constructor.
     * 
     * @param initialCapacity Initial capacity
     * @param isTransient Whether the underlying storage is transient
     */
    public AbstractDictionary(long initialCapacity, boolean isTransient) {
		super(initialCapacity, isTransient);
	}

	@Override
    protected void initTables(long initialCapacity) {
        // Compute order
        order = 1;
        // Smallest order with 2^order >= initialCapacity, starting at 1; e.g. 100 gives order 7
        // and a key capacity of 128.
        while (1L << order < initialCapacity) {
            order++;
        }
        long capacity = (1L << order);
        // The superclass doubles this again for the hash table, so 128 keys get 256 slots.
        super.initTables(capacity);
    }
    @Override
    protected abstract void initKeys(int capacity);

    /**
     * @return the order of this dictionary.
     */
	@Override
	@JmxAttribute
	public int getOrder() {
		// The result is discarded; only the volatile read of size is kept.
		size();
		return order;
	}


	@Override
    public int getPosition(K key) {
        // A non-nullable dictionary never stores null, so the lookup is skipped instead of calling
        // hashCode on null.
        if (key==null && !isNullable()) {
			return -1; // Optimization
		}
        // Compute the initial hash code of the value
        int h = hashCode(key);
        return getPosition(key, h);
    }

    /**
     * If the key is not found in the dictionary, a new id is issued for that key.
     */
	@Override
	public int map(K key) {
		// Compute the initial hash code of the value
		int h = hashCode(key);
		// Map the values
		return map(key, h);
	}

	////// Native methods //////
	
	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}
	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}
	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}
	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * High and low halves of the result come from Bits.pack on the hash code and the mapped
	 * position.
	 */
	public long mapAndHash(K key) {
		// Compute the initial hash code of the value
		int h = hashCode(key);
		// Map the values
		return Bits.pack(h, map(key, h));
	}

    public int getPosition(K key, int h) {
        // Find position
        final int size = size();
        // Avoid repeated indirections
        final HashTable hashTable = this.hashTable;
        // Browse hash table
        for (int index = h;; index++) {
            // The mask wraps probing back to slot 0; it relies on the table length being a power
            // of two.
            index &= hashTable.mask(); // bit mask
            // Read the dictionary
            int i = hashTable.read(index);
            // It is not found
            if (i == FREE_ADDRESS) {
                return -1;
            }
            // The value is not found
            if (i >= size) {
                return -1;
            }
            // Read the number's hash code
            int ih = readHashCode(i);
            // The value is a match
            if (ih == h) {
                // Read the key at position 'i'
                if (equals(key, i)) {
                    return i;
                }
            }
        }
    }

	/**
	 * Compares the key with the one stored at position i; called only after the stored hash codes
	 * match.
	 */
	protected abstract boolean equals(K key, int i);
    
    /**
     * Returns {@code true} when the dictionary is nullable, i.e.
     * whether or not the empty values {@code null} can be mapped in the dictionary.
     * 
     * @return True when the dictionary is nullable.
     */
    @Override
    public boolean isNullable() {
        return false;
    }

	/**
	 * Writes the key and its hash code at the given position; the hash table is not touched here.
	 */
	protected abstract int storeKey(K key, int hashCode, int position, long halfTableLength);

	/**
	 * Maps the key with the given hash code, storing it if it is not yet present.
	 * 
	 * @param key the key to map
	 * @param h the hash code of the key
	 * @return the position of the key
	 */
	protected int map(K key, int h) {
		// Find position
		final int index = size();
		// Avoid repeated indirections
		final HashTable hashTable = this.hashTable;
		// Browse hash table
		for (int slot = h;; slot++) {
			// Linear probing; this loop ends only because growth keeps at least half the slots
			// free.
			slot &= hashTable.mask(); // bit mask

			// Read the dictionary
			int i = hashTable.read(slot);
			// It is not found
			if (i == FREE_ADDRESS) {
				
				// We reached the maximum number of keys
				if(index>=keyCapacity()) {
					
					// Positions are ints, so Integer.MAX_VALUE keys is the hard limit and
					// expandKeys(index + 1) would overflow.
					if (index == Integer.MAX_VALUE) {
						throw new QuartetRuntimeException("Cannot map the key, the maximum key capacity ("+Integer.MAX_VALUE+") has already been reached.");
					}
					
					// Expand the keys
					expandKeys(index + 1);
				}

				// The size of the values is greater than half the hash table
				if (index >= (hashTable.length() >> 1)) {
					// Expand the hash table
					this.hashTable = expandHashTable(hashTable);
					// After the table grows, mapping restarts from scratch because the slot found
					// here belongs to the old table.
					return map(key);
				}

				// Store key
				storeKey(key, h, index, hashTable.length() >> 1);

				// Store position
				hashTable.write(slot, index);

				// Increment size
				setSize(index + 1);
				
				// Return new ID
				return index;

			} else {

				// Read the h of the value at position 'i'
				int ih = readHashCode(i);

				// The value is a match
				if (ih == h) {
					// Read the key at position 'i'
					if (equals(key, i)) {
						return i;
					}
				}

			}
		}
	}

	protected int hashCode(K key) {
		// Mix the bits of the key's hash code
		int h = key.hashCode();
		// Spreads high bits into low ones with xor-shifts and multiplications so that masking to a
		// small table still uses all bits of key.hashCode().
		h ^= h >>> 16;
		h *= -2048144789;
		h ^= h >>> 13;
		h *= -1028477387;
		h ^= h >>> 16;
		return h;
	}

    @Override
    public String toString() {
        return "Dictionary (order " + order +")";
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    // Only the order is rebuilt here, from the key capacity of the subclass; the loop mirrors
	    // initTables.
	    int capacity = keyCapacity();
        // Compute order
        order = 1;
        // This uses an int shift, unlike initTables, so a capacity above 2^30 would overflow the
        // comparison.
        while (1 << order < capacity) {
            order++;
        }
	}

}
