package com.selsaren.dic.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;

/**
 * This class is a specialization of AbstractDictionary, that supports integer keys.
 * It uses buffers to store mapping information, and does not require a free memory block
 * for the keys during resize.
 */
public class BufferIntegerDictionary 
        extends AbstractDictionary<Integer>
        implements IWritableDictionary.IIntegerDictionary, Serializable
{
    private static final long serialVersionUID = -5158945631516791123L;
    protected static final int MIN_PACKING_ORDER = 10;   // 1024-entry buffers

    static final long KEYS_OFFSET = UnsafeUtil.getFieldOffset(BufferIntegerDictionary.class, "keys");

    
    /*
     * Shift adjust the packing order when the capacity doubles.
     */
    protected final int packingOrder;
    
    /*
     * Mask used to access the table of the bucket.
     */
    protected final int packingMask;
    
    /**
     * Keys buffers are packed together, so we need a buffer offset at index (capacity() >>> packingOrder)
     */
    protected IChunkInteger[] keys;
    

    //
    // CONSTRUCTORS
    //

    /**
     * Creates a dictionary with default initial capacity.
     */
    public BufferIntegerDictionary() {
        this(16);
    }

    /**
     * Creates a dictionary with a given initial capacity (minimum if several elements are added).
     * @param capacity  minimum required capacity. Will be rounded upwards.
     */
    public BufferIntegerDictionary(int capacity) {
        super(capacity, false);
        int packingOrder = MIN_PACKING_ORDER;
        while ((1 << packingOrder) < capacity) {
            ++packingOrder;
        }
        this.packingOrder = packingOrder;
        this.packingMask = (1 << packingOrder) - 1;
        initBuffers(keyCapacity());
    }


    //
    // INITIALIZATION
    //

    @Override
    protected void initKeys(int capacity) {
    }

    /**
     * Sizes the reference array to cover capacity, rounding up; e.g. capacity 1500 with 1024-slot
     * buckets needs 2 references.
     */
    protected void initBuffers(int capacity) {
        if ((capacity & packingMask) == 0) {
            keys = new IChunkInteger[capacity >>> packingOrder];
        } else {
            keys = new IChunkInteger[1 + (capacity >>> packingOrder)];
        }
    }


    //
    //	MAPPING 
    //

    @Override 
    public Integer read(int position) {
    	IChunkInteger bucket = keys[position >>> packingOrder];
    	// Each slot holds two ints, the hash then the value, so the value of slot p is at 2 * (p &
    	// mask) + 1.
    	final int idx = (position & packingMask) * 2 + 1; // 2 = Hashcode + Value
        return bucket.readInt(idx);
    }

    @Override
    protected boolean equals(Integer key, int position) {
        IChunkInteger bucket = keys[position >>> packingOrder];
        final int idx = (position & packingMask) * 2 + 1; // 2 = Hashcode + Value
        return key.intValue() == bucket.readInt(idx);
    }
    

    @Override
    protected int storeKey(Integer key, int hash, int position, long maxAddress) {
        IChunkInteger bucket = keys[position >>> packingOrder];
        if (bucket == null) {
        	// A bucket holds 2 << packingOrder ints, i.e. two ints for each of its 2^packingOrder
        	// slots.
        	bucket = Chunks.allocator().allocateChunkInteger(2 << packingOrder, 0);
        	keys[position >>> packingOrder] = bucket;
        }
    	int idx = (position & packingMask) << 1;
        bucket.writeInt(idx, hash);
        idx++;
        bucket.writeInt(idx, key);
        return position;
    }

    @Override
    public int readHashCode(final int position) {
    	IChunkInteger bucket = keys[position >>> packingOrder];
    	final int idx = (position & packingMask) * 2;
        return bucket.readInt(idx);
    }

    @Override
    public int keyCapacity() {
        return 1 << order;
    }
    
    @SuppressWarnings("unused")
	@Override
    protected void expandKeys(int targetCapacity) {
        // Grows only the reference array; buckets stay in place, which is why no free block for
        // all keys is needed.
        final IChunkInteger[] keys = this.keys;
        
        int currentOrder = this.order;
        int capacity = keys.length << packingOrder;
        
        // Capacity
        if ((1 << currentOrder) < targetCapacity) {
            currentOrder++;
        }
        
        // Keys
        if (capacity < targetCapacity) {
            while(capacity < targetCapacity) {
                // Doubles in long and clamps at Integer.MAX_VALUE to avoid int overflow.
                capacity = (int)Math.min((long)capacity << 1L, (long)Integer.MAX_VALUE);
            }
            
            final IChunkInteger[] newKeys = Arrays.copyOf(this.keys, capacity >>> packingOrder);
            
            // Make sure the keys are actually copied before overwriting the reference (in case of concurrency)
            UNSAFE.putOrderedObject(this, KEYS_OFFSET, newKeys); 
        }
        
        this.order = currentOrder;
    }
    

    @Override
    public AbstractHash.HashTable createHashTable(final long capacity) {
        return createBufferHashTable(capacity);
    }

    @Override
    protected int hashCode(Integer key) {
        return IntegerDictionary.intHashCode(key);
    }
    
    @Override
    public int readInt(int position) {
        return read(position);
    }
    
    @Override
    public int getIntPosition(int key) {
        return getPosition(Integer.valueOf(key));
    }
    
    @Override
    public int mapInt(int key) {
        return map(Integer.valueOf(key));
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the superclass state, then the size and the keys in position order, so reading
        // them back and mapping them in turn rebuilds the same positions.
        super.writeExternal(out);
        final int size = size();
        out.writeInt(size);
        for(int i=0; i<size; i++) {
            out.writeInt(this.read(i));
        }
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The superclass state is read first; the keys are then re-added by mapping, which also
        // rebuilds the hash table.
        super.readExternal(in);
        final int size = in.readInt();
        for(int k=0; k<size; k++) {
            int key = in.readInt();
            this.map(Integer.valueOf(key));
        } 
    }
    
    @Override
	public IKeysUpdate getKeyUpdate(final int from, final int to) {
		return AKeysUpdate.IntKeysUpdate.createFromDictionary(this, from, to);
	}
	
    @Override
	public void destroy() {
		for (IChunkInteger chunk : keys) {
			if (chunk != null) {
				chunk.destroy().run();
			}
		}
	}
     
    @Override
    public IMemoryStatistic getMemoryStatistic() {
    	IMemoryStatistic stat = super.getMemoryStatistic();
    	for (int i = 0; i < keys.length; i++)
    		if (keys[i] != null)
    			stat.append(keys[i].getMemoryStatistic());
    	
    	return stat;
    }
}
