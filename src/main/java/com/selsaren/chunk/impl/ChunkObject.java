/*
 * Stores arbitrary objects in a fixed Java array sized at construction, where null marks an empty
 * row. Typed reads cast the stored object to Boolean or Number and convert it; typed writes box
 * the primitive and store it through write. destroy returns a task that clears the array through a
 * weak reference. Memory statistics gather the children of stored objects that report their own,
 * count block vectors with the same address once, and fall back to the inherited statistic when no
 * child is found.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.vector.impl.ABlockVector;
import com.selsaren.vector.impl.AFixedBlockVector;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Array based implementation of IChunk for the generic Object type
 *
 * @param <K> Type of object of the underlying array
 */
public class ChunkObject<K> extends AChunk<K> implements IArrayNullable, Serializable {
	private static final long serialVersionUID = 4369823048304684430L;
	/**
	 * capacity() is this array's length, which never changes.
	 */
	protected final K[] objects;

	/**
	 * @param chunkSize size of allocated chunk
	 */
	@SuppressWarnings("unchecked")
	public ChunkObject(int chunkSize) {
		// The array is created as Object[] and cast, which erasure permits; its runtime type stays
		// Object[].
		objects = (K[]) new Object[chunkSize];
	}

	@Override
	public boolean isNull(int position) {
		// A null slot is an empty row; reset and the destroy task both produce it.
		return null == objects[position];
	}

	@Override
	public int capacity() {
		return objects.length;
	}

	@Override
	public K read(int position) {
		return objects[position];
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}
	

	@Override
	public boolean readBoolean(int position) {
		return (Boolean) read(position);
	}

	@Override
	public int readInt(int position) {
		// The Number cast converts any numeric box: a stored Long 5 read with readInt gives 5. A
		// null row throws NullPointerException, and a non-number throws ClassCastException.
		return ((Number) read(position)).intValue();
	}
	
	@Override
	public long readLong(int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(int position) {
		return ((Number) read(position)).floatValue();
	}

	// writes

	@SuppressWarnings("unchecked")
	@Override
	public void write(int position, Object value) {
		objects[position] = (K) value;
	}
	
	@Override
	public void writeBoolean(int position, boolean value) {
		// The primitive is autoboxed, so writeInt(0, 3) stores an Integer, and readLong(0) later
		// returns 3 through Number.
		write(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		write(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		write(position, value);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds interleaved (source, destination) pairs: with numRows 2 and {4, 0, 7,
		// 1}, row 4 goes to destination row 0 and row 7 to row 1, so at least 2 * numRows entries
		// are read.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.write(to, destinationColumn, this.read(from));
		}
	}

	@Override
	public void reset() {
		Arrays.fill(objects, null);
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}
	
	static Runnable destroyer(ChunkObject<?> cm) {
		// Only a weak reference is captured, so the task does not keep the array reachable; once
		// the array is collected the task does nothing, and otherwise it nulls every slot.
		var objs = new WeakReference<Object[]>(cm.objects);
		return ()-> {
			Object o = null;
			if((o = objs.get()) != null) {
				Arrays.fill((Object[]) o, null);
			}
		};
	}


	// utils

	/**
	 * @param position  where the value is to be tested
	 * @param testedValue test value to compare with
	 * @return whether the test value is the same as the one of the array at {@code position}
	 */
	public boolean equals(int position, K testedValue) {
		final K storedValue = objects[position];
		// Null matches only null; otherwise the tested value's equals decides.
		return testedValue == null ? storedValue == null : testedValue.equals(storedValue);
	}



	@Override
	protected long getOnHeapMemoryUsed() {
		// Object header and the array reference
		long footprint = 16L;
		// Estimate: 16 header plus 8 reference for the chunk, then 16 header plus 8 per slot for
		// the array, so 100 slots give 16 + 8 + 16 + 800 = 840 bytes; the stored objects are not
		// counted here.
		footprint += 8L;

		// objs array
		footprint += 16L;
		footprint += 8 * objects.length;

		return footprint;
	}
	
	final static ConcurrentHashMap<Long, Boolean> blocks = new ConcurrentHashMap<>();
	final static AtomicInteger nbrBlocks = new AtomicInteger(0);
	
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		if(this.objects != null) {
			IMemoryStatisticBuilder mb = new MemoryStatisticBuilder();
			// Block addresses already counted, so vectors that share one block add its statistic
			// only once.
			final TLongSet addresses = new TLongHashSet();
			
			for(K o: objects) {
				if(o instanceof IMemoryMonitored) {
					final IMemoryStatistic stats = ((IMemoryMonitored)o).getMemoryStatistic();
					if(o instanceof ABlockVector || o instanceof AFixedBlockVector) {
						// Block vectors sharing the same block are only counted once
						IStatisticAttribute addressAtt = stats.getChildren().iterator().next().getAttributes().get("address");
						if(addressAtt != null && addresses.add(addressAtt.asLong())) {
							mb.withChild(stats);
						}
					} else {
						mb.withChild(stats);
					}
				} 
			}
			final IMemoryStatistic statistic = mb.withCreatorClass(getClass()).build();
			// If no stored object contributed a child, the inherited statistic is returned
			// instead.
			if(statistic.getChildren() != null && !statistic.getChildren().isEmpty()) {
				return statistic;
				
			} 
			
		}
		
		return super.getMemoryStatistic(); 
	}

	@Override
	public long getOffHeapMemoryUsed() {
		// All storage is the on-heap array, so nothing is reported off heap.
		return 0;
	}

}
