/*
 * Extends the long column with a bitmap of one bit per position, kept in a second LongBuffer. A
 * set bit means the position holds a value and a cleared bit means null. writeLong and addLong
 * always set the bit, while write(null) clears it and leaves the stored long in place. Transfer,
 * reads and serialization consult the bitmap before touching values. On Java serialization the
 * chunk is replaced by a private Serializer, which streams the length, the bitmap and the present
 * longs only, then rebuilds a chunk from a transient allocator.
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

public class BufferChunkLongNullable extends BufferChunkLong implements IArrayNullable {
	private static final long serialVersionUID = -7091257196552339111L;

	protected LongBuffer nulls;

	public BufferChunkLongNullable(){}

	public BufferChunkLongNullable(int chunkSize, IBufferAllocator allocator) {
		super(chunkSize, allocator);
		// The bitmap is sized separately from the values, using Bits.longWordCount(chunkSize)
		// words.
		nulls = allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(int position) {
		return 0 == Buffers.readBit(nulls, position);
	}

	@Override
	public Long read(int position) {
		int nullBit = Buffers.readBit(nulls, position);
		// A cleared bit makes the stored long irrelevant, so null is returned whatever the buffer
		// holds.
		if (nullBit == 1){
			return buffer.get(position);
		}
		return null;
	}

	@Override
	public void write(int position, Object value) {
		if (null == value){
			// Clearing the bit is enough to make the position null. The previous long is not
			// overwritten.
			Buffers.writeBit(nulls, position, 0);
		} else {
			writeLong(position, (Long) value);
		}
	}

	@Override
	public void writeLong(int position, long value){
		// Setting the bit is what turns a null position back into a value. Without it, read would
		// still return null.
		Buffers.writeBit(nulls, position, 1);
		buffer.put(position, value);
	}

	@Override
	public void addLong(int position, long addedValue){
		// A null slot counts as zero, so adding to it yields just the added value.
		long before = isNull(position) ? 0L : buffer.get(position);
		Buffers.writeBit(nulls, position, 1);
		buffer.put(position, before + addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;

		for (int i = 0; i < numRows; i++){
			// Entries are consumed two at a time, source then target. For example, {3, 8} with
			// numRows 1 copies row 3 into row 8, writing null there if row 3 is null.
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			if (isNull(from)){
				destination.write(to, destinationColumn,  null);
			} else {
				destination.writeLong(to, destinationColumn, readLong(from));
			}
		}
	}

	@Override
	public Runnable destroy() {
		// The Runnable returned by ActiveCollector.merge covers both the value buffer released by
		// the parent and the nulls bitmap.
		return ActiveCollector.merge(
				super.destroy(),
				new BufferChunkAllocator.BufferDeallocator(nulls)
			);
	}

	@Override
	public void reset() {
		super.reset();
		// After reset, every position reads as null, even though the parent leaves the stored
		// longs as they were.
		Buffers.zeroize(nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = super.getOnHeapMemoryUsed();

		// in onHeap
		footprint += 8L; // the nulls reference

		// buffer 'nulls'
		footprint += 16L;
		
		// Only a heap bitmap adds its words, at 8 bytes each. A direct bitmap is counted off-heap.
		if (!nulls.isDirect()){
			footprint += Long.BYTES * nulls.capacity();
		}

		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return super.getOffHeapMemoryUsed()
				+ (nulls.isDirect() ? DirectBufferAllocator.getAllocatedMemory(nulls) : 0);
	}

	protected void readFlags(ObjectInput in) throws IOException {
		nulls = Buffers.readExternalLong(in);
	}

	protected void writeFlags(ObjectOutput out) throws IOException {
		Buffers.writeExternal(nulls, out);
	}

	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {

		BufferChunkLongNullable chunk;

		public Serializer(){}

		Serializer(BufferChunkLongNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final BufferChunkLongNullable chunk = this.chunk;
			// The capacity goes first so the reader can allocate a chunk of that size before
			// reading the bitmap.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++){
				if (!chunk.isNull(i)){
					out.writeLong(chunk.readLong(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			BufferChunkLongNullable chunk = new BufferChunkLongNullable(length, Chunks.transientAllocator().getBufferAllocator());
			// This must run before the loop, which depends on the restored bits to match each
			// streamed long to its position.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++){
				if (!chunk.isNull(i)){
					chunk.writeLong(i, in.readLong());
				}
			}
			// readResolve later hands this rebuilt chunk back in place of the Serializer.
			this.chunk = chunk;
		}

	}

}
