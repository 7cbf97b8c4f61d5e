package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.impl.HeapBufferAllocator;

/**
 * Implementation of Memory manager that uses java buffer object to store data.
 */
public class HeapBufferChunkAllocator extends BufferChunkAllocator {

	public HeapBufferChunkAllocator() {
		// The buffers are allocated on the Java heap, so their size counts toward on-heap memory.
		super(HeapBufferAllocator.allocator());
	}

}
