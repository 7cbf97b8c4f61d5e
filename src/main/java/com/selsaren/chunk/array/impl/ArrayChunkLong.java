/*
 * A long column chunk on a plain on-heap long array, with volatile reads and writes and
 * compare-and-set done through sun.misc.Unsafe at longArrayBase + (pos << longArrayShift). Int
 * writes and adds widen and delegate to the long versions, reads widen to double, and isNull is
 * always false. transfer copies values into a table by source/target pairs.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Serializable;
import java.util.Arrays;

import sun.misc.Unsafe;

public class ArrayChunkLong extends AChunk<Long> implements IConcurrentChunkLong, Serializable {
    
	private static final long serialVersionUID = -8491694791436131862L;
	protected final long[] data;
	
	public ArrayChunkLong(int size) {
		this(new long[size]);
	}

	/**
	 * Wraps the given array without copying, so the caller and this chunk share storage.
	 */
	public ArrayChunkLong(long... data) {
		super();
		this.data = data;
	}
	
    public ArrayChunkLong(int size, long initialValue) {
        this(size);
        if (initialValue != 0) {
            // Skipped for 0, since a new long array is already zeroed.
            fill(initialValue);
        }
    }
	
	@Override
	public boolean isDead() {
		// Cannot die
		return false;
	}
	
    @Override
    public int capacity() {
        return data.length;
    }
    
    @Override
    public Long read(int pos) {
        return readLong(pos);
    }
    
    @Override
    public long readLong(int pos) {
        return data[pos];
    }
    
    @Override
    public long readLongVolatile(int pos) {
        // pos is widened to long before the shift, keeping the byte offset from overflowing int;
        // pos must lie within capacity.
        return UNSAFE.getLongVolatile(data, longArrayBase + (((long) pos) << longArrayShift));
    }
    
    @Override
    public double readDouble(int pos) {
        // Values beyond 2^53 may round: 2^53 + 1 reads back as 2^53.
        return readLong(pos);
    }
    
    @Override
    public void writeInt(int pos, int v) {
        writeLong(pos, v);
    }
    
    @Override
    public void writeLong(int pos, long v) {
        data[pos] = v;
    }
    
    @Override
    public void writeLongVolatile(int pos, long v) {
        UNSAFE.putLongVolatile(data, longArrayBase + (((long) pos) << longArrayShift), v);
    }
    
    @Override
    public void write(int pos, Object v) {
        // Only a Long is accepted: an Integer throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        writeLong(pos, (Long) v);
    }
    
    @Override
    public boolean compareAndSet(int pos, long expected, long update) {
        // Atomic: swaps in update only when the slot still equals expected, and returns true on
        // success.
        return UNSAFE.compareAndSwapLong(data, longArrayBase + (((long) pos) << longArrayShift), expected, update);
    }
    
    @Override
    public void addInt(int pos, int v) {
        addLong(pos, v);
    }
    
    @Override
    public void addLong(int pos, long v) {
        // A plain read followed by a write, not atomic; concurrent adders need a compareAndSet
        // loop.
        writeLong(pos, readLong(pos) + v);
    }

    @Override
    public void fill(long value) {
        Arrays.fill(data, value);
    }
    
    @Override
    public void reset() {
        // Nothing
    }
    
    @Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isNull(int index) {
		return false;
	}
	
    @Override
    public boolean isPrimitive() {
        return true;
    }
    
    @Override
    public void transfer(IWritableTable table, int targetColumnIndex, int[] sourceToTargetMapping, int copyLength) {
        int j = 0;
        for (int i = 0; i < copyLength; i++) {
            final int source = sourceToTargetMapping[j++];
            final int target = sourceToTargetMapping[j++];
            // Mapping entries are read in pairs, source slot then target row, so the mapping needs
            // at least 2 * copyLength entries.
            table.writeLong(target, targetColumnIndex, readLong(source));
        }
    }
    
    @Override
    protected long getOnHeapMemoryUsed() {
        return 32 + 8 + 8 * data.length;
    }
    
    @Override
	protected long getOffHeapMemoryUsed() {
    	return 0;
	}
    
    /*
     * Unsafe access
     */
    
    protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
    
    protected static final int longArrayBase = UnsafeUtil.arrayBaseOffset(long[].class);
    
    protected static final int longArrayShift = UnsafeUtil.arrayIndexShift(long[].class);
    
}
