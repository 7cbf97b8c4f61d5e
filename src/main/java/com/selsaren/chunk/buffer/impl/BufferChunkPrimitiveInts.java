/*
 * Stores full 32-bit ints, one per slot, in an IntBuffer from an IBufferAllocator, with no packing
 * and no nulls. Capacity comes straight from the buffer. Serialization therefore writes only the
 * buffer, and readExternal restores the chunk's size along with it.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.impl.ChunkPrimitiveInteger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.IntBuffer;

/**
 * Chunk of integers stored in an int buffer.
 *
 *
 */
public class BufferChunkPrimitiveInts extends ChunkPrimitiveInteger implements Externalizable {

	protected IntBuffer buffer;

	/**
	 * constructor should be used ONLY by readExternal
	 */
	public BufferChunkPrimitiveInts() {
	}

	public BufferChunkPrimitiveInts(
			int chunkSize,
			IBufferAllocator allocator)
	{
		this.buffer = allocator.allocateIntBuffer(chunkSize);
	}

	public BufferChunkPrimitiveInts(
			int chunkSize,
			IBufferAllocator allocator,
			int initialValue) {
		// Allocates the same way as the two-argument constructor, then sets every slot to
		// initialValue through the inherited fill.
		this.buffer = allocator.allocateIntBuffer(chunkSize);
		this.fill(initialValue);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#capacity()
	 */
	@Override
	public int capacity() {
		return this.buffer.capacity();
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int readInt(int position) {
		return this.buffer.get(position);
	}

	@Override
	public void writeInt(int position, int value) {
		this.buffer.put(position, value);
	}

	@Override
	public int getBoundary() {
		// This is 2^31 - 1, matching the 31-bit order below; any int value is stored unchanged.
		return Integer.MAX_VALUE;
	}

	@Override
	public int getOrder() {
		return 31;
	}

	@Override
	public void reset() {
		// nothing to reset
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#destroy()
	 */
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
		// Estimate made of header, reference and buffer overhead, plus 4 bytes per int for a heap
		// buffer: a heap chunk of 100 ints gives 16 + 8 + 16 + 400 = 440.
		long footprint = 16; // header
		footprint += 8; // reference
		footprint += 16; // overhead of buffer
		if(!buffer.isDirect()) {
			footprint += Integer.BYTES * buffer.capacity();
		}
		return footprint;
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		Buffers.writeExternal(this.buffer, out);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.buffer = Buffers.readExternalInt(in);
	}

}
