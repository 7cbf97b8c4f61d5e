/*
 * Adds null tracking to the int chunk with a long[] of flags handled by ArrayChunkNullable's
 * static helpers; writes keep the flags in step, so read can return null. The Unsafe-based
 * volatile write and compare-and-set throw UnsupportedOperationException. readIntVolatile is
 * inherited and returns the stored int, which is 0 for a slot written as null. Serialization goes
 * through a nested Externalizable carrying the capacity, the flag words and the non-null ints, in
 * that order.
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

public class ArrayChunkIntegerNullable extends ArrayChunkInteger implements IArrayNullable {
    
	private static final long serialVersionUID = -812673566351370443L;
	
    protected final long[] nullable;

    public ArrayChunkIntegerNullable(int size) {
        super(size);
        nullable = ArrayChunkNullable.createNullable(size);
    }

    @Override
    public Integer read(int pos) {
        if (ArrayChunkNullable.isNull(nullable, pos)) {
            return null;
        } else {
            return super.readInt(pos);
        }
    }

    @Override
    public void writeInt(int pos, int v) {
        // Marking the slot non-null here lets a later primitive write replace a null; readExternal
        // uses this path to refill non-null slots.
        super.writeInt(pos, v);
        ArrayChunkNullable.setNotNull(nullable, pos);
    }
    
    @Override
    public void writeIntVolatile(int pos, int v) {
        // The inherited version writes only the data array and would leave the slot's null flag
        // unchanged.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void write(int pos, Object v) {
        if (v == null) {
            // writeInt marks the slot non-null, so setNull must run after it.
            writeInt(pos, 0);
            ArrayChunkNullable.setNull(nullable, pos);
        } else {
            // Delegates to the parent's Integer cast, which dispatches to this class's writeInt
            // and so clears the null flag.
            super.write(pos, v);
        }
    }
    
    @Override
    public boolean compareAndSet(int pos, int expected, int update) {
        throw new UnsupportedOperationException();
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
        // Values are written first, 0 for null slots; then each target whose source is flagged
        // gets null, overwriting that 0. The mapping holds copyLength source/target pairs.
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
        
        ArrayChunkIntegerNullable chunk;
        
        public Serializer() {
            // Nothing
        }
        
        Serializer(ArrayChunkIntegerNullable chunk) {
            this.chunk = chunk;
        }
        
        Object readResolve() throws ObjectStreamException {
            return chunk;
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final ArrayChunkIntegerNullable chunk = this.chunk;
            final int length = chunk.capacity();
            out.writeInt(length);
            // Flags go first so readExternal knows which slots have an int following; null slots
            // add no value bytes.
            chunk.writeFlags(out);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    out.writeInt(chunk.readInt(i));
                }
            }
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int length = in.readInt();
            // Constructing with the stored capacity gives a flag array as long as the writer's, so
            // readFlags reads exactly the words written.
            final ArrayChunkIntegerNullable chunk = new ArrayChunkIntegerNullable(length);
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    chunk.writeInt(i, in.readInt());
                }
            }
            this.chunk = chunk;
        }
        
    }
    
}
