package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.array.impl.ArrayChunkAllocator;

/**
 * Implementation of Memory manager that uses direct byte buffer to store data.
 */
public class DirectBufferChunkAllocator extends BufferChunkAllocator {

	public DirectBufferChunkAllocator() {
		// Direct buffers hold the buffer-based chunks, and an ArrayChunkAllocator is passed
		// alongside them.
		super(new ArrayChunkAllocator(), DirectBufferAllocator.allocator());
	}

}
