/*
 * Stores a table as an array of fixed-size chunks, each a ChunkSet holding every column for a
 * block of rows, and maps each row number to a chunk and an offset with a shift and a mask.
 * Table-level reads and writes take a (row, column) pair, while the nested Column class binds one
 * column index and reaches into the same chunks through its store reference, so both paths share
 * the chunk array, chunk order, mask and transient flag. Reads first tell ActiveCollector whether
 * fencing is needed, and writes do not. Externalization writes the chunk order, the transient flag
 * and the chunk count, then each chunk, and reading restores them in that same order.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IGenericWriter;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.IColumn;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.vector.IVector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

public abstract class AColumnStore extends AColumnChunkSet implements IWritableTable, Externalizable{
	/**
	 * Decides both the fencing signal sent before each read (true only when this is false) and
	 * which allocator Column.allocateVector uses; it is serialized with the store.
	 */
	protected boolean isTransient;

	/**
	 * Leaves isTransient false and the chunk layout to the superclass default; readExternal is
	 * expected to fill them in after this Externalizable no-arg construction.
	 */
	public AColumnStore() {
		super();
	}
	
	public AColumnStore(int chunkSize, boolean isTransient) {
		super(chunkSize);
		this.isTransient = isTransient;
	}
	
	/**
	 * Builds a raw Column over the given column index and casts it to the requested element type,
	 * so a wrong T only fails later, when a value read from the column is used as T.
	 */
	@SuppressWarnings("unchecked")
	public <T> Column<T> wrapColumn(int columnIndex, IAllocationSettings allocationSettings) {
		return (Column<T>) new Column(this, columnIndex, allocationSettings);
	}

	/**
	 * Every accessor splits the row the same way: the high bits (row >>> chunkOrder) pick the
	 * chunk and the low bits (row & chunkMask) give the offset inside it, e.g. chunkOrder 10, mask
	 * 1023, row 2050 gives chunk 2, offset 2; a row past the last chunk throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public boolean isNull(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].isNull(row & chunkMask, column);
	}

	@Override
	public Object read(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].read(row & chunkMask, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].readBoolean(row & chunkMask, column);
	}

	@Override
	public int readInt(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].readInt(row & chunkMask, column);
	}


	@Override
	public long readLong(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].readLong(row & chunkMask, column);
	}


	@Override
	public double readDouble(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].readDouble(row & chunkMask, column);
	}


	@Override
	public float readFloat(int row, int column) {
		ActiveCollector.needsFencing(!isTransient);
		return chunks[row >>> chunkOrder].readFloat(row & chunkMask, column);
	}

	/**
	 * Writes use the same row split as reads but send no fencing signal.
	 */
	@Override
	public void write(int row, int column, Object value) {
		chunks[row >>> chunkOrder].write(row & chunkMask, column, value);
	}


	@Override
	public void writeBoolean(int row, int column, boolean value) {
		chunks[row >>> chunkOrder].writeBoolean(row & chunkMask, column, value);
	}


	@Override
	public void writeInt(int row, int column, int value) {
		chunks[row >>> chunkOrder].writeInt(row & chunkMask, column, value);
	}


	@Override
	public void writeLong(int row, int column, long value) {
		chunks[row >>> chunkOrder].writeLong(row & chunkMask, column, value);
	}


	@Override
	public void writeDouble(int row, int column, double value) {
		chunks[row >>> chunkOrder].writeDouble(row & chunkMask, column, value);
	}


	@Override
	public void writeFloat(int row, int column, float value) {
		chunks[row >>> chunkOrder].writeFloat(row & chunkMask, column, value);
	}
	
	/*
	 * Externalizable implementation method  
	 */

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The stream layout is chunkOrder, isTransient, chunk count, then each chunk's own data;
		// readExternal reads back in exactly this order, so the two must change together.
		out.writeInt(chunkOrder);
		out.writeBoolean(this.isTransient);
		final ChunkSet[] chunks = this.chunks;
		// A store with no chunk array is written with a count of 0 and no chunk data.
		int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for(int cs = 0; cs < numChunks; cs++){
			chunks[cs].writeExternal(out);
		}
	}
	
	/**
	 * Writes the same header as writeExternal(ObjectOutput), but each chunk writes only the
	 * selected columns.
	 */
	public void writeExternal(ObjectOutput out, int[] selectedColumns) throws IOException {
		out.writeInt(chunkOrder);
		out.writeBoolean(this.isTransient);
		final ChunkSet[] chunks = this.chunks;
		int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for(int cs = 0; cs < numChunks; cs++){
			chunks[cs].writeExternal(out, selectedColumns);
		}
		
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int splitOrder = in.readInt();
		this.chunkOrder = splitOrder;
		// Rebuilds the offset mask from the order, e.g. order 10 gives 1023, so row addressing
		// matches the layout that was written.
		this.chunkMask = (1 << chunkOrder) - 1;
		boolean isTransient = in.readBoolean();
		this.isTransient = isTransient;
		int numChunks = in.readInt();
		// With a count of 0 the chunks field is not assigned and keeps whatever value it already
		// had.
		if(numChunks > 0){
			this.chunks = new ChunkSet[numChunks];
			for(int cs = 0; cs < numChunks; cs++){
				this.chunks[cs] = new ChunkSet();
				this.chunks[cs].readExternal(in);
			}			
		}
		
	}	

	/**
	 * A single-column view: every call reads the store's current chunks, order and mask on each
	 * access, so it follows the store rather than holding a copy of the chunk array.
	 */
	public static class Column<K extends Object> implements IColumn<K>, IGenericWriter<Object, K>, Serializable{
		private static final long serialVersionUID = 1L;
		protected final AColumnStore store;
		protected final int index;
		protected final IAllocationSettings allocationSettings;

		public Column(AColumnStore store, int index, IAllocationSettings allocationSettings) {
			super();
			this.store = store;
			this.index = index;
			this.allocationSettings = allocationSettings;
		}

		@Override
		public int ensureCapacity(int capacity) {
			return store.ensureCapacity(capacity);
		}

		/**
		 * Grows at least geometrically: capacity 100 with target 150 asks for max(150, 200) = 200,
		 * and a target at or below the current capacity returns it without allocating.
		 */
		@Override
		public int growCapacity(int targetCapacity) {
			final int capacity = getCapacity();
			if (capacity < targetCapacity) {
				return ensureCapacity(Math.max(targetCapacity, capacity << 1));
			}
			return capacity;
		}

		@Override
		public int getCapacity() {
			return store.capacity();
		}

		@Override
		public boolean isNull(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].isNull(row & store.chunkMask, index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public K read(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return (K) store.chunks[row >>> store.chunkOrder].read(row & store.chunkMask, index);
		}

		@Override
		public boolean readBoolean(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readBoolean(row & store.chunkMask, index);
		}

		@Override
		public int readInt(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readInt(row & store.chunkMask, index);
		}


		@Override
		public long readLong(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			// With assertions enabled, a missing chunk fails here with the chunk number and column
			// index instead of a bare NullPointerException.
			assert store.chunks[row >>> store.chunkOrder] != null : (row >>> store.chunkOrder) + " " + index;
			return store.chunks[row >>> store.chunkOrder].readLong(row & store.chunkMask, index);
		}


		@Override
		public double readDouble(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readDouble(row & store.chunkMask, index);
		}


		@Override
		public float readFloat(int row) {
			AColumnStore store = this.store;
			ActiveCollector.needsFencing(!store.isTransient);
			return store.chunks[row >>> store.chunkOrder].readFloat(row & store.chunkMask, index);
		}

		@Override
		public void write(int row, Object value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].write(row & store.chunkMask, index, value);
		}


		@Override
		public void writeBoolean(int row, boolean value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeBoolean(row & store.chunkMask, index, value);
		}


		@Override
		public void writeInt(int row, int value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeInt(row & store.chunkMask, index, value);
		}


		@Override
		public void writeLong(int row, long value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeLong(row & store.chunkMask, index, value);
		}


		@Override
		public void writeDouble(int row, double value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeDouble(row & store.chunkMask, index, value);
		}


		@Override
		public void writeFloat(int row, float value) {
			AColumnStore store = this.store;
			store.chunks[row >>> store.chunkOrder].writeFloat(row & store.chunkMask, index, value);
		}

		/**
		 * The add* methods bypass the ChunkSet accessors and update the column's own chunk in
		 * place at the row offset.
		 */
		@Override
		public void addLong(int position, long addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = index;
			chunk.getChunks()[column].addLong(addr, addedValue);
		}

		@Override
		public void addInt(int position, int addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = index;
			chunk.getChunks()[column].addInt(addr, addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = index;
			chunk.getChunks()[column].addDouble(addr, addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			AColumnStore store = this.store;
			ChunkSet chunk = store.chunks[position >>> store.chunkOrder];
			int addr = position & store.chunkMask;
			int column = index;
			chunk.getChunks()[column].addFloat(addr, addedValue);
		}

		/**
		 * The column's chunk must be an IDecoratedArray, or this cast throws ClassCastException;
		 * setDecoratedValue has the same requirement.
		 */
		@Override
		public Object getDecoratedValue(int position) {
			AColumnStore store = this.store;
			IDecoratedArray<?, ?> chunk = (IDecoratedArray<?, ?>) store.chunks[position >>> store.chunkOrder].getChunks()[index];
			return chunk.getDecoratedValue(position & store.chunkMask);
		}

		@Override
		public void setDecoratedValue(int position, Object value) {
			AColumnStore store = this.store;
			IDecoratedArray<Object, ?> chunk = (IDecoratedArray<Object, ?>) store.chunks[position >>> store.chunkOrder].getChunks()[index];
			chunk.setDecoratedValue(position & store.chunkMask, value);
		}

		/**
		 * The allocator is chosen by the store's transient flag, then narrowed by this column's
		 * allocation settings.
		 */
		@Override
		public IVector allocateVector(int size) {
			return Chunks.allocator(store.isTransient).getVectorAllocator(allocationSettings).allocateNewVector(size);
		}

		public IAllocationSettings getAllocationSettings() {
			return allocationSettings;
		}

		/**
		 * Adds one child statistic per chunk, taken from this column's array within that chunk,
		 * under a node named "column" tagged with the index.
		 */
		@Override
		public IMemoryStatistic getMemoryStatistic() {
			IMemoryStatisticBuilder builder = new MemoryStatisticBuilder();
			
			for (int i = 0; i < store.chunks.length; i++) {
				builder.withChild(store.chunks[i].chunks[index].getMemoryStatistic());
			}
			
			return builder
					.withName("column")
					.withCreatorClass(getClass())
					.withAttribute("index", index)
					.build();
		}
	}
}
