/*
 * Integer chunk that also reports an order and a boundary; ArrayChunkBits returns 1 for both,
 * ArrayChunkBytes returns 8 and 255.
 */
package com.selsaren.chunk;

public interface IChunkPrimitiveInteger extends IChunkInteger {

	public int getOrder();

	public int getBoundary();

}
