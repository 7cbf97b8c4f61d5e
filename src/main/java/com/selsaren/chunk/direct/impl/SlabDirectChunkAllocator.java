package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.direct.allocator.impl.SlabMemoryAllocator;

/**
 * Simple direct {@linkplain com.selsaren.chunk.IChunk} allocator that uses a {@link SlabMemoryAllocator}.
 */
public class SlabDirectChunkAllocator extends ADirectChunkAllocator
{
	/**
	 * Delegates native memory management to a slab allocator.
	 */
	public SlabDirectChunkAllocator(){
		super(new SlabMemoryAllocator());
	}

}
