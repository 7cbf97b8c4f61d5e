package com.selsaren.chunk.direct.impl;

/**
 * Simple direct {@linkplain com.selsaren.chunk.IChunk} allocator that uses mmap.
 */
public class MmapDirectChunkAllocator extends ADirectChunkAllocator
{
	/**
	 * Wires the chunk allocator to native memory that uses mmap for large regions.
	 */
	public MmapDirectChunkAllocator(){
		super(new MmapNativeMemoryAllocator());
	}

}
