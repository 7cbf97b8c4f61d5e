/*
 * Stores a fixed-size column of floats in the buffer inherited from BufferChunkFloat, and adds a
 * bitmap in a LongBuffer that marks which positions hold a value. A set bit means present and a
 * cleared bit means null. Every typed write and add sets the bit, while write(null) only clears
 * it. Reads, transfers and serialization all check the bitmap first. Java serialization swaps the
 * chunk for a private Serializer. The Serializer writes the length, the bitmap and then only the
 * present floats, and rebuilds the chunk from them on read.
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

public class BufferChunkFloatNullable extends BufferChunkFloat implements IArrayNullable {

	protected LongBuffer nulls;

	public BufferChunkFloatNullable(){}

	public BufferChunkFloatNullable(int chunkSize, IBufferAllocator allocator) {
		super(chunkSize, allocator);
		// Holds one bit per position, packed into as many longs as Bits.longWordCount returns for
		// chunkSize.
		nulls = allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(int position) {
		return 0 == Buffers.readBit(nulls, position);
	}

	@Override
	public Float read(int position) {
		int nullBit = Buffers.readBit(nulls, position);
		// Bit 1 means present. With bit 0 the float still in the buffer may be stale, so it is
		// ignored.
		if (nullBit == 1){
			return buffer.get(position);
		}
		return null;
	}

	@Override
	public void write(int position, Object value) {
		if (null == value){
			// Only the bit is cleared. The old float stays in the buffer, hidden by read and
			// isNull until a typed write sets the bit again.
			Buffers.writeBit(nulls, position, 0);
		} else {
			writeFloat(position, (Float) value);
		}
	}

	@Override
	public void addFloat(int position, float addedValue){
		// A null slot counts as zero, so adding to it ignores whatever float is still stored
		// there.
		float before = isNull(position) ? 0f : buffer.get(position);
		Buffers.writeBit(nulls, position, 1);
		buffer.put(position, before + addedValue);
	}

	@Override
	public void writeFloat(int position, float value){
		Buffers.writeBit(nulls, position, 1);
		buffer.put(position, value);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;

		for (int i = 0; i < numRows; i++){
			// rowsMapping holds interleaved pairs, source then target, so it needs at least 2 *
			// numRows entries. For example, {5, 0, 7, 1} copies row 5 to row 0 and row 7 to row 1.
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			if (isNull(from)){
				destination.write(to, destinationColumn,  null);
			} else {
				destination.writeFloat(to, destinationColumn, readFloat(from));
			}
		}
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.merge(
				super.destroy(),
				new BufferChunkAllocator.BufferDeallocator(nulls)
			);
	}

	@Override
	public void reset() {
		super.reset();
		// Clearing every word marks all positions null.
		Buffers.zeroize(nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = super.getOnHeapMemoryUsed();

		// in onHeap
		footprint += 8L; // the nulls reference

		// buffer 'nulls'
		footprint += 16L;
		
		// A heap bitmap adds 8 bytes per word, so 16 words add 128. A direct bitmap is counted in
		// getOffHeapMemoryUsed instead.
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

		BufferChunkFloatNullable chunk;

		public Serializer(){}

		Serializer(BufferChunkFloatNullable chunk) {
			this.chunk = chunk;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final BufferChunkFloatNullable chunk = this.chunk;
			// Floats follow the bitmap in position order, so a null position costs nothing in the
			// stream beyond its bit.
			final int length = chunk.capacity();
			out.writeInt(length);
			chunk.writeFlags(out);
			for (int i = 0; i < length; i++){
				if (!chunk.isNull(i)){
					out.writeFloat(chunk.readFloat(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			BufferChunkFloatNullable chunk = new BufferChunkFloatNullable(length, Chunks.transientAllocator().getBufferAllocator());
			// This replaces the bitmap the constructor allocated. It must come before the loop,
			// because the loop reads the restored bits to learn which floats the stream holds.
			chunk.readFlags(in);
			for (int i = 0; i < length; i++){
				if (!chunk.isNull(i)){
					chunk.writeFloat(i, in.readFloat());
				}
			}
			this.chunk = chunk;
		}

	}

}
