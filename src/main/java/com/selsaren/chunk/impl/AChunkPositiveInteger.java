package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Chunk of positive integers stored in the narrowest primitive chunk that holds them. A write of a
 * value above the boundary of the internal chunk first swaps it for the wider chunk that
 * {@link #upgrade(int)} returns.
 */
public abstract class AChunkPositiveInteger extends AChunk<Integer> implements IChunkPositiveInteger, Externalizable {

	/** The chunk holding the values, replaced by a wider one when a value does not fit */
	protected volatile IChunkPrimitiveInteger chunk;

	/**
	 * For externalization: the internal chunk is set by {@link #readExternal(ObjectInput)}.
	 */
	public AChunkPositiveInteger() {
	}

	/**
	 * @param chunk the initial internal chunk
	 */
	public AChunkPositiveInteger(IChunkPrimitiveInteger chunk) {
		this.chunk = chunk;
	}

	/**
	 * Returns a chunk with the same capacity and content that holds values of the given order (the
	 * number of value bits), the current chunk if it is already wide enough.
	 *
	 * @param order the number of bits the values need
	 * @return the chunk to use from now on
	 */
	public abstract IChunkPrimitiveInteger upgrade(int order);

	@Override
	public IChunkPrimitiveInteger getInternalChunk() {
		return chunk;
	}

	/**
	 * Makes the internal chunk wide enough for the value: 5 needs order 3, a negative value order 32,
	 * which no chunk accepts.
	 */
	protected IChunkPrimitiveInteger ensureFits(int value) {
		// The chunk is read once into a local, so the check and the returned chunk are the same
		// one.
		IChunkPrimitiveInteger current = this.chunk;
		// E.g. writing 2 into a DirectChunkBits chunk, whose boundary is 1, upgrades it to order
		// 2.
		if (value < 0 || value > current.getBoundary()) {
			final IChunkPrimitiveInteger previous = current;
			current = upgrade(Integer.SIZE - Integer.numberOfLeadingZeros(value));
			// The wider chunk is published before the old one is destroyed, so new readers see the
			// wider chunk.
			this.chunk = current;
			// Readers may still hold the narrower chunk: it is freed once their fences are released.
			ActiveCollector.INSTANCE.register(previous.destroy());
		}
		return current;
	}

	@Override
	public int capacity() {
		return chunk.capacity();
	}

	@Override
	public Integer read(int position) {
		return chunk.readInt(position);
	}

	@Override
	public int readInt(int position) {
		return chunk.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return chunk.readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return chunk.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return chunk.readInt(position);
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public void writeInt(int position, int value) {
		ensureFits(value).writeInt(position, value);
	}

	@Override
	public void write(int position, Object value) {
		writeInt(position, (Integer) value);
	}

	@Override
	public void addInt(int position, int value) {
		// The sum goes through writeInt, so a result above the boundary widens the chunk. The read
		// and write are not atomic.
		writeInt(position, readInt(position) + value);
	}

	@Override
	public void fill(int value) {
		// The chunk is widened once for the fill value, before every position is filled.
		ensureFits(value).fill(value);
	}

	@Override
	public boolean equals(int position, int value) {
		return chunk.readInt(position) == value;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		chunk.transfer(destination, destinationColumn, rowsMapping, numRows);
	}

	@Override
	public void reset() {
		chunk.reset();
	}

	@Override
	public Runnable destroy() {
		// Only the current chunk is destroyed here; each chunk replaced by an upgrade was
		// registered with the collector when it was replaced.
		return chunk.destroy();
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return chunk.isDead();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Its own footprint is on the heap only. The internal chunk is reported as a child, so its
		// memory is counted once.
		return new MemoryStatisticBuilder()
				.withCreatorClass(getClass())
				.withMemoryFootPrint(0, getOnHeapMemoryUsed())
				.withChild(chunk.getMemoryStatistic())
				.build();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header and the chunk reference
		return 16L + 8L;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the internal chunk is written, so it must be serializable itself, e.g.
		// DirectChunkBits through its Serializer.
		out.writeObject(chunk);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The chunk read back becomes the internal chunk as it is, at whatever order it was
		// written.
		this.chunk = (IChunkPrimitiveInteger) in.readObject();
	}

}
