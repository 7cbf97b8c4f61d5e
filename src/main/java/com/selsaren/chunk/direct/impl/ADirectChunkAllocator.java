/*
 * Builds the chunks and vector allocators for an allocator whose primitive columns live in native
 * memory. Each primitive allocate method constructs the direct chunk of its type over
 * getNativeMemoryAllocator(), choosing the nullable variant only when asked. Chunks with an
 * initial value are first allocated as zeroed blocks and then filled value by value. In-memory
 * vector allocators are chosen by the content type of the settings' component type, matching the
 * four types the swapped allocators of the base class accept.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
import com.selsaren.chunk.IConcurrentChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.array.impl.ArrayChunkAllocator;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.buffer.impl.ABufferVectorAllocator;

/**
 * Chunk allocator whose primitive chunks lie in native memory taken from the given native memory
 * allocator. Object chunks stay on the heap, transient chunks come from an
 * {@link ArrayChunkAllocator}, and vectors lie in direct buffers.
 */
public abstract class ADirectChunkAllocator extends AChunkAllocator {

	/**
	 * @param nativeMemoryAllocator the allocator of the native memory of the chunks
	 */
	public ADirectChunkAllocator(INativeMemoryAllocator nativeMemoryAllocator) {
		// Passing the array chunk allocator as the transient allocator means getTransientAllocator
		// hands out heap chunks rather than returning this allocator, which the base class does
		// when given null.
		super(new ArrayChunkAllocator(), DirectBufferAllocator.allocator(), nativeMemoryAllocator);
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(int chunkSize) {
		// Object values are references, which native memory cannot hold, so this chunk is the one
		// kind built without the native memory allocator.
		return new ChunkObject<>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(int chunkSize) {
		return new DirectChunkBoolean(chunkSize, getNativeMemoryAllocator());
	}

	@Override
	public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable) {
		return nullable ? new DirectChunkDoubleNullable(chunkSize, getNativeMemoryAllocator())
				: new DirectChunkDouble(chunkSize, getNativeMemoryAllocator());
	}

	@Override
	public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable) {
		return nullable ? new DirectChunkFloatNullable(chunkSize, getNativeMemoryAllocator())
				: new DirectChunkFloat(chunkSize, getNativeMemoryAllocator());
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable) {
		return nullable ? new DirectChunkIntegerNullable(chunkSize, getNativeMemoryAllocator())
				: new DirectChunkInteger(chunkSize, getNativeMemoryAllocator());
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, int initialValue) {
		// The constructor's byte fill takes only a value whose bytes are all equal (not the
		// indexes' empty value Integer.MAX_VALUE), fill(int) takes any value.
		final DirectChunkInteger chunk = new DirectChunkInteger(chunkSize, getNativeMemoryAllocator());
		chunk.fill(initialValue);
		return chunk;
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int initialValue) {
		// Built the same way as allocateChunkInteger(int, int): a zeroed block that fill(int) then
		// overwrites, so any int works as the initial value.
		final DirectChunkInteger chunk = new DirectChunkInteger(chunkSize, getNativeMemoryAllocator());
		chunk.fill(initialValue);
		return chunk;
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, boolean nullable) {
		return nullable ? new DirectChunkLongNullable(chunkSize, getNativeMemoryAllocator())
				: new DirectChunkLong(chunkSize, getNativeMemoryAllocator());
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, long initialValue) {
		// The long chunk follows the same two steps, because a byte fill can only produce longs
		// whose eight bytes are equal.
		final DirectChunkLong chunk = new DirectChunkLong(chunkSize, getNativeMemoryAllocator());
		chunk.fill(initialValue);
		return chunk;
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long initialValue) {
		final DirectChunkLong chunk = new DirectChunkLong(chunkSize, getNativeMemoryAllocator());
		chunk.fill(initialValue);
		return chunk;
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order) {
		// The order is passed through unchanged; allocateChunk in the base class asks for order 0
		// for dictionary fields.
		return new DirectChunkPositiveInteger(chunkSize, order, getNativeMemoryAllocator());
	}

	@Override
	protected IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings) {
		// Only the int, long, float and double content types have buffer vectors, the same four
		// that createVectorAllocator handles when the settings name a swap directory.
		switch (Types.getContentType(allocationSettings.getComponentType())) {
			case Types.CONTENT_INT:
				return new ABufferVectorAllocator.BufferIntegerVectorAllocator(allocationSettings);
			case Types.CONTENT_LONG:
				return new ABufferVectorAllocator.BufferLongVectorAllocator(allocationSettings);
			case Types.CONTENT_FLOAT:
				return new ABufferVectorAllocator.BufferFloatVectorAllocator(allocationSettings);
			case Types.CONTENT_DOUBLE:
				return new ABufferVectorAllocator.BufferDoubleVectorAllocator(allocationSettings);
			default:
				// Boolean and object component types reach this branch; the message names the
				// component type through Types.toString.
				throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
		}
	}

}
