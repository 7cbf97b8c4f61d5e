/*
 * Creates chunks backed by plain Java arrays, handing a heap buffer allocator and an unsafe native
 * memory allocator to the parent allocator. Each allocate method builds a new chunk of the
 * requested size; where a nullable flag is given it selects the nullable variant, otherwise the
 * plain one. The concurrent integer and long requests return the same array classes as the
 * default-value requests, which therefore serve both interfaces. Vector allocation settings are
 * resolved to an array-based vector allocator by content type.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.buf.impl.HeapBufferAllocator;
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
import com.selsaren.chunk.direct.impl.UnsafeNativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.array.impl.AArrayVectorAllocator;

/**
 * Chunk allocator using Java arrays
 *
 */
public class ArrayChunkAllocator extends AChunkAllocator {

	/**
	 * Each allocator instance gets its own new heap buffer allocator and native memory allocator.
	 */
	public ArrayChunkAllocator() {
		super(new HeapBufferAllocator(), new UnsafeNativeMemoryAllocator());
	}

	@Override
	public <K> IChunk<K> allocateChunkObject(int chunkSize) {
		return new ChunkObject<K>(chunkSize);
	}

	@Override
	public IChunkBoolean allocateChunkBoolean(int chunkSize) {
		return new ArrayChunkBoolean(chunkSize);
	}

	@Override
	public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable) {
		// A nullable request yields the Nullable subclass; the plain chunk never reports a
		// position as null.
		return nullable ? new ArrayChunkDoubleNullable(chunkSize) : new ArrayChunkDouble(chunkSize);
	}

	@Override
	public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable) {
		return nullable ? new ArrayChunkFloatNullable(chunkSize) : new ArrayChunkFloat(chunkSize);
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable) {
		return nullable ? new ArrayChunkIntegerNullable(chunkSize) : new ArrayChunkInteger(chunkSize);
	}

	@Override
	public IChunkInteger allocateChunkInteger(int chunkSize, int initialValue) {
		return new ArrayChunkInteger(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int defaultValue) {
		// Returns the same ArrayChunkInteger as the default-value request, so that class also
		// implements the concurrent operations.
		return new ArrayChunkInteger(chunkSize, defaultValue);
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, boolean nullable) {
		return nullable ? new ArrayChunkLongNullable(chunkSize) : new ArrayChunkLong(chunkSize);
	}

	@Override
	public IChunkLong allocateChunkLong(int chunkSize, long initialValue) {
		return new ArrayChunkLong(chunkSize, initialValue);
	}

	@Override
	public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long defaultValue) {
		return new ArrayChunkLong(chunkSize, defaultValue);
	}

	@Override
	public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int order) {
		// The second argument is passed unchanged to the ArrayChunkPositiveInteger constructor.
		return new ArrayChunkPositiveInteger(chunkSize, order);
	}

	@Override
	protected IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings) {
		// The component type from the settings is first reduced to a content type, and only the
		// four listed content types get an array vector allocator.
		final int type = Types.getContentType(allocationSettings.getComponentType());
		// Content type codes: 48 = int, 64 = long, 80 = float, 96 = double
		switch (type) {
			case 48:
				return new AArrayVectorAllocator.ArrayIntegerVectorAllocator(allocationSettings);
			case 64:
				return new AArrayVectorAllocator.ArrayLongVectorAllocator(allocationSettings);
			case 80:
				return new AArrayVectorAllocator.ArrayFloatVectorAllocator(allocationSettings);
			case 96:
				return new AArrayVectorAllocator.ArrayDoubleVectorAllocator(allocationSettings);
			default:
				// Any other content type fails here, reporting the component type in readable form
				// rather than the content code.
				throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
		}
	}

}
