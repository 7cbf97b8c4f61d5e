package com.selsaren.chunk;

/**
 * Provides support for some memory fencing and atomic operations.
 */
public interface IConcurrentChunkLong extends IChunkLong {

	public void writeLongVolatile(int position, long value);

	public long readLongVolatile(int position);

	/**
	 * Writes the value only if the position still holds the expected value, and reports whether it
	 * did.
	 */
	public boolean compareAndSet(int position, long expected, long value);

}
