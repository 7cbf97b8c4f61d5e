/*
 * Presents a column of dictionary-encoded values: an integer chunk stores dictionary positions,
 * and every read looks the stored integer up in the dictionary, returning the object itself or a
 * numeric or boolean conversion of it. Writes go only to the integer chunk, so callers write
 * positions, not values. Capacity, reset and destroy act on the integer chunk alone, while the
 * memory figures add up both parts.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

/**
 * Chunk of values from a given dictionary
 *
 * @param <K> Type of object in the dictionary
 */
public class ChunkDictionary<K> extends AChunk<K> {

	/**
	 * Resolves stored integers to values; reset and destroy leave it untouched.
	 */
	protected final IDictionary<K> dictionary;

	/**
	 * Holds one dictionary position per row and alone defines the capacity.
	 */
	protected final IChunkInteger intChunk;

	/**
	 * Constructor
	 *
	 * @param dictionary - The target dictionary
	 * @param intChunk   - The chunk of integers, read by this chunk once mapped by the dictionary
	 */
	public ChunkDictionary(IDictionary<K> dictionary, IChunkInteger intChunk) {
		this.dictionary = dictionary;
		this.intChunk = intChunk;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public void write(int position, Object value) {
		// The value must be a boxed dictionary position, not the value itself: write(3, 7) stores
		// 7, and read(3) then returns dictionary.read(7). The assert runs only when assertions are
		// enabled; otherwise a non-Integer fails at the cast with ClassCastException.
		assert value instanceof Integer;
		writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(int position, int value) {
		intChunk.writeInt(position, value);
	}

	@Override
	public boolean isNull(int position) {
		// Nullness is decided by the dictionary entry, so each call costs a dictionary lookup.
		return read(position) == null;
	}

	@Override
	public boolean readBoolean(int position) {
		return (Boolean) dictionary.read(intChunk.readInt(position));
	}

	@Override
	public int readInt(int position) {
		// The entry is cast to Number, so a non-numeric entry throws ClassCastException.
		return ((Number) dictionary.read(intChunk.readInt(position))).intValue();
	}

	@Override
	public long readLong(int position) {
		return ((Number) dictionary.read(intChunk.readInt(position))).longValue();
	}

	@Override
	public double readDouble(int position) {
		return ((Number) dictionary.read(intChunk.readInt(position))).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) dictionary.read(intChunk.readInt(position))).floatValue();
	}

	@Override
	public int capacity() {
		return this.intChunk.capacity();
	}

	@Override
	public K read(int position) {
		return this.dictionary.read(this.intChunk.readInt(position));
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		this.intChunk.reset();
	}

	@Override
	public Runnable destroy() {
		return this.intChunk.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new MemoryStatisticBuilder()
				.withChildren(this.dictionary.getMemoryStatistic(), this.intChunk.getMemoryStatistic())
				.withCreatorClass(getClass()).build();
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.intChunk.getMemoryStatistic().getOffHeapFootPrint() + this.dictionary.getMemoryStatistic().getOffHeapFootPrint();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header and the two references
		long footprint = 16L;
		// Each reference field adds 8 bytes to the 16-byte header, so the object alone counts 32
		// bytes before the footprints of the integer chunk and the dictionary are added.
		footprint += 8L;
		footprint += 8L;
		footprint += this.intChunk.getMemoryStatistic().getOnHeapFootPrint();

		footprint += this.dictionary.getMemoryStatistic().getOnHeapFootPrint();

		return footprint;
	}
}
