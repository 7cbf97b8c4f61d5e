/*
 * Packs unsigned 4-bit values, eight per int, into an IntBuffer from an IBufferAllocator and
 * serves them as a chunk whose values are never null. readInt and writeInt share one layout:
 * position >>> 3 picks the int and position & 7 picks the nibble, lowest bits first. The requested
 * size is kept apart in chunkSize because the buffer is rounded up to whole ints, and chunkSize is
 * serialized ahead of the buffer.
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
 * Implementation of a IChunkPrimitiveInt that store unsigned 4 bits numbers in an int buffer.
 *
 *
 */
public final class BufferChunkPrimitiveHexa extends ChunkPrimitiveInteger implements Externalizable {

	protected IntBuffer buffer;
	protected int chunkSize;

	/**
	 * constructor should be used ONLY by readExternal
	 */
	public BufferChunkPrimitiveHexa() {
	}

	public BufferChunkPrimitiveHexa(
			int chunkSize,
			IBufferAllocator allocator)
	{
		// Rounds chunkSize up to a power of two, then allots one int per eight values, at least
		// one: 10 becomes 16 and a 2-int buffer, while 8 stays 8 and gives 1 int.
		final int capacity = chunkSize == Integer.highestOneBit(chunkSize) 
				? chunkSize 
				: 
				Integer.highestOneBit(chunkSize) << 1;
		final int bufferSize = Math.max(1, capacity >>> 3);
		this.buffer = allocator.allocateIntBuffer(bufferSize);
		this.chunkSize = chunkSize;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#capacity()
	 */
	@Override
	public int capacity() {
		// Returns the requested size, so a chunk built with 10 reports 10 even though 16 nibbles
		// fit.
		return this.chunkSize;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#isNull(int)
	 */
	@Override
	public boolean isNull(int position) {
		return false;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#readInt(int)
	 */
	@Override
	public int readInt(int position) {
		final int index = position & 0x7;
		final int bucket = this.buffer.get(position >>> 3);
		// Example: position 13 reads int 1, shifts it right by 20 and keeps the low 4 bits.
		return (bucket >>> (index << 2)) & 0xf;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		final int shift = (position & 0x7) << 2;
		final int mask = ~(0xf << shift);
		// Only the low 4 bits are kept, so writing 18 stores 2. The mask clears the old nibble
		// first, so the other seven values in that int survive.
		value = (value & 0xf) << shift;

		final int oldValue = this.buffer.get(position >>> 3);
		final int newValue = (oldValue & mask) | value;
		this.buffer.put(position >>> 3, newValue);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getBoundary()
	 */
	@Override
	public int getBoundary() {
		// This is 2^4 - 1, the top value for the 4-bit width that getOrder reports.
		return 15;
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
		return new BufferChunkAllocator.BufferDeallocator(this.buffer);
	}
	
	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOrder()
	 */
	@Override
	public int getOrder() {
		return 4;
	}

	/**
	 * Pads to exactly 32 binary digits: 5 becomes 29 zeros followed by 101.
	 */
	protected static String binaryString(int b) {
		final String binary = Integer.toBinaryString(b);
		final int length = binary.length();
		final StringBuffer buffer = new StringBuffer();
		if (binary.length() <= 32) {
			for (int i = 0; i < 32 - length; i++) {
				buffer.append('0');
			}
			buffer.append(binary);
			return buffer.toString();
		}

		return binary.substring(length - 32);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOffHeapMemoryUsed()
	 */
	@Override
	protected long getOffHeapMemoryUsed() {
		return buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(buffer) : 0;
	}
	
	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOnHeapMemoryUsed()
	 */
	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint = 0;
		footprint += 8 // reference
				+ 4 // chunkSize
				+ 4; // padding
		footprint += 24; // overhead of buffer
		// Element bytes count only for a heap buffer. A heap chunk of size 16 totals 8 + 4 + 4 +
		// 24 + 8 = 48.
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
		out.writeInt(this.chunkSize);
		Buffers.writeExternal(this.buffer, out);
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeExternal wrote them: chunkSize first, then the buffer.
		this.chunkSize = in.readInt();
		this.buffer = Buffers.readExternalInt(in);
	}

}
