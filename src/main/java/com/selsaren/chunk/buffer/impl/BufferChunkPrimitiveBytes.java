/*
 * Stores one unsigned 8-bit value per position in a ByteBuffer from an IBufferAllocator, on the
 * heap or direct. Its order is 8 and its largest value is 255. Externalization writes only the
 * buffer, whose capacity becomes the chunk size when read back.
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
 * A byte-chunk implemented with a {@link ByteBuffer}
 */
public final class BufferChunkPrimitiveBytes extends ChunkPrimitiveInteger implements Externalizable {

	protected ByteBuffer buffer;

	public BufferChunkPrimitiveBytes(){}

	public BufferChunkPrimitiveBytes(int chunkSize, IBufferAllocator allocator) {
		buffer = allocator.allocateByteBuffer(chunkSize);
	}

	@Override
	public int capacity() {
		return buffer.capacity();
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int readInt(int position) {
		// The mask undoes sign extension, so a stored byte of -1 reads as 255.
		return 0xFF & buffer.get(position);
	}

	@Override
	public void writeInt(int position, int value) {
		// Only the low 8 bits are kept, so 300 is stored and read back as 44.
		buffer.put(position, (byte) value);
	}

	@Override
	public int getBoundary() {
		return 0xFF;
	}

	@Override
	public int getOrder() {
		return Byte.SIZE;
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
		long footprint = 8L;

		// buffer
		footprint += 24L;
		if (!buffer.isDirect()){
			// A heap buffer adds its backing array: 8 bytes plus one per position. For example,
			// 1000 positions add 1008 bytes.
			footprint += 8 + buffer.capacity();
		}

		return footprint;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.buffer = Buffers.readExternalByte(in);
	}

}
