/*
 * Packs unsigned 2-bit values, sixteen per int, into an IntBuffer and serves them as a chunk whose
 * values are never null. In both readInt and writeInt, position >>> 4 picks the int and position &
 * 0xf picks the 2-bit slot, lowest bits first. chunkSize is stored apart from the rounded-up
 * buffer and is serialized before it.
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
 * Implementation of a IChunkPrimitiveInt that store unsigned 2 bits number in an IntBuffer.
 *
 *
 */
public final class BufferChunkPrimitiveQuad extends ChunkPrimitiveInteger implements Externalizable {

	protected IntBuffer buffer;
	protected int chunkSize;

	/**
	 * constructor should be used ONLY by readExternal
	 */
	public BufferChunkPrimitiveQuad() {
	}

	public BufferChunkPrimitiveQuad(
			int chunkSize,
			IBufferAllocator allocator)
	{
		// Rounds up to a power of two, then allots one int per sixteen values, at least one: 20
		// becomes 32 and a 2-int buffer, while 10 becomes 16 and 1 int.
		final int capacity = chunkSize == Integer.highestOneBit(chunkSize) 
				? chunkSize 
				: 
				Integer.highestOneBit(chunkSize) << 1;
		final int bufferSize = Math.max(1, capacity >>> 4);
		this.buffer = allocator.allocateIntBuffer(bufferSize);
		this.chunkSize = chunkSize;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#capacity()
	 */
	@Override
	public int capacity() {
		// Returns the requested size, not the number of slots the rounded buffer holds.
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
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getBoundary()
	 */
	@Override
	public int getBoundary() {
		// This is 2^2 - 1, the top value for the 2-bit order below.
		return 3;
	}
	
	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOrder()
	 */
	@Override
	public int getOrder() {
		return 2;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#readInt(int)
	 */
	@Override
	public int readInt(int position) {
		final int index = position & 0xf;
		final int bucket = this.buffer.get(position >>> 4);
		// Example: position 21 reads int 1, shifts it right by 10 and keeps the low 2 bits.
		return (bucket >>> (index << 1)) & 3;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		final int shift = (position & 0xf) << 1;
		final int mask = ~(3 << shift);
		// Only the low 2 bits are kept, so writing 6 stores 2. The mask clears just this slot, so
		// the other fifteen values in the int survive.
		value = (value & 3) << shift;

		final int oldBucket = this.buffer.get(position >>> 4);
		final int newBucket = (oldBucket & mask) | value;
		this.buffer.put(position >>> 4, newBucket);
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
		// A heap chunk of size 20 has 2 ints, which gives 8 + 4 + 4 + 24 + 8 = 48.
		if(!buffer.isDirect()) {
			footprint += Integer.BYTES * buffer.capacity();
		}
		return footprint;
	}

	/**
	 * Pads to exactly 32 binary digits: 3 becomes 30 zeros followed by 11.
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
		// Read order mirrors writeExternal: chunkSize first, then the buffer.
		this.chunkSize = in.readInt();
		this.buffer = Buffers.readExternalInt(in);
	}

}
