package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.util.Arrays;

/**
 * {@link IChunk} implementation that delegates chunks and perform mapping of rows.<br>
 * Provide a {@link IRowMapping} to perform said mapping.<br>
 * The {@link IRowMapping} is generally a sparse representation of all the valid rows in the delegated chunk.<br>
 * All methods of this class map the requested row to the delegated chunk then forwards the call.<br>
 *
 *
 * @param <K> Type handled by the underlying chunk.
 * @param <ChunkType> Type of the underlying chunk.
 */
public class SparseChunk<K, ChunkType extends IChunk<K>> implements IChunk<K> {
	protected final ChunkType underlying;
	protected final IRowMapping mapping;

	/**
	 * Create a {@link SparseChunk}.<br>
	 * Rows are mapped before reading from or writing to the underlying chunk.<br>
	 *
	 * @param underlying Chunk to delegate read/transfer operations to.
	 * @param mapping Mapping providing a epochRow (int) for a (int) realtimeRow.
	 */
	public SparseChunk(ChunkType underlying, IRowMapping mapping) {
		// Nesting is excluded, so a single mapping lookup always reaches the stored row.
		assert !(underlying instanceof SparseChunk);
		this.underlying = underlying;
		this.mapping = mapping;
	}

	/**
	 * Return the column used to store and access the underlying data.
	 *
	 * @return the column used to store and access the underlying data.
	 */
	public ChunkType getUnderlying() {
		return underlying;
	}

	@Override
	public boolean isNull(int p) {
		// Every access maps p first. An unmapped row throws DiscardedEpochException from the
		// mapping.
		return underlying.isNull(mapping.get(p));
	}

	@Override
	public int capacity() {
		// this is just a mapping, the real capacity does not change
		// unless we mess with the value table.
		return underlying.capacity();
	}

	@Override
	public K read(int p) {
		return underlying.read(mapping.get(p));
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// A new array leaves the caller's rowsMapping untouched. Even entries (sources) are
		// remapped and odd entries (destinations) are copied. For example, {3,0,7,1} with 3→10 and
		// 7→12 gives {10,0,12,1}. Entries past 2*numRows stay 0.
		final int[] compositeRowsMapping = new int[rowsMapping.length];
		for (int i = 0; i < 2 * numRows; i += 2) {
			// apply our sparse-chunk row mapping to the provided row mapping
			// that is, forwarded the call + pass on the requested row mapping
			compositeRowsMapping[i] = mapping.get(rowsMapping[i]);
			compositeRowsMapping[i + 1] = rowsMapping[i + 1];
			assert compositeRowsMapping[i] >= 0 : Arrays.toString(rowsMapping) + " " + mapping;
		}

		underlying.transfer(destination, destinationColumn, compositeRowsMapping, numRows);
	}

	@Override
	public Runnable destroy() {
		return destoyer(this);
	}

	static Runnable destoyer(SparseChunk<?,?> sc) {
		// This chunk owns both the underlying chunk and the mapping. Both are destroyed and their
		// cleaners merged, so running the result releases both.
		final Runnable r1 = sc.underlying.destroy();
		final Runnable r2 = sc.mapping.destroy();
		return ActiveCollector.merge(r1, r2);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder().withChildren(new IMemoryStatistic[] {underlying.getMemoryStatistic(), mapping.getMemoryStatistic()}).withCreatorClass(getClass()).build();
	}

	@Override
	public boolean readBoolean(int p) {
		return underlying.readBoolean(mapping.get(p));
	}

	@Override
	public int readInt(int p) {
		return underlying.readInt(mapping.get(p));
	}

	@Override
	public long readLong(int p) {
		return underlying.readLong(mapping.get(p));
	}


	@Override
	public double readDouble(int p) {
		return underlying.readDouble(mapping.get(p));
	}

	@Override
	public float readFloat(int p) {
		return underlying.readFloat(mapping.get(p));
	}

	@Override
	public boolean isPrimitive() {
		return underlying.isPrimitive();
	}

	@Override
	public boolean isDead() {
		// Always reported alive, whatever the state of the underlying chunk.
		return false;
	}

	@Override
	public void reset() {
		// Only reset is refused. The write and add methods below still reach the underlying chunk
		// through the mapping.
		throw new UnsupportedOperationException("Sparse chunks are read-only.");
	}

	@Override
	public void write(int p, Object v) {
		// Only rows already mapped can be written; an unmapped row throws before the write
		// happens.
		underlying.write(mapping.get(p), v);
	}

	@Override
	public void writeBoolean(int p, boolean v) {
		underlying.writeBoolean(mapping.get(p), v);
	}

	@Override
	public void writeInt(int p, int v) {
		underlying.writeInt(mapping.get(p), v);
	}

	@Override
	public void writeLong(int p, long v) {
		underlying.writeLong(mapping.get(p), v);
	}

	@Override
	public void writeDouble(int p, double v) {
		underlying.writeDouble(mapping.get(p), v);
	}

	@Override
	public void writeFloat(int p, float v) {
		underlying.writeFloat(mapping.get(p), v);
	}

	@Override
	public void addLong(int p, long v) {
		underlying.addLong(mapping.get(p), v);
	}

	@Override
	public void addInt(int p, int v) {
		underlying.addInt(mapping.get(p), v);
	}

	@Override
	public void addDouble(int p, double v) {
		underlying.addDouble(mapping.get(p), v);
	}

	@Override
	public void addFloat(int p, float v) {
		underlying.addFloat(mapping.get(p), v);
	}

}
