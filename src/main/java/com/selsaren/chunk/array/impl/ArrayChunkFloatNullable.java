/*
 * Layers null tracking on the float chunk through a long[] of flags managed by
 * ArrayChunkNullable's static helpers. Every write updates the flags, so read can return null.
 * Writing a null object stores 0 and marks the slot null, and primitive writes mark it non-null.
 * Transfer lets the parent copy values and then replays nulls. Serialization swaps in a nested
 * Externalizable that writes the capacity, the flag words, then the non-null floats only.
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

public class ArrayChunkFloatNullable extends ArrayChunkFloat implements IArrayNullable {
    
	private static final long serialVersionUID = -812673566351370443L;
    
    protected final long[] nullable;

    public ArrayChunkFloatNullable(int size) {
        super(size);
        nullable = ArrayChunkNullable.createNullable(size);
    }

    @Override
    public Float read(int pos) {
        if (ArrayChunkNullable.isNull(nullable, pos)) {
            return null;
        } else {
            return super.readFloat(pos);
        }
    }

    @Override
    public void writeFloat(int pos, float v) {
        // Clearing the flag here is what lets writeFloat replace a null, and readExternal relies
        // on it when refilling non-null slots.
        super.writeFloat(pos, v);
        ArrayChunkNullable.setNotNull(nullable, pos);
    }
    
    @Override
    public void write(int pos, Object v) {
        if (v == null) {
            writeFloat(pos, 0);
            // Order matters: writeFloat has just set the slot non-null, so setNull has to come
            // second.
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
        // The parent copies values first and writes 0 for null slots; then null is written at each
        // target whose source is flagged, overwriting that 0. Example: mapping {2, 5} with
        // copyLength 1 and slot 2 null writes 0.0f and then null to row 5.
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
    
    /**
     * Java serialization calls this on write and stores the Serializer in place of the chunk.
     */
    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }
    
    private static class Serializer implements Externalizable {
        
        ArrayChunkFloatNullable chunk;
        
        public Serializer() {
            // Nothing
        }
        
        Serializer(ArrayChunkFloatNullable chunk) {
            this.chunk = chunk;
        }
        
        /**
         * Hands back the chunk rebuilt by readExternal, so the deserialized object is an
         * ArrayChunkFloatNullable rather than a Serializer.
         */
        Object readResolve() throws ObjectStreamException {
            return chunk;
        }
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final ArrayChunkFloatNullable chunk = this.chunk;
            final int length = chunk.capacity();
            out.writeInt(length);
            chunk.writeFlags(out);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    out.writeFloat(chunk.readFloat(i));
                }
            }
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int length = in.readInt();
            // A new chunk of the stored capacity gets a flag array of the same length the writer
            // used, so readFlags consumes exactly the words written.
            final ArrayChunkFloatNullable chunk = new ArrayChunkFloatNullable(length);
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    chunk.writeFloat(i, in.readFloat());
                }
            }
            this.chunk = chunk;
        }
        
    }

}
