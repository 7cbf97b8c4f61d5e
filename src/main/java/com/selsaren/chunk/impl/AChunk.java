package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.vector.IVector;

/**
 * Base of the chunks. The typed reads, writes and additions that a chunk does not support throw
 * {@link UnsupportedOperationException}: each chunk overrides those of its element type. The
 * memory statistic is built from the on-heap and off-heap footprints that the chunk reports.
 *
 * @param <K> the element type of the chunk
 */
public abstract class AChunk<K> implements IChunk<K> {

	/**
	 * @return the bytes this chunk holds on the heap
	 */
	protected abstract long getOnHeapMemoryUsed();

	/**
	 * @return the bytes this chunk holds outside the heap
	 */
	protected abstract long getOffHeapMemoryUsed();

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The off-heap footprint is passed before the on-heap one.
		return new MemoryStatisticBuilder()
				.withCreatorClass(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.build();
	}

	/**
	 * Copies each (from, to) pair of rowsMapping through the generic read and write.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows pairs, with from at the even index and to at the next, so it
		// needs 2 * numRows entries.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			// Each value is boxed by read and written as an object; primitive chunks override this
			// to skip the boxing.
			destination.write(to, destinationColumn, read(from));
		}
	}

	/**
	 * @param operation the name of the unsupported operation
	 * @return the exception telling that this chunk does not support it
	 */
	protected UnsupportedOperationException unsupported(String operation) {
		return new UnsupportedOperationException(getClass().getSimpleName() + " does not support " + operation);
	}

	@Override
	public boolean readBoolean(int position) {
		// Reading a chunk through another element type throws instead of converting.
		throw unsupported("readBoolean");
	}

	@Override
	public int readInt(int position) {
		throw unsupported("readInt");
	}

	@Override
	public long readLong(int position) {
		throw unsupported("readLong");
	}

	@Override
	public double readDouble(int position) {
		throw unsupported("readDouble");
	}

	@Override
	public float readFloat(int position) {
		throw unsupported("readFloat");
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		throw unsupported("writeBoolean");
	}

	@Override
	public void writeInt(int position, int value) {
		throw unsupported("writeInt");
	}

	@Override
	public void writeLong(int position, long value) {
		throw unsupported("writeLong");
	}

	@Override
	public void writeDouble(int position, double value) {
		throw unsupported("writeDouble");
	}

	@Override
	public void writeFloat(int position, float value) {
		throw unsupported("writeFloat");
	}

	@Override
	public void addInt(int position, int value) {
		throw unsupported("addInt");
	}

	@Override
	public void addLong(int position, long value) {
		throw unsupported("addLong");
	}

	@Override
	public void addDouble(int position, double value) {
		throw unsupported("addDouble");
	}

	@Override
	public void addFloat(int position, float value) {
		throw unsupported("addFloat");
	}

	/**
	 * Chunks that hold vectors override this; the others have no vector to allocate.
	 *
	 * @param size the length of the vector
	 * @return a vector to write into this chunk
	 */
	public IVector allocateVector(int size) {
		throw unsupported("allocateVector");
	}

}
