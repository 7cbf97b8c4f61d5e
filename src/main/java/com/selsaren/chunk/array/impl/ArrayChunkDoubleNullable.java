/*
 * Adds per-position null tracking to a double array chunk: a long[] of flags, created and queried
 * through ArrayChunkNullable, sits beside the inherited data. Every write path updates the flags.
 * Primitive writes mark a slot non-null, writing a null object stores 0 and then marks the slot
 * null, and read returns null for flagged slots. Transfer copies values through the parent and
 * then replays nulls. Java serialization is routed through a nested Externalizable that writes the
 * flag words before the non-null values only.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IWritableTable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public class ArrayChunkDoubleNullable extends ArrayChunkDouble implements IArrayNullable {
    
	private static final long serialVersionUID = -812673566351370443L;
    
    /**
     * Null flags sized by ArrayChunkNullable.createNullable for the chunk size; the field is
     * final, so reset clears it in place instead of replacing it.
     */
    protected final long[] nullable;

    public ArrayChunkDoubleNullable(int size) {
        super(size);
        nullable = ArrayChunkNullable.createNullable(size);
    }

    @Override
    public Double read(int pos) {
        if (ArrayChunkNullable.isNull(nullable, pos)) {
            return null;
        } else {
            return super.readDouble(pos);
        }
    }

    @Override
    public void writeDouble(int pos, double v) {
        // Marks the slot non-null after storing, so any primitive write, including the one
        // deserialization uses, replaces an earlier null.
        super.writeDouble(pos, v);
        ArrayChunkNullable.setNotNull(nullable, pos);
    }
    
    @Override
    public void write(int pos, Object v) {
        if (v == null) {
            writeDouble(pos, 0);
            // Must follow writeDouble, which has just marked the slot non-null; swapping the two
            // calls would leave the slot reading as 0 instead of null.
            ArrayChunkNullable.setNull(nullable, pos);
        } else {
            super.write(pos, v);
        }
    }

    @Override
    public void reset() {
        super.reset();
        ArrayChunkNullable.clear(nullable);
    }
    
    @Override
    public boolean isNull(int index) {
        return ArrayChunkNullable.isNull(nullable, index);
    }
    
    @Override
    public void transfer(IWritableTable table, int targetColumnIndex, int[] sourceToTargetMapping, int copyLength) {
        // The parent pass writes every source value, null slots included as their stored 0, so
        // nulls are written afterwards to overwrite them at the target. The mapping holds
        // copyLength source/target pairs: for {4, 0, 7, 1} and copyLength 2, slot 4 goes to row 0
        // and slot 7 to row 1.
        super.transfer(table, targetColumnIndex, sourceToTargetMapping, copyLength);
        int j = 0;
        for (int i = 0; i < copyLength; i++) {
            final int source = sourceToTargetMapping[j++];
            final int target = sourceToTargetMapping[j++];
            if (isNull(source)) {
                table.write(target, targetColumnIndex, null);
            }
        }
    }
    
    @Override
    protected long getOnHeapMemoryUsed() {
        long used = super.getOnHeapMemoryUsed();
        used += 8 + 16; // Reference + array overhead
        used += 8 + 8 * nullable.length; // Long array
        return used;
    }
    
    protected void readFlags(DataInput in) throws IOException {
        for (int i = 0; i < nullable.length; i++) {
            nullable[i] = in.readLong();
        }
    }
    
    protected void writeFlags(DataOutput out) throws IOException {
        for (int i = 0; i < nullable.length; i++) {
            out.writeLong(nullable[i]);
        }
    }
    
    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }
    
    private static class Serializer implements Externalizable {
        
        ArrayChunkDoubleNullable chunk;
        
        public Serializer() {
            // Nothing
        }
        
        Serializer(ArrayChunkDoubleNullable chunk) {
            this.chunk = chunk;
        }
        
        Object readResolve() throws ObjectStreamException {
            return chunk;
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final ArrayChunkDoubleNullable chunk = this.chunk;
            final int length = chunk.capacity();
            out.writeInt(length);
            // Flags go first so the reader knows which values follow; null slots contribute no
            // value bytes.
            chunk.writeFlags(out);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    out.writeDouble(chunk.readDouble(i));
                }
            }
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int length = in.readInt();
            final ArrayChunkDoubleNullable chunk = new ArrayChunkDoubleNullable(length);
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    chunk.writeDouble(i, in.readDouble());
                }
            }
            this.chunk = chunk;
        }
        
    }
    
}
