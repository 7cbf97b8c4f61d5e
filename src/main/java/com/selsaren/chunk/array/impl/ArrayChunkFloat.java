/*
 * A fixed-size float column chunk backed by a plain on-heap float array, with no null tracking:
 * isNull is always false and reset leaves the data untouched. Reads widen to Float or double,
 * writes accept any Number, and transfer pushes values into a table row by row.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Serializable;
import java.util.Arrays;

public class ArrayChunkFloat extends AChunk<Float> implements IChunkFloat, Serializable {
    
    private static final long serialVersionUID = -8491694791436131862L;
    
    protected final float[] data;

    public ArrayChunkFloat(int size) {
        this(new float[size]);
    }

    /**
     * Wraps the given array directly without copying, so later writes through this chunk are
     * visible to whoever holds the array.
     */
    public ArrayChunkFloat(float... data) {
        super();
        this.data = data;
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
    public Float read(int pos) {
        return readFloat(pos);
    }
    
    @Override
    public float readFloat(int pos) {
        return data[pos];
    }

    @Override
    public double readDouble(int pos) {
        return readFloat(pos);
    }
    
    @Override
    public void writeFloat(int pos, float v) {
        data[pos] = v;
    }

    @Override
    public void write(int pos, Object v) {
        // No need for Float value type
        writeFloat(pos, ((Number) v).floatValue());
    }
    
    @Override
    public void addFloat(int pos, float v) {
        writeFloat(pos, readFloat(pos) + v);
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
        // The mapping holds copyLength pairs of source slot then target row, read two entries per
        // iteration, so it needs at least 2 * copyLength entries.
        int j = 0;
        for (int i = 0; i < copyLength; i++) {
            final int source = sourceToTargetMapping[j++];
            final int target = sourceToTargetMapping[j++];
            table.writeFloat(target, targetColumnIndex, readFloat(source));
        }
    }
    
    @Override
    public void fill(float value) {
        Arrays.fill(data, value);
    }
    
    @Override
    public boolean equals(int index, float value) {
        // Uses float ==, so a NaN slot never matches anything, NaN included, while 0.0f and -0.0f
        // match each other.
        return value == readFloat(index);
    }
    
    @Override
    protected long getOnHeapMemoryUsed() {
        return 24 + 16 + 8 * data.length;
    }
    
    @Override
	protected long getOffHeapMemoryUsed() {
    	return 0;
	}

}
