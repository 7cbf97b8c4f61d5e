/*
 * Declares a factory for chunks of every supported element kind, plus access to the buffer, native
 * memory and vector allocators it works with. Chunks can be requested by a type code, with or
 * without allocation settings, or through typed methods. The int, long, double and float methods
 * take a nullable flag, and int and long also accept a default value. Concurrent variants return
 * chunks with volatile and compare-and-set access, and vector chunks take allocation settings that
 * pick the vector allocator.
 */
package com.selsaren.chunk;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.vector.IVectorAllocator;

/**
 * An object capable of allocating different types of chunks.
 *
 */
public interface IChunkAllocator {

	public IBufferAllocator getBufferAllocator();

	public INativeMemoryAllocator getNativeMemoryAllocator();

	public IChunkAllocator getTransientAllocator();

	public IVectorAllocator getVectorAllocator(IAllocationSettings allocationSettings);

	public IChunk<?> allocateChunk(int type, int chunkSize);

	public IChunk<?> allocateChunk(int type, int chunkSize, IAllocationSettings allocationSettings);

	public <K> IChunk<K> allocateChunkObject(int chunkSize);

	public IChunkBoolean allocateChunkBoolean(int chunkSize);

	public IChunkDouble allocateChunkDouble(int chunkSize, boolean nullable);

	public IChunkFloat allocateChunkFloat(int chunkSize, boolean nullable);

	public IChunkInteger allocateChunkInteger(int chunkSize, boolean nullable);

	public IChunkInteger allocateChunkInteger(int chunkSize, int defaultValue);

	public IConcurrentChunkInteger allocateConcurrentChunkInteger(int chunkSize, int defaultValue);

	public IChunkLong allocateChunkLong(int chunkSize, boolean nullable);

	public IChunkLong allocateChunkLong(int chunkSize, long defaultValue);

	public IConcurrentChunkLong allocateConcurrentChunkLong(int chunkSize, long defaultValue);

	public IChunkPositiveInteger allocateChunkPositiveInteger(int chunkSize, int boundary);

	public IVectorChunk allocateChunkVector(int chunkSize, IAllocationSettings allocationSettings);

}
