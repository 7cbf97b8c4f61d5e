package com.selsaren.buf;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Allocates NIO buffers of each primitive type; capacity is counted in elements of that type, not
 * in bytes.
 */
public interface IBufferAllocator {

	/**
	 * Whether buffers produced by this allocator are direct
	 * @return <code>true</code> if buffers produced by this allocator are direct
	 */
	boolean isDirect();
	
	/**
	 * Allocate a <code>ByteBuffer</code> with given capacity.
	 * @param capacity
	 * @return ByteBuffer
	 */
	ByteBuffer allocateByteBuffer(int capacity);
	
	/**
	 * Allocate a <code>ShortBuffer</code> with given capacity.
	 * @param capacity
	 * @return ShortBuffer
	 */
	ShortBuffer allocateShortBuffer(int capacity);

	/**
	 * Allocate a <code>CharBuffer</code> with given capacity.
	 * @param capacity
	 * @return CharBuffer
	 */
	CharBuffer allocateCharBuffer(int capacity);

	/**
	 * Allocate an <code>IntBuffer</code> with given capacity.
	 * @param capacity
	 * @return IntBuffer
	 */
	IntBuffer allocateIntBuffer(int capacity);

	/**
	 * Allocate an <code>LongBuffer</code> with given capacity.
	 * @param capacity
	 * @return LongBuffer
	 */
	LongBuffer allocateLongBuffer(int capacity);
	
	/**
	 * Allocate an <code>DoubleBuffer</code> with given capacity.
	 * @param capacity
	 * @return DoubleBuffer
	 */
	DoubleBuffer allocateDoubleBuffer(int capacity);
	
	/**
	 * Allocate an <code>FloatBuffer</code> with given capacity.
	 * @param capacity
	 * @return FloatBuffer
	 */
	FloatBuffer allocateFloatBuffer(int capacity);
		
	
}
