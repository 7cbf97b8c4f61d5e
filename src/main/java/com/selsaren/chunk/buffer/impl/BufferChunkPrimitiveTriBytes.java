/*
 * Stores each value in three consecutive bytes of a ByteBuffer, low byte first, giving unsigned
 * 24-bit values with no nulls. Position p occupies bytes 3p to 3p + 2. Capacity is recovered by
 * dividing the byte count by three, so serialization needs only the buffer.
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
import java.nio.ByteBuffer;

/**
 * Implementation of a IChunkPrimitiveInt that store an int in 3 bytes.
 *
 *
 */
public final class BufferChunkPrimitiveTriBytes extends ChunkPrimitiveInteger implements Externalizable {

	/**
	 * Masks for the first, second and third byte of a value, used when readInt rebuilds it.
	 */
	protected static final int R = 0xFF;
	protected static final int G = 0xFF << 8;
	protected static final int B = 0xFF << 16;

	protected ByteBuffer buffer;

	/**
	 * constructor should be used ONLY by readExternal
	 */
	public BufferChunkPrimitiveTriBytes() {
	}

	public BufferChunkPrimitiveTriBytes(
			int chunkSize,
			IBufferAllocator allocator)
	{
		// Keeps chunkSize * 3 from overflowing an int.
		if (chunkSize > (Integer.MAX_VALUE / 3)) {
			throw new IllegalArgumentException("chunk size is too high: " + chunkSize);
		}
		this.buffer = allocator.allocateByteBuffer(chunkSize * 3);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#capacity()
	 */
	@Override
	public int capacity() {
		return this.buffer.capacity() / 3;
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
		final int bytePos = position * 3;
		final byte red = this.buffer.get(bytePos);
		final byte green = this.buffer.get(bytePos + 1);
		final byte blue = this.buffer.get(bytePos + 2);
		// Bytes are signed, so shifting them sign-extends, and the masks trim that: a middle byte
		// of 0x80 shifts to 0xFFFF8000, and & G leaves 0x8000.
		return (red & 0xFF) | ((green << 8) & G) | ((blue << 16) & B);
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		final int bytePos = position * 3;
		// Bits above 24 are dropped: 0x12345678 is written as 0x78, 0x56, 0x34 and reads back as
		// 0x345678.
		this.buffer.put(bytePos, (byte)(value));
		this.buffer.put(bytePos + 1, (byte)(value >>> 8));
		this.buffer.put(bytePos + 2, (byte)(value >>> 16));
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getBoundary()
	 */
	@Override
	public int getBoundary() {
		return 0xFFFFFF;
	}

	/**
	 * @see com.selsaren.chunk.impl.ChunkPrimitiveInteger#getOrder()
	 */
	@Override
	public int getOrder() {
		return 24;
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
		long footprint = 0;
		footprint += 8; // reference
		footprint += 24; // padding + overhead of buffer
		if(!buffer.isDirect()) {
			// For a heap buffer, counts one byte per element plus 8.
			footprint += Byte.BYTES * (buffer.capacity() + 8); // bytes on heap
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
		this.buffer = Buffers.readExternalByte(in);
	}

}
