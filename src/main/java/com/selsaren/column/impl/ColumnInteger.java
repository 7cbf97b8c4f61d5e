/*
 * Stores int values for a column as an array of fixed-size chunks that the base class manages
 * through the array hooks below, each of which reads or replaces the single chunks field directly.
 * New chunks come from the allocator chosen by isTransient and start filled with defaultValue.
 * Bulk reads go through transferValuesInLimits. discardChunk swaps a chunk for a shared tombstone
 * and hands back the cleanup task. Serialization writes defaultValue ahead of the base state, so
 * reading must follow the same order.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.TombStoneChunk;
import com.selsaren.column.IColumnInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IDiscardableChunkComponent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnInteger
        extends AChunkedColumn<Integer, IChunkInteger>
        implements IColumnInteger, IDiscardableChunkComponent
{

    protected final static IChunkInteger[] EMPTY_CHUNKS = new IChunkInteger[0];

    protected IChunkInteger[] chunks;
    /**
     * Value given to every cell of a freshly allocated chunk; zero unless the three-argument
     * constructor sets it.
     */
    protected int defaultValue;

    public ColumnInteger() {

    }

    public ColumnInteger(int chunkSize, boolean isTransient) {
        this(chunkSize, 0, isTransient);
    }

    public ColumnInteger(int chunkSize, int defaultValue, boolean isTransient) {
        super(chunkSize, isTransient);
        this.defaultValue = defaultValue;
    }

    @Override
    protected IChunkInteger allocateChunk() {
        return Chunks.allocator(isTransient).allocateChunkInteger(getChunkSize(), defaultValue);
    }

    @Override
    public int getChunkCount() {
        return chunks.length;
    }

    @Override
    protected IChunkInteger[] createChunkArray(int numChunks) {
        return new IChunkInteger[numChunks];
    }

    @Override
    protected IChunkInteger[] getEmptyChunkArray() {
        return EMPTY_CHUNKS;
    }

    @Override
    protected void setChunkArray(IChunkInteger[] chunks) {
        this.chunks = chunks;
    }

    @Override
    protected IChunkInteger getRawChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkInteger getReadableChunk(int chunkId) {
        return chunks[chunkId];
    }

    @Override
    protected IChunkInteger getWritableChunk(int chunkId) {
        return chunks[chunkId];
    }

    /**
     * Copies one int per requested row into valuesBuffer, in the same order as rows, for the first
     * numKeys entries, so both arrays must hold at least numKeys items. For example, with size 10
     * and rows {3, -1, 12}, slot 0 gets row 3's value and slots 1 and 2 get unknownValue.
     */
    public void transferValuesInLimits(final int[] rows, final int[] valuesBuffer, final int numKeys, final int size, final int unknownValue) {
        // Called with true only when the column is not transient.
        ActiveCollector.needsFencing(!isTransient);
        // The array is read into a local once, so every row in this call reads from that same
        // chunk array.
        final IChunkInteger[] chunks = this.chunks;
        for (int i = 0; i < numKeys; i++) {
            final int row = rows[i];
            if (row < 0 || row >= size) {
                // Rows outside of the caller limits get the unknown value
                valuesBuffer[i] = unknownValue;
            } else {
                valuesBuffer[i] = chunks[chunkId(row)].readInt(chunkPosition(row));
            }
        }

    }

    /**
     * Replaces a live chunk with the shared integer tombstone and returns the Runnable that
     * destroy() yields, without running it here. A chunk that already reports dead stays in place,
     * and the empty cleaner is returned instead.
     */
    @Override
    public Runnable discardChunk(int chunkId) {
        IChunkInteger chunk = this.chunks[chunkId];
        if (!chunk.isDead()) {
            this.chunks[chunkId] = TombStoneChunk.INTEGER_INSTANCE;
            return chunk.destroy();
        } else {
            return ActiveCollector.EMPTY_CLEANER;
        }
    }

    @Override
    public boolean isChunkDiscarded(int chunkId) {
        return this.chunks[chunkId].isDead();
    }

    public boolean isTransient() {
        return isTransient;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(defaultValue);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Must mirror writeExternal: defaultValue first, then the base state.
        defaultValue = in.readInt();
        super.readExternal(in);
    }

    @Override
    protected long getFootprint() {
        long footprint = super.getFootprint();
        // The int default adds four bytes.
        footprint += 4;//defaultValue
        return footprint;
    }

}
