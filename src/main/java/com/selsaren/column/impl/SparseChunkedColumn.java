/*
 * Keeps a chunk array whose slots may stay null, so only chunks that have been written take
 * memory. allocateChunk returns null, which leaves slots empty. Reads of a null or out-of-range
 * slot get a shared empty chunk that reports every position as null. The first write to a slot
 * builds its chunk through chunkFactory, using the column's chunk size, transience and allocation
 * settings.
 */
package com.selsaren.column.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFactory;
import com.selsaren.chunk.IGenericWriter;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;

public class SparseChunkedColumn<K>
        extends ChunkedColumn<K> {

    public static final int DEFAULT_CHUNK_SIZE = 256;

    public SparseChunkedColumn() {
    }

    public SparseChunkedColumn(IChunkFactory chunkFactory, int chunkSize, boolean isTransient,
            IAllocationSettings allocationSettings) {
        super(chunkFactory, chunkSize, isTransient, allocationSettings);
    }

    public SparseChunkedColumn(int dataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        super(dataType, chunkSize, isTransient, allocationSettings);
    }

    /**
     * Defaults the data type to Types.TYPE_OBJECT.
     */
    public SparseChunkedColumn(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        this(Types.TYPE_OBJECT, chunkSize, isTransient, allocationSettings);
    }

    @Override
    protected IChunk<K> allocateChunk() {
        return null;
    }

    @Override
    protected IChunk<K> getReadableChunk(int chunkId) {
        IChunk<K>[] chunks = this.chunks;
        // Out-of-range and null slots both read as the empty singleton. For example, with 4 slots,
        // chunkId 7 or a never-written slot 2 yields an all-null chunk rather than an exception or
        // null.
        IChunk<K> chunk = chunkId < chunks.length ? chunks[chunkId] : EmptyChunk.getSingleton();
        return chunk != null ? chunk : EmptyChunk.getSingleton();
    }

    @Override
    protected IChunk<K> getWritableChunk(int chunkId) {
        // Unlike reads there is no bounds check here: chunkId must be below the array length, or
        // indexing throws ArrayIndexOutOfBoundsException.
        IChunk<K>[] chunks = this.chunks;
        IChunk<K> chunk = chunks[chunkId];
        if (chunk == null) {
            // Chunks are created lazily on first write
            chunks[chunkId] = chunk = (IChunk<K>) chunkFactory.createChunk(getChunkSize(), isTransient, allocationSettings);
        }
        return chunk;
    }

    /**
     * Read-only placeholder with capacity zero, every position null and no memory counted. Any
     * write, transfer or vector allocation throws UnsupportedOperationException. destroy returns
     * the empty cleaner.
     */
    protected static final class EmptyChunk<K>
            extends AChunk<K>
            implements IChunk<K>, IGenericWriter<Object, K> {
        @Override
        public int capacity() {
            return 0;
        }

        @Override
        public boolean isNull(int position) {
            return true;
        }

        @Override
        public boolean isPrimitive() {
            return false;
        }

        @Override
        public boolean isDead() {
            return false;
        }

        @Override
        public K read(int position) {
            return null;
        }

        @Override
        public Object getDecoratedValue(int position) {
            return null;
        }

        @Override
        public void write(int position, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setDecoratedValue(int position, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected long getOffHeapMemoryUsed() {
            return 0;
        }

        @Override
        protected long getOnHeapMemoryUsed() {
            return 0;
        }

        /**
         * One instance is shared by all columns; getSingleton returns it under any element type,
         * since it never stores a value.
         */
        public static final EmptyChunk singleton = new EmptyChunk();

        public static <T> IChunk<T> getSingleton() {
            return singleton;
        }

        @Override
        public void reset() {
        }

        @Override
        public Runnable destroy() {
            return ActiveCollector.EMPTY_CLEANER;
        }

        @Override
        public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        	throw new UnsupportedOperationException();
        }

		@Override
		public IVector allocateVector(int size) {
			throw new UnsupportedOperationException();
		}
    }
}
