/*
 * An int column chunk on a plain on-heap int array that also offers volatile reads and writes and
 * compare-and-set through sun.misc.Unsafe. Slot pos is addressed at intArrayBase + (pos <<
 * intArrayShift). Plain reads widen the int to long, double or float, and isNull is always false.
 * transfer copies values into a table by source/target pairs.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Serializable;
import java.util.Arrays;

import sun.misc.Unsafe;

public class ArrayChunkInteger extends AChunk<Integer> implements IChunkPrimitiveInteger, IConcurrentChunkInteger, Serializable {
    
	private static final long serialVersionUID = -8491694791436131862L;
	protected final int[] data;
	
	public ArrayChunkInteger(int size) {
		this(new int[size]);
	}

	public ArrayChunkInteger(int[] data) {
		super();
		this.data = data;
	}
	
    public ArrayChunkInteger(int size, int initialValue) {
        this(size);
        // A new int array is already all zeros, so the fill is skipped for 0.
        if (initialValue != 0) {
            Arrays.fill(data, initialValue);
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
    public Integer read(int pos) {
        return readInt(pos);
    }
    
    @Override
    public int readInt(int pos) {
        return data[pos];
    }
    
    @Override
    public int readIntVolatile(int pos) {
        // pos is widened to long before shifting, so the byte offset cannot overflow int for large
        // positions; pos must be within capacity. With a shift of 2, pos 3 lands 12 bytes past the
        // base.
        return UNSAFE.getIntVolatile(data, intArrayBase + (((long) pos) << intArrayShift));
    }
    
    @Override
    public long readLong(int pos) {
        return readInt(pos);
    }
    
    @Override
    public double readDouble(int pos) {
        return readInt(pos);
    }
    
    @Override
    public float readFloat(int pos) {
        // Converting int to float rounds above 2^24: 16777217 reads back as 16777216.0f.
        return readInt(pos);
    }

    @Override
    public void writeInt(int pos, int v) {
        data[pos] = v;
    }
    
    @Override
    public void writeIntVolatile(int pos, int v) {
        UNSAFE.putIntVolatile(data, intArrayBase + (((long) pos) << intArrayShift), v);
    }
    
    @Override
    public void write(int pos, Object v) {
        // Only an Integer is accepted: another Number type throws ClassCastException, and null
        // throws NullPointerException on unboxing.
        writeInt(pos, (Integer) v);
    }
    
    @Override
    public boolean compareAndSet(int pos, int expected, int update) {
        // Atomic: stores update only if the slot still holds expected, and returns whether it did.
        return UNSAFE.compareAndSwapInt(data, intArrayBase + (((long) pos) << intArrayShift), expected, update);
    }
    
    @Override
    public void addInt(int pos, int v) {
        // A plain read followed by a write, not atomic; concurrent adders need a compareAndSet
        // loop.
        writeInt(pos, readInt(pos) + v);
    }

    @Override
    public void fill(int value) {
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
	public int getOrder() {
		// The pair 31 and Integer.MAX_VALUE = 2^31 - 1 follows the same pattern as the packed
		// chunk's 4 and 15 = 2^4 - 1.
		return 31;
	}
	
	@Override
    public int getBoundary() {
        return Integer.MAX_VALUE;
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
    public boolean equals(int pos, int value) {
        return value == readInt(pos);
    }
    
    @Override
    public void transfer(IWritableTable table, int targetColumnIndex, int[] sourceToTargetMapping, int copyLength) {
        int j = 0;
        for (int i = 0; i < copyLength; i++) {
            final int source = sourceToTargetMapping[j++];
            final int target = sourceToTargetMapping[j++];
            table.writeInt(target, targetColumnIndex, readInt(source));
        }
    }
 
    @Override
    protected long getOnHeapMemoryUsed() {
        return 32 + 16 + 4 * data.length;
    }
    
    @Override
	protected long getOffHeapMemoryUsed() {
    	return 0;
	}
    
    /*
     * Unsafe access
     */
    
    protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();
    
    /**
     * Byte offset of element 0 in an int[], used by every Unsafe access.
     */
    protected static final int intArrayBase = UnsafeUtil.arrayBaseOffset(int[].class);
    
    protected static final int intArrayShift = UnsafeUtil.arrayIndexShift(int[].class);
 
}
