/*
 * Extends the plain int chunk with a LongBuffer bitmap that records, for each position, whether a
 * value is present (bit 1) or null (bit 0). writeInt and addInt set the bit and store the int.
 * write(null) and reset only clear bits, so old ints stay in the IntBuffer but read as null. Java
 * serialization goes through the nested Serializer, which writes the size, the bitmap and then
 * only the non-null values, and rebuilds a chunk from that stream.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;

/**
 * Implementation of a IChunkPrimitiveInt that could hold nullable int values stored in an IntBuffer.
 *
 *
 */
public class BufferChunkPrimitiveIntsNullable
		extends BufferChunkPrimitiveInts
		implements IArrayNullable {

	/**
	 * Presence bitmap: a 0 bit means null, whatever the int buffer holds at that position.
	 */
	protected LongBuffer nulls;

	public BufferChunkPrimitiveIntsNullable() {
		super();
	}

	public BufferChunkPrimitiveIntsNullable(
			int maxSize,
			IBufferAllocator allocator) {
		super(maxSize, allocator);
		// one null bit per position, packed in longs.
		this.nulls = allocator.allocateLongBuffer(Bits.longWordCount(maxSize));
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#isNull(int)
	 */
	@Override
	public boolean isNull(int position) {
		return 0 == Buffers.readBit(this.nulls, position);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#read(int)
	 */
	@Override
	public Integer read(int position) {
		final int nullBit = Buffers.readBit(this.nulls, position);
		if (nullBit == 1) {
			return this.buffer.get(position);
		}
		return null;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#write(int, java.lang.Object)
	 */
	@Override
	public void write(int position, Object value) {
		if (null == value) {
			// Only the bit is cleared; the previous int stays in the buffer but reads as null.
			Buffers.writeBit(this.nulls, position, 0);
		} else {
			this.writeInt(position, ((Integer)value).intValue());
		}
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		Buffers.writeBit(this.nulls, position, 1);
		this.buffer.put(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IArrayNullable#addInt(int, int)
	 */
	@Override
	public void addInt(int position, int addedValue) {
		// A null slot is made non-null and counts as 0, whatever leftover int the buffer still
		// holds.
		int before = isNull(position) ? 0 : this.buffer.get(position);
		Buffers.writeBit(this.nulls, position, 1);
		// Example: a null slot still holding 7 that receives addInt 5 ends with 5, not 12.
		this.buffer.put(position, before + addedValue);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#transfer(com.selsaren.chunk.IWritableTable, int, int[], int)
	 */
	@Override
	public void transfer(
			final IWritableTable table,
			final int columnIdentifier,
			final int[] rowMapping, // pairs of (source row, destination row)
			final int count) {
		// rowMapping holds count pairs, so 2 * count entries are read, with j advancing twice per
		// row. Null rows go through table.write with null rather than writeInt, so the target can
		// record a null.
		for (int from, to, i = 0, j = 0; i < count; i++) {
			from = rowMapping[j++];
			to = rowMapping[j++];

			if (this.isNull(from)) {
				table.write(to, columnIdentifier, null);
			} else {
				table.writeInt(to, columnIdentifier, this.readInt(from));
			}
		}
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#destroy()
	 */
	@Override
	public Runnable destroy() {
		// Combines the parent's deallocator for the int buffer with one for the bitmap into a
		// single Runnable.
		return ActiveCollector.merge(
				super.destroy(),
				new BufferChunkAllocator.BufferDeallocator(this.nulls));
	}
	
	@Override
	public void reset() {
		super.reset();

		// After reset every position reads as null; the int values themselves are left in place.
		Buffers.zeroize(this.nulls);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOnHeapMemoryUsed()
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = super.getOnHeapMemoryUsed();
		footprint += 8; // reference
		footprint += 16; // overhead of buffer
		// Adds 8 bytes per long of the bitmap.
		footprint += Long.BYTES * nulls.capacity();
		return footprint;
	}
	
	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOffHeapMemoryUsed()
	 */
	@Override
	protected long getOffHeapMemoryUsed() {
		return super.getOffHeapMemoryUsed() + (nulls.isDirect() ? DirectBufferAllocator.getAllocatedMemory(nulls) : 0);
	}

	protected void readFlags(ObjectInput in) throws IOException {
		this.nulls = Buffers.readExternalLong(in);
	}

	protected void writeFlags(ObjectOutput out) throws IOException {
		Buffers.writeExternal(this.nulls, out);
	}

	/**
	 * Java serialization writes a Serializer in place of this chunk.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {

		BufferChunkPrimitiveIntsNullable chunk;

		public Serializer() {}

		Serializer(BufferChunkPrimitiveIntsNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * Hands back the rebuilt chunk, so the reader receives a BufferChunkPrimitiveIntsNullable.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		/**
		 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
		 */
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final BufferChunkPrimitiveIntsNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			// Null positions write nothing: a chunk of 4 with positions 1 and 3 null writes 4,
			// then the bitmap, then two ints.
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					out.writeInt(chunk.readInt(i));
				}
			}
		}

		/**
		 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
		 */
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// Builds the chunk with the transient allocator's buffer allocator; readFlags then
			// replaces its fresh bitmap with the stored one.
			final BufferChunkPrimitiveIntsNullable chunk = new BufferChunkPrimitiveIntsNullable(length, Chunks.transientAllocator().getBufferAllocator());
			chunk.readFlags(in);
			// Must skip the same positions and read in the same order as writeExternal, driven by
			// the bitmap just restored.
			for (int i = 0; i < length; i++) {
				if (!chunk.isNull(i)) {
					chunk.writeInt(i, in.readInt());
				}
			}
			this.chunk = chunk;
		}
	}
}
