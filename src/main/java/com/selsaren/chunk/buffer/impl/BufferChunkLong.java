/*
 * Holds a fixed-size column of primitive longs in a LongBuffer from an IBufferAllocator, which may
 * be on the heap or direct. Positions are never null. Reads convert the stored long to the
 * requested type, and transfer copies rows into another table using source and target pairs. The
 * class externalizes itself as just the buffer, so after reading, the capacity comes from the
 * restored buffer.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.LongBuffer;

public class BufferChunkLong extends AChunk<Long> implements IChunkLong, Externalizable {
	private static final long serialVersionUID = -7091257196552339111L;

	protected LongBuffer buffer;

	public BufferChunkLong() {}

	public BufferChunkLong(int chunkSize, IBufferAllocator allocator) {
		buffer = allocator.allocateLongBuffer(chunkSize);
	}

	public BufferChunkLong(int chunkSize, IBufferAllocator allocator, long initialValue) {
		buffer = allocator.allocateLongBuffer(chunkSize);
		// fill runs right after allocation, so every slot starts at initialValue.
		fill(initialValue);
	}

	@Override
	public boolean isNull(int position) {
		return false;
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
	public int capacity() {
		return buffer.capacity();
	}

	@Override
	public Long read(int position) {
		return buffer.get(position);
	}

	@Override
	public long readLong(int position) {
		return buffer.get(position);
	}

	@Override
	public double readDouble(int position) {
		// Conversions follow Java widening rules. Longs beyond 2^53 in magnitude may round in a
		// double, and a float keeps about 24 bits of precision.
		return (double) buffer.get(position);
	}

	@Override
	public float readFloat(int position) {
		return (float) buffer.get(position);
	}

	@Override
	public void write(int position, Object value) {
		// The cast unboxes, so value must be a Long. A null or another boxed type fails with an
		// exception.
		buffer.put(position, (long) value);
	}

	@Override
	public void writeLong(int position, long value){
		buffer.put(position, value);
	}

	@Override
	public void addLong(int position, long addedValue){
		long before = buffer.get(position);
		// The sum wraps on overflow: Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
		buffer.put(position, before + addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;

		for (int i = 0; i < numRows; i++){
			// Pairs are read from rowsMapping as source then target, so it needs 2 * numRows
			// entries.
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, readLong(from));
		}
	}

	@Override
	public void fill(long value) {
		for (int i = 0, length = capacity(); i < length; i++){
			buffer.put(i, value);
		}
	}

	@Override
	public void reset() {}

	@Override
	public Runnable destroy() {
		return new BufferChunkAllocator.BufferDeallocator(buffer);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// this
		long footprint = 16L;
		footprint += 8L;

		// buffer
		footprint += 16L;
		footprint += 16L;

		// A heap buffer adds 8 bytes per long to the fixed 56. For example, 1024 longs give 56 +
		// 8192 = 8248 bytes. A direct buffer is reported by getOffHeapMemoryUsed.
		if (!buffer.isDirect()) {
			footprint += Long.BYTES * buffer.capacity();
		}

		return footprint;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.buffer = Buffers.readExternalLong(in);
	}

}
