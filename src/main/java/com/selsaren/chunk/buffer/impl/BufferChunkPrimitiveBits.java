/*
 * Packs one bit per position into a LongBuffer, 64 positions per word, with position p at bit p %
 * 64 of word p / 64. The logical size is kept in chunkSize because the buffer is sized from
 * chunkSize rounded up to a power of two and always holds at least one word. Serialization writes
 * chunkSize before the buffer and reads them back in that order.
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
import java.nio.LongBuffer;

/**
 * A 1bit primitive integer chunk implemented with <code>long</code> buffer
 */
public final class BufferChunkPrimitiveBits extends ChunkPrimitiveInteger implements Externalizable {

	protected LongBuffer buffer;
	protected int chunkSize;

	public BufferChunkPrimitiveBits(){}

	public BufferChunkPrimitiveBits(int chunkSize, IBufferAllocator allocator){
		// For example, chunkSize 100 rounds up to 128 and needs 2 words. chunkSize 10 rounds up to
		// 16, which shifts to 0, so Math.max keeps one word.
		int capacity = chunkSize == Integer.highestOneBit(chunkSize) ? chunkSize : Integer.highestOneBit(chunkSize) << 1;
		final int bufferSize = Math.max(1, capacity >>> 6); // number of 64 bits values that will be stored

		buffer = allocator.allocateLongBuffer(bufferSize);
		this.chunkSize = chunkSize;
	}

	@Override
	public int capacity() {
		return chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int getBoundary() {
		return 1;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public int readInt(int position) {
		// For example, position 70 reads bit 6 of word 1.
		int pos = position >>> 6; // position / 64
		int shift = position & 0b111111; // position % 64
		long bucket = buffer.get(pos);
		return (int) ((bucket >>> shift) & 1);
	}

	@Override
	public void writeInt(int position, int value) {
		int pos = position >>> 6; // position / 64
		int shift = position & 0b111111; // position % 64

		// The mask clears the target bit before the new one is OR-ed in. value is expected to be 0
		// or 1, since any higher bits would land in neighbouring positions.
		long mask = ~(1L << shift);
		long bit = ((long) value) << shift;

		buffer.put(pos, (buffer.get(pos) & mask) | bit);
	}

	@Override
	public void fill(int value) {
		// Any non-zero value sets every bit. Whole words are written, so this includes the padding
		// bits past chunkSize.
		if (value == 0){
			for (int i = 0; i < buffer.capacity(); i++){
				buffer.put(i, 0L);
			}
		} else {
			for (int i = 0; i < buffer.capacity(); i++){
				buffer.put(i, -1L);
			}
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
		footprint += 24L;

		// Heap words add 8 bytes each to the fixed 48.
		if (!buffer.isDirect()){
			footprint += Long.BYTES * buffer.capacity();
		}

		return footprint;
	}

	protected static String binaryString(long b) {
		// The result is left-padded to exactly 64 characters, so 5 becomes 61 zeros followed by
		// 101.
		String binary = Long.toBinaryString(b);
		int length = binary.length();
		StringBuffer buffer = new StringBuffer();

		if (binary.length() <= 64) {
			for (int i = 0; i < (64 - length); i++) {
				buffer.append('0');
			}

			buffer.append(binary);
			return buffer.toString();
		} else {
			return binary.substring(length - 64);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(chunkSize);
		Buffers.writeExternal(buffer, out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		chunkSize = in.readInt();
		this.buffer = Buffers.readExternalLong(in);
	}

}
