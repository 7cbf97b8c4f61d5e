/*
 * Stores each value in one 16-bit slot of a ShortBuffer and reads it back as an unsigned int from
 * 0 to 65535, with no nulls. Capacity and the serialized form both come from the buffer alone, so
 * no separate size field is kept.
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
import java.nio.ShortBuffer;

/**
 * Chunk of short integers stored in a short buffer.
 *
 *
 */
public final class BufferChunkPrimitiveShorts extends ChunkPrimitiveInteger implements Externalizable {

	protected ShortBuffer buffer;

	/**
	 * constructor should be used ONLY by readExternal
	 */
	public BufferChunkPrimitiveShorts() {
	}

	public BufferChunkPrimitiveShorts(
			int chunkSize,
			IBufferAllocator allocator)
	{
		this.buffer = allocator.allocateShortBuffer(chunkSize);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#capacity()
	 */
	@Override
	public int capacity() {
		return this.buffer.capacity();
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
		// The mask undoes sign extension, so a stored short of -1 reads back as 65535.
		return (0xffff & this.buffer.get(position));
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		// Keeps only the low 16 bits: 70000 (0x11170) is stored as 0x1170 and reads back as 4464.
		this.buffer.put(position, (short)value);
	}

	@Override
	public void reset() {
		// nothing to reset
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getBoundary()
	 */
	@Override
	public int getBoundary() {
		return 0xffff;
	}
	
	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOrder()
	 */
	@Override
	public int getOrder() {
		// 16 bits, so getBoundary is 2^16 - 1.
		return 16;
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
		// A heap chunk of 100 shorts is estimated at 16 + 8 + 16 + 200 = 240 bytes; a direct
		// buffer adds no element bytes here.
		long footprint = 16; // header
		footprint += 8; // reference
		footprint += 16; // overhead of buffer
		if(!buffer.isDirect()) {
			footprint += Short.BYTES * buffer.capacity();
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
		this.buffer = Buffers.readExternalShort(in);
	}

}
