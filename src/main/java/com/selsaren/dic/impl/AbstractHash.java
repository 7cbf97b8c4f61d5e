package com.selsaren.dic.impl;

import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.concurrent.impl.RecursiveBoundedTask;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Unsafe;

/**
 * Abstract implementation of a hash table.
 */
@SuppressWarnings("restriction")
public abstract class AbstractHash implements Externalizable, IMemoryMonitored {

    /** Serial Version UID */
    private static final long serialVersionUID = -123169515624038509L;
    /** Logger */
    private static final Logger logger = MessagesDatastore.getLogger(AbstractHash.class);

    /**
     * Absence of an address or a position. If a position is not found, the value -1 is returned
     */
    protected static final int FREE_ADDRESS = -1;
    /**
     * Unsafe utility (operations on raw memory)
     */
    protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

    /**
     * Size field offset
     */
    static final long SIZE_OFFSET = UnsafeUtil.getFieldOffset(AbstractHash.class, "size");

    /**
     * Size of the dictionary and next free address
     */
	private volatile int size;

	/**
	 * The hash table. It contains the positions (in the keys) of the stored
	 * values. If an address is equal to -1, the slot is free.
	 */
    protected HashTable hashTable;
    
	/* Transient attribute */
	protected final boolean isTransient;

	/**
	 * Constructor of a Dictionary. By default, the initial capacity is 16.
	 * To specify the number of entries to store, use
	 * {@link #AbstractHash(long, boolean)}.
	 */
    public AbstractHash(boolean isTransient) {
        // Default initial capacity
        this(16, isTransient);
    }

    /**
     * Constructor of a Dictionary.
     * 
     * @param initialCapacity Initial capacity
     * @param isTransient Whether the underlying storage is transient
     */
    public AbstractHash(long initialCapacity, boolean isTransient) {
        // Zero or negative capacities are rejected before any table is built.
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("Illegal initial capacity (must be strictly positive): "
                    + initialCapacity);
        }
		this.isTransient = isTransient;
        // Delegate to initTables method
        initTables(initialCapacity);
    }
    
	protected void initTables(long initialCapacity) {
		// Init size parameter
		size = 0;

		// Estimate number of hash size from initial capacity
		long targetHashCapacity = (initialCapacity << 1);
		// Starts at 1, so the hash table has at least 2 slots; e.g. capacity 16 gives a target of
		// 32 and hashOrder 5.
		int hashOrder = 0;
		do {
			hashOrder++;
		} while ((1L << hashOrder) < targetHashCapacity);

		// Create hash table
		long initialHashCapacity = 1L << hashOrder;
		// The hash table is twice the key capacity rounded up, which keeps the load at one half or
		// less.
		hashTable = createHashTable(initialHashCapacity);

		// Invoke subclass initKeys method
		// (Cannot exceed Integer.MAX_VALUE)
		initKeys((int) Math.min(initialCapacity, Integer.MAX_VALUE));
	}

	/**
	 * This method is called by the constructor in order to create and initialize
	 * the keys.
	 * 
	 * @param initialCapacity
	 *            The initial number of distinct values that can be stored in the keys. This is an int to avoid incompatibility with resize
	 *            methods. 
	 */
	protected abstract void initKeys(int initialCapacity);

	/**
	 * Clears the dictionary
	 */
	public synchronized void clear() {
		// The size is reset before the slots are freed, so a concurrent reader sees an empty
		// dictionary early rather than stale positions.
		setSize(0);
		hashTable.clear();
	}

    /**
     * @return the number of records managed by this dictionary.
     */
	public int size() {
        // Volatile read; pairs with the ordered write in setSize so that keys stored below this
        // size are visible.
        return size;
	}
	
    /**
     * Modifies the dictionary size.
     * 
     * @param size New dictionary size
     */
	protected void setSize(int size) {
	    // Ordered write
        UNSAFE.putOrderedInt(this, SIZE_OFFSET, size);		
	}
	
    /**
     * Must read the hash code of a given value.
     * 
     * @param valueId Value id
     * @return Hash code of the value with the given id
     */
    public abstract int readHashCode(int valueId);

    /**
     * Abstract keyCapacity method.
     * 
     * @return Keys array length
     */
	public abstract int keyCapacity();
	
	/**
	 * Expand the keys to a new maximum capacity.
	 * 
	 * @param newCapacity the new capacity
	 */
	protected abstract void expandKeys(int newCapacity);
	
    /**
     * Rehash the previous hash table to the new hash table in parallel.
     * 
     * @param previousHashTable the previous hash table
     * @param newHashTable the new hash table
     * @return the number of relocated entries
     */
    protected int rehashParallel(HashTable previousHashTable, HashTable newHashTable) {
        // Rehash
        RecursiveBoundedTask<Integer> rehash = new RecursiveBoundedTask<Integer>(
                new ParallelRehash(this, previousHashTable, newHashTable));
        // Runs the rehash as a fork-join task and returns the total count of relocated entries.
        return rehash.invoke();
    }
	
	/**
	 * Rehashes the previous entries.
	 * 
	 * @param previousHashTable the previous hash table
	 * @param newHashTable the new hash table
	 * @return the number of relocated entries
	 */
	protected int rehash(HashTable previousHashTable, HashTable newHashTable) {
	    // Read first and last addresses
        int from = previousHashTable.first();
        // first and last are signed bounds; for a 2^32 table they span Integer.MIN_VALUE to
        // MAX_VALUE.
        int to = previousHashTable.last();
		// Read new hash table mask
		int mask = newHashTable.mask();
		
		// Large hash table rehash operations may take some time, log it
	    if (newHashTable.length() >= (1024 * 1024 * 1024)) {
	        logger.log(Level.INFO, "Starting rehash operation on large hash table.");
	    }

		// For all records in the previous table
		int count = 0;
		// A long counter, so the loop ends when to is Integer.MAX_VALUE instead of wrapping
		// around.
		for (long h = from; h <= to; h++) {
			// Read address
			int address = previousHashTable.read((int) h);
			// If the entry is free, continue
			if (address == FREE_ADDRESS) {
				continue;
			}
			// Increment counter
			count++;
			// Get original code
			int originalCode = readHashCode(address);

			// Apply mask and insert entry
			for (int index = originalCode;; index++) {
				// Mask index (limited to hash table size)
				index &= mask;
				// Check that the position is free
				if (newHashTable.read(index) == FREE_ADDRESS) {
					// Plain writes are enough because the new table is not yet published.
					newHashTable.write(index, address);
					break;
				}
			}
		}
		return count;
	}
	
    /**
     * Expands the hash internal hash table.
     * 
     * @param previousTable the table to expand
     * @return the new hash table
     */
    protected HashTable expandHashTable(HashTable previousTable) {
        // Create the new hash table
        long newCapacity = (previousTable.length() << 1);
        // createHashTable accepts only powers of two, so doubling keeps the mask valid.
        HashTable newHashTable = createHashTable(newCapacity);

        // Logger large hash table rehash operations
        long before = System.currentTimeMillis();
        int count = 0;

        // Rehash in parallel only for concurrent tables of sufficient size within a fork-join pool
        if (newHashTable.isConcurrent() && ForkJoinTask.inForkJoinPool() && previousTable.length() >= 4096) {
            // Rehash concurrent
            count = rehashParallel(previousTable, newHashTable);
        } else {
            // Rehash
            count = rehash(previousTable, newHashTable);
        }

        // Log rehash operation duration
        if (newHashTable.length() >= (1024 * 1024 * 1024)) {
            long elapsed = System.currentTimeMillis() - before;
            logger.log(Level.INFO,
                    "Rehash operation completed in " + elapsed + "ms. (" + count + " hash entries have been relocated)");
        }

        return newHashTable;
    }
    
    /**
     * (Re-)create the hash table once it is full.
     * 
     * @param capacity Hash table capacity
     * @return The newly created hash table
     */
    public HashTable createHashTable(long capacity) {
        return createStandardHashTable(capacity);
    }
	
	/**
     * (Re-)create the hash table once it is full.
     * 
     * @param capacity Hash table capacity
     * @return The newly created hash table
	 */
	protected HashTable createStandardHashTable(long capacity) {
        // Size classes: up to 2^30 slots use one array, exactly 2^31 use two arrays and exactly
        // 2^32 use four arrays.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);
        } else if (capacity > (1024L * 1024 * 1024 * 4)) {
            throw new IllegalArgumentException("Hash capacity overflow (maximum hash capacity is 4,294,967,296): "
                    + capacity);
        } else if (capacity <= (1024 * 1024 * 1024)) {
            return new StandardHashTable(capacity);
        } else if (capacity == (1024L * 1024 * 1024 * 2)) {
            // The capacity is fixed at 2^31, so the argument is not passed.
            return new LargeHashTable();
        } else if (capacity == (1024L * 1024 * 1024 * 4)) {
            return new VeryLargeHashTable();
        } else {
            throw new IllegalArgumentException("Cannot create table, capacity is invalid (not a power of 2?): "
                    + capacity);
        }
    }
	
    /**
     * (Re-)create the bufferized hash table once it is full.
     * 
     * @param capacity Hash table capacity
     * @return The newly created hash table
     */
    protected HashTable createBufferHashTable(long capacity) {
        // Exactly 2^30 and 2^29 slots use 4 or 2 chunks of 2^28 each; anything smaller must fit
        // one chunk.
        if (capacity <= 0) {
            throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);
        } else if (capacity > 2147483647) {
            throw new IllegalArgumentException(
                    "Hash capacity overflow (maximum hash table capacity is " + 2147483647 + " ): " + capacity);
        } else if (capacity == (1024 * 1024 * 1024)) {
            return new LargeBufferHashTable(4, 28, isTransient);
        } else if (capacity == (1024 * 1024 * 1024) / 2) {
            return new LargeBufferHashTable(2, 28, isTransient);
        } else {
            // BufferHashTable itself also rejects anything above 2^28, even when assertions are
            // off.
            assert capacity <= (1024L * 1024 * 1024) / 4;
            return new BufferHashTable(capacity, isTransient);
        }
    }

    /**
     * HashTable indexing interface.
     */
	public static interface HashTable extends IMemoryMonitored {
		/**
		 * @return the first (relative) position of the hash table.
		 */
		public int first();
		
		/**
		 * @return the last (relative) position of the hash table.
		 */
		public int last();

		/**
         * @return the bit mask to apply to the original hash code.
		 */
		public int mask();

		/**
		 * @return the length of the hash table.
		 */
		public long length();

		/**
		 * Reads an int at the provided position.
		 * 
		 * @param position where to read the integer
		 * @return the int
		 */
		public int read(int position);

		/**
		 * Volatile read an int at the provided position.
		 * 
		 * @param position
		 *            where to read the int
		 * @return the int
		 */
		public int readVolatile(int position);
		
		/**
		 * Write the int at the provided position in the buffer
		 * 
		 * @param position
         *            where to write the int
		 * @param value
         *            the value to write
		 */
		public void write(int position, int value);

		/**
		 * Volatile write an int at the provided position in the buffer.
		 * 
		 * @param position
		 *            where to write the int
		 * @param value
		 *            the value to write
		 */
		public void writeVolatile(int position, int value);

		/**
		 * <p>
		 * Atomically sets the element at position {@code index} to the given
		 * updated value if the current value {@code ==} the expected value.
		 *
         * @param index
         *            the index
		 * @param expect
		 *            the expected value
		 * @param update
		 *            the new value
		 * @return {@code true} if successful. False return indicates that
		 *         the actual value was not equal to the expected value.
		 */
		public boolean compareAndSet(int index, int expect, int update);

		/**
		 * Clears the hash table
		 */
		public void clear();

		/**
		 * Specifies whether this {@link HashTable} implementation is concurrent.
		 * <p>
         * If this is the case, the memory implementation also provides specific volatile
         * and compare-and-set methods.
		 * 
		 * @return <code>true</code> if this {@link HashTable} implementation is concurrent.
		 */
		public boolean isConcurrent();
	}

	/**
	 * HashTable implementation backed by a single int array, with a capacity
	 * of up to 2^30 slots.
	 */
	public static final class StandardHashTable implements HashTable {
		/**
		 * Every free slot holds FREE_ADDRESS; lookups stop at the first one.
		 */
		final int[] hashTable;
		final int length;

		protected StandardHashTable(long capacity) {
			if (capacity > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);
			}
			length = (int) capacity;
			hashTable = new int[(int) capacity];
			Arrays.fill(hashTable, FREE_ADDRESS);
		}

		@Override
		public void clear() {
			Arrays.fill(hashTable, FREE_ADDRESS);
		}

		@Override
		public final int first() {
			return 0;
		}

		@Override
		public final int last() {
			return length - 1;
		}

		@Override
		public final int mask() {
			return length - 1;
		}

		@Override
		public final long length() {
			return length;
		}

		@Override
		public final int read(int position) {
			return hashTable[position];
		}

		@Override
		public final int readVolatile(int position) {
			// The byte offset is position shifted by the int element shift plus the array base
			// offset.
			return UnsafeUtil.getIntVolatile(hashTable, ((long) position << htShift) + htBase);
		}

		@Override
		public final void write(int position, int value) {
			hashTable[position] = value;
		}

		@Override
		public final void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(hashTable, ((long) position << htShift) + htBase, value);
		}

		@Override
		public final boolean compareAndSet(int position, int expectedValue, int updatedValue) {
			return UnsafeUtil.compareAndSwapInt(hashTable, ((long) position << htShift) + htBase, expectedValue,
					updatedValue);
		}
		
		/**
		 * @return <code>true</code>
		 */
		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
            return new MemoryStatisticBuilder()
                    .withMemoryFootPrint(
                            0L,
                            AMemoryStatistic.arrayHeapFootPrint(Integer.TYPE, hashTable.length))
                    .withCreatorClass(this.getClass())
                    .build();
		}
	}

	/**
	 * HashTable implementation with a capacity of 2^31 slots, split over two arrays.
	 */
    public static final class LargeHashTable implements HashTable {
		/**
		 * The slot count does not fit in an int, so length() returns this long constant.
		 */
		static final long LENGTH = (1024L * 1024 * 1024) * 2;
		final int[][] tables;

		protected LargeHashTable() {
			logger.log(Level.INFO, "Allocating 'large' dictionary hash table with capacity of 2,147,483,648 slots.");
			long before = System.currentTimeMillis();
			// Two arrays of 2^30 slots each; bit 30 of the position selects the array.
			tables = new int[2][1024 * 1024 * 1024];
			Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
			long elapsed = System.currentTimeMillis() - before;
			logger.log(Level.INFO, "Large hash table allocation complete in " + elapsed + "ms.");
		}

		@Override
		public void clear() {
			Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
		}

		@Override
		public final int first() {
			return 0;
		}

		@Override
		public final int last() {
			// Positions run from 0 to Integer.MAX_VALUE, so they are never negative.
			return Integer.MAX_VALUE;
		}

		@Override
		public final int mask() {
			// All 31 low bits are used, so the mask keeps only the positive hash codes.
			return Integer.MAX_VALUE;
		}

		@Override
		public final long length() {
			return LENGTH;
		}

		@Override
		public final int read(int position) {
			// The top bits select the array and the low 30 bits give the index within it.
			return tables[position >>> 30][position & 0x3FFFFFFF];
		}

		@Override
		public final int readVolatile(int position) {
			return UnsafeUtil.getIntVolatile(tables[position >>> 30],
					((long) (position & 0x3FFFFFFF) << htShift) + htBase);
		}

		@Override
		public final void write(int position, int value) {
			tables[position >>> 30][position & 0x3FFFFFFF] = value;
		}

		@Override
		public final void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(tables[position >>> 30], ((long) (position & 0x3FFFFFFF) << htShift) + htBase,
					value);
		}

		@Override
		public final boolean compareAndSet(int position, int expectedValue, int updatedValue) {
			return UnsafeUtil.compareAndSwapInt(tables[position >>> 30],
					((long) (position & 0x3FFFFFFF) << htShift) + htBase, expectedValue, updatedValue);
		}

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
            return new MemoryStatisticBuilder()
                    .withMemoryFootPrint(0L, 8589934640L)
                    .withCreatorClass(this.getClass())
                    .build();
		}
	}

	/**
	 * HashTable implementation with a capacity of 2^32 slots, split over four arrays.
	 */
    public static final class VeryLargeHashTable implements HashTable {
		static final long LENGTH = (1024L * 1024 * 1024) * 4;
		final int[][] tables;

		protected VeryLargeHashTable() {
			logger.log(Level.INFO,
					"Allocating 'very large' dictionary hash table with capacity of 4,294,967,296 slots.");
			long before = System.currentTimeMillis();
			// Four arrays of 2^30 slots; position >>> 30 gives 0 to 3, including for negative
			// positions.
			tables = new int[4][1024 * 1024 * 1024];
			Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
			Arrays.fill(tables[2], FREE_ADDRESS);
			Arrays.fill(tables[3], FREE_ADDRESS);
			long elapsed = System.currentTimeMillis() - before;
			logger.log(Level.INFO, "Very large hash table allocation complete in " + elapsed + "ms.");
		}

		@Override
		public void clear() {
			Arrays.fill(tables[0], FREE_ADDRESS);
			Arrays.fill(tables[1], FREE_ADDRESS);
			Arrays.fill(tables[2], FREE_ADDRESS);
			Arrays.fill(tables[3], FREE_ADDRESS);
		}

		@Override
		public final int first() {
			// The full int range is used as positions, with Integer.MIN_VALUE as the first one.
			return Integer.MIN_VALUE;
		}

		@Override
		public final int last() {
			return Integer.MAX_VALUE;
		}

		@Override
		public final int mask() {
			// A mask of -1 keeps every bit, so any int hash code is a valid slot.
			return -1;
		}

		@Override
		public final long length() {
			return LENGTH;
		}

		@Override
		public final int read(int position) {
			return tables[position >>> 30][position & 0x3FFFFFFF];
		}

		@Override
		public final int readVolatile(int position) {
			return UnsafeUtil.getIntVolatile(tables[position >>> 30],
					((long) (position & 0x3FFFFFFF) << htShift) + htBase);
		}

		@Override
		public final void write(int position, int value) {
			tables[position >>> 30][position & 0x3FFFFFFF] = value;
		}

		@Override
		public final void writeVolatile(int position, int value) {
			UnsafeUtil.putIntVolatile(tables[position >>> 30], ((long) (position & 0x3FFFFFFF) << htShift) + htBase,
					value);
		}

		@Override
		public final boolean compareAndSet(int position, int expectedValue, int updatedValue) {
			return UnsafeUtil.compareAndSwapInt(tables[position >>> 30],
					((long) (position & 0x3FFFFFFF) << htShift) + htBase, expectedValue, updatedValue);
		}

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
            return new MemoryStatisticBuilder()
                    .withMemoryFootPrint(0L, 17179869280L)
                    .withCreatorClass(this.getClass())
                    .build();
		}
	}

	/**
	 * HashTable implementation with a capacity of up to 2^28 slots (making
	 * use of chunk allocation).
	 */
    public static final class BufferHashTable implements HashTable {
		final IConcurrentChunkInteger chunk;
		final int length;
		final boolean isTransient;

		protected BufferHashTable(long capacity, boolean isTransient) {
			// One chunk holds at most 2^28 slots; bigger tables use LargeBufferHashTable.
			if (capacity > (256 * 1024 * 1024)) {
				throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);
			}
			int length = (int) capacity;
			// The chunk is filled with FREE_ADDRESS when allocated, so no separate fill is needed.
			IConcurrentChunkInteger buffer = Chunks.allocator(isTransient).allocateConcurrentChunkInteger(length, FREE_ADDRESS);

			chunk = buffer;
			this.length = length;
			this.isTransient = isTransient;
		}

		@Override
		public void clear() {
			chunk.fill(FREE_ADDRESS);
		}

		@Override
		public final int first() {
			return 0;
		}

		@Override
		public final int last() {
			return length - 1;
		}

		@Override
		public final int mask() {
			return length - 1;
		}

		@Override
		public final long length() {
			return length;
		}

		@Override
		public final int read(int position) {
			return chunk.readInt(position);
		}

		@Override
		public final void write(int position, int value) {
			chunk.writeInt(position, value);
		}

		@Override
		public final int readVolatile(int position) {
			return chunk.readIntVolatile(position);
		}

		@Override
		public final void writeVolatile(int position, int value) {
			chunk.writeIntVolatile(position, value);
		}

		@Override
		public final boolean compareAndSet(int position, int expectedValue, int updatedValue) {
			return chunk.compareAndSet(position, expectedValue, updatedValue);
		}
		
		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
            return new MemoryStatisticBuilder()
                    .withChild(chunk.getMemoryStatistic())
                    .withCreatorClass(this.getClass())
                    .withAttribute("length", length)
                    .withAttribute("transient", isTransient)
                    .build();
		}
	}

	/**
	 * HashTable implementation with a capacity of up to 2^30 slots, split over
	 * several chunks.
	 */
    public static final class LargeBufferHashTable implements HashTable {
		final int length;
		final int offset;
		final int MASK;
		final IConcurrentChunkInteger[] tables;
		final boolean isTransient;

		protected LargeBufferHashTable(int numChunks, int chunkOrder, boolean isTransient) {
			// This int product is computed before widening; the check below still works for 4
			// chunks of 2^28.
			long length = numChunks * (1 << chunkOrder);
			if (length > (1024 * 1024 * 1024)) {
				throw new IllegalArgumentException("Cannot allocate hash table of size " + length
						+ ". The maximum capacity supported is " + (1024 * 1024 * 1024));
			}
			logger.log(Level.INFO, "Allocating 'large' dictionary hash table with capacity of " + length + " slots.");
			long before = System.currentTimeMillis();
			this.length = (int) length;
			tables = new IConcurrentChunkInteger[numChunks];
			// MASK selects the index within a chunk and offset selects the chunk; e.g. with order
			// 28, position 2^28 + 5 is chunk 1, index 5.
			MASK = (1 << chunkOrder) - 1;
			offset = chunkOrder;
			for (int i = 0; i < numChunks; i++) {
				tables[i] = Chunks.allocator(isTransient).allocateConcurrentChunkInteger(1 << chunkOrder, FREE_ADDRESS);
			}
			this.isTransient = isTransient;
			long elapsed = System.currentTimeMillis() - before;
			logger.log(Level.INFO, "Large buffer hash table allocation complete in " + elapsed + "ms.");
		}

		@Override
		public void clear() {
			for (int i = 0; i < tables.length; i++) {
				tables[i].fill(FREE_ADDRESS);
			}
		}

		@Override
		public final int first() {
			return 0;
		}

		@Override
		public final int last() {
			return length - 1;
		}

		@Override
		public final int mask() {
			return length - 1;
		}

		@Override
		public final long length() {
			return length;
		}

		@Override
		public final int read(int position) {
			return tables[position >>> offset].readInt(position & MASK);
		}

		@Override
		public final int readVolatile(int position) {
			return tables[position >>> offset].readIntVolatile(position & MASK);
		}

		@Override
		public final void write(int position, int value) {
			tables[position >>> offset].writeInt(position & MASK, value);
		}

		@Override
		public final void writeVolatile(int position, int value) {
			tables[position >>> offset].writeIntVolatile(position & MASK, value);
		}

		@Override
		public final boolean compareAndSet(int position, int expectedValue, int updatedValue) {
			return tables[position >>> offset].compareAndSet(position & MASK, expectedValue, updatedValue);
		}

		@Override
		public boolean isConcurrent() {
			return true;
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
            IMemoryStatisticBuilder builder = new MemoryStatisticBuilder()
                    .withAttribute("length", length)
                    .withAttribute("transient", isTransient);
			for (int i = 0; i < tables.length; i++) {
				builder.withChild(tables[i].getMemoryStatistic());
			}
			return builder.withCreatorClass(this.getClass()).build();
		}
	}

	// Hash table array offsets
	protected static final int htBase = UnsafeUtil.arrayBaseOffset(int[].class);
	/**
	 * Shift applied to an index to get a byte offset within an int array, used by the volatile and
	 * CAS accessors.
	 */
	protected static final int htShift = UnsafeUtil.arrayIndexShift(int[].class);

	/**
	 * Hash table field offset
	 */
	protected static final long hashTableOffset = UnsafeUtil.getFieldOffset(AbstractHash.class, "hashTable");
    /**
     * Size field offset
     */
    protected static final long sizeOffset = UnsafeUtil.getFieldOffset(AbstractHash.class, "size");

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

	@Override
	public IMemoryStatistic getMemoryStatistic() {
	    IMemoryStatisticBuilder builder = new MemoryStatisticBuilder()
	            .withCreatorClass(this.getClass());

	    // Read once into a local so the null check and the use see the same table.
	    HashTable _hashTable = hashTable;
	    if (_hashTable != null) {
	        builder.withChild(_hashTable.getMemoryStatistic());
	    }

		return builder.build();
	}
	
	public static void main(String[] args) throws Exception {
        HashTable table = new LargeHashTable();
        int from = table.first();
        int to = table.last();
        // Fills all 2^31 slots with their own position, then reads each one back to check it.
        for (long i = from; i <= to; i++) {
            table.write((int) i, (int) i);
        }
        for (long i = 0; i <= to; i++) {
            int j = table.read((int) i);
            if(j!=i) {
                throw new IllegalStateException("Error: value at position "+i+" is "+j);
            }
        }
    }
}
