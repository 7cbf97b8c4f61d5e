/*
 * Integer chunk adding volatile reads and writes and a compare-and-set for single positions.
 */
package com.selsaren.chunk;

public interface IConcurrentChunkInteger extends IChunkInteger {

	public void writeIntVolatile(int position, int value);

	public int readIntVolatile(int position);

	public boolean compareAndSet(int position, int expected, int value);

}
