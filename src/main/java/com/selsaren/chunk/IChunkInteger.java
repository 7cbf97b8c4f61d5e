/*
 * Integer chunk that adds in-place addition, a whole-chunk fill and a per-position equality test.
 */
package com.selsaren.chunk;

public interface IChunkInteger extends IChunk<Integer> {

	// addition
	@Override
	public void addInt(int position, int value);

	public void fill(int value);

	public boolean equals(int position, int value);

}
