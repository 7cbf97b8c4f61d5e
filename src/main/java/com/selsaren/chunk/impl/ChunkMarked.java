/*
 * Pairs a value chunk with a boolean chunk, so that each row can carry a mark beside its value.
 * Boolean reads and writes go to the flag chunk; every other read, write, add, null test, capacity
 * and transfer call goes to the value chunk. reset and destroy act on both chunks, and destroy
 * merges their two cleanup tasks into one Runnable.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.io.Serializable;

/**A chunk representing an array of objects whose certain entries can be marked by setting
 * the corresponding values in a boolean array to true.
 * 
 *
 * @param <K> Type of object inside the underlying arrays
 */
public class ChunkMarked<K> implements IChunk<K>, Serializable{

	private static final long serialVersionUID = -3318178876328165384L;

	/* Fields */
	/** Underlying object of the chunk-array */
	protected final IChunk<? extends K> objects;
	/** Array of boolean flags that can mark specific objects in the underlying arrays */
	protected final IChunkBoolean flags;

	/** Constructor
	 * @param objects Underlying array of the chunk
	 * @param flags array of booleans marking entries in the underlying array
	 */
	public ChunkMarked(IChunk<? extends K> objects, IChunkBoolean flags){
		// The flags must cover every value row, but they may be longer: 100 values with 128 flags
		// passes, while 128 values with 100 flags throws. The extra flag rows are ignored by
		// capacity().
		if (objects.capacity()>flags.capacity()){
			throw new IllegalArgumentException("Cannot mark "+objects+ " of capacity "+objects.capacity()+ " with "+flags+" of capacity "+flags.capacity());
		}
		this.objects = objects;
		this.flags = flags;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean readBoolean(int position) {
		// Boolean access reads the mark, never the value chunk, even when the value chunk holds
		// booleans.
		return flags.readBoolean(position);
	}
	
	@Override
	public void writeBoolean(int position, boolean value) {
		flags.writeBoolean(position, value);
	}

	@Override
	public boolean isPrimitive() {
		// Reports the value chunk's kind; the flag chunk plays no part.
		return objects.isPrimitive();
	}

	@Override
	public boolean isNull(int position) {
		return objects.isNull(position);
	}

	@Override
	public K read(int position) {
		return objects.read(position);
	}
	
	@Override
	public int readInt(int position) {
		return objects.readInt(position);
	}
	
	@Override
	public long readLong(int position) {
		return objects.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return objects.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return objects.readFloat(position);
	}

	@Override
	public void write(int position, Object value) {
		objects.write(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		objects.writeInt(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		objects.writeLong(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		objects.writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		objects.writeFloat(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		objects.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		objects.addInt(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		objects.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		objects.addFloat(position, addedValue);
	}

	@Override
	public int capacity() {
		// The value chunk's capacity; the constructor check ensures the flags have at least this
		// many rows.
		return objects.capacity();
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// Only the values are moved; the marks are not copied to the destination.
		objects.transfer(destination, destinationColumn, rowsMapping, numRows);
	}

	@Override
	public void reset() {
		// Both chunks are cleared, so a mark cannot outlive the value it was set for.
		objects.reset();
		flags.reset();
	}
	
	@Override
	public Runnable destroy() {
		return destoyer(this);
	}
	
	static Runnable destoyer(ChunkMarked<?> cm) {
		// Both destroy() calls run right away, and their returned tasks are combined by
		// ActiveCollector.merge into the single Runnable handed back to the caller.
		Runnable r1 = cm.objects.destroy();
		Runnable r2 = cm.flags.destroy();
		return ActiveCollector.merge(r1, r2);
	}
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The statistic has two children, values first and then flags, tagged with the runtime
		// class.
		return new MemoryStatisticBuilder()
				.withChildren(this.objects.getMemoryStatistic(),this.flags.getMemoryStatistic())
				.withCreatorClass(getClass())
				.build();
	}

}
