/*
 * Hands out heap-backed NIO buffers through one lazily created shared instance. Each allocate
 * method returns a new non-direct buffer whose capacity counts elements of its type.
 */
package com.selsaren.buf.impl;

import com.selsaren.buf.IBufferAllocator;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public class HeapBufferAllocator implements IBufferAllocator {
	
	/** the singleton */
	protected static HeapBufferAllocator singleton;
	
	/**
	 * @return a singleton instance of {@link HeapBufferAllocator}
	 */
	public static HeapBufferAllocator allocator() {
		// The first check skips the lock once the instance exists; the second check, inside the
		// lock, keeps two threads that both saw null from each creating one. The lock is on
		// Buffers.class, the same lock DirectBufferAllocator uses.
		if (singleton==null) {
			synchronized (Buffers.class) {
				if (singleton==null) {
					singleton = new HeapBufferAllocator();
				}
			}
		}
		return singleton;
	}
	
	@Override
	public boolean isDirect() {
		return false;
	}
	
	@Override
	public ByteBuffer allocateByteBuffer(int capacity) {
		return ByteBuffer.allocate(capacity);
	}
	
	@Override
	public ShortBuffer allocateShortBuffer(int capacity) {
		// No byte buffer lies beneath, so allocateShortBuffer(10) holds 10 shorts, whereas the
		// direct allocator first allocates 20 bytes.
		return ShortBuffer.allocate(capacity);	
	}

	@Override
	public CharBuffer allocateCharBuffer(int capacity) {
		return CharBuffer.allocate(capacity);
	}

	@Override
	public IntBuffer allocateIntBuffer(int capacity) {
		return IntBuffer.allocate(capacity);
	}

	@Override
	public LongBuffer allocateLongBuffer(int capacity) {
		return LongBuffer.allocate(capacity);
	}
	
	@Override
	public DoubleBuffer allocateDoubleBuffer(int capacity) {
		return DoubleBuffer.allocate(capacity);
	}

	@Override
	public FloatBuffer allocateFloatBuffer(int capacity) {
		return FloatBuffer.allocate(capacity);
	}
	
}
