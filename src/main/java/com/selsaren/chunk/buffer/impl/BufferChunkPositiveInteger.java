/*
 * Wraps an IChunkPrimitiveInteger whose width in bits, its order, can grow. newChunk maps an order
 * to the narrowest layout that fits, and upgrade builds a wider one holding the same values. The
 * allocator given at construction is kept so that later upgrades use the same allocator. When the
 * chunk is externalized, the allocator is recorded by class name.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.ChunkPrimitiveZero;
import com.selsaren.chunk.impl.Chunks;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BufferChunkPositiveInteger extends AChunkPositiveInteger {

	protected IBufferAllocator allocator;

	public BufferChunkPositiveInteger(){}

	public BufferChunkPositiveInteger(int capacity, IBufferAllocator allocator) {
		this(capacity, 0, allocator);
	}

	public BufferChunkPositiveInteger(int capacity, int order, IBufferAllocator allocator) {
		this(newChunk(capacity, order, allocator), allocator);
	}

	public BufferChunkPositiveInteger(IChunkPrimitiveInteger chunk, IBufferAllocator allocator){
		super(chunk);
		this.allocator = allocator;
	}

	public static IChunkPrimitiveInteger newChunk(int capacity, int order, IBufferAllocator allocator){
		// Thresholds pick the smallest layout that fits: 0 gives ChunkPrimitiveZero, 1 bits, 2
		// quad, 3 to 4 hexa, 5 to 8 bytes, 9 to 16 shorts, 17 to 24 three bytes, and 25 to 31
		// ints. For example, order 12 yields shorts.
		if (order <= 0){
			return new ChunkPrimitiveZero(capacity);
		}
		if (order <= 1){
			return new BufferChunkPrimitiveBits(capacity, allocator);
		}
		if (order <= 2){
			return new BufferChunkPrimitiveQuad(capacity, allocator);
		}
		if (order <= 4){
			return new BufferChunkPrimitiveHexa(capacity, allocator);
		}
		if (order <= Byte.SIZE){
			return new BufferChunkPrimitiveBytes(capacity, allocator);
		}
		if (order <= Short.SIZE){
			return new BufferChunkPrimitiveShorts(capacity, allocator);
		}
		if (order <= 24){ // 3 bytes
			return new BufferChunkPrimitiveTriBytes(capacity, allocator);
		}
		if (order <= Integer.SIZE - 1){
			return new BufferChunkPrimitiveInts(capacity, allocator);
		}
		// Any order of 32 or more reaches this point and is rejected.
		throw new IllegalArgumentException("The maximum order for primitive chunks is " + (Integer.SIZE - 1) + ": " + order);
	}

	@Override
	public IChunkPrimitiveInteger upgrade(int order) {
		IChunkPrimitiveInteger previous = getInternalChunk();

		// An equal or lower order returns the current chunk unchanged, so upgrade never narrows.
		if(order > previous.getOrder()){
			IChunkPrimitiveInteger newChunk = newChunk(capacity(), order, allocator);
			// The copy is skipped when the current order is 0, and the new chunk is returned as
			// newChunk built it.
			if(previous.getOrder() > 0){
				IChunkBinding binding = Chunks.bind(previous, newChunk);
				binding.copy(0, 0, capacity());
			}
			return newChunk;
		} else {
			return previous;
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The allocator name is written after the parent's data, so readExternal reads it back in
		// the same order.
		out.writeUTF(allocator.getClass().getName());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		allocator = Buffers.createAllocator(in.readUTF());
	}

}
