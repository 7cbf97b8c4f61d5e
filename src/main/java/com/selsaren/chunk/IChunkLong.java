/*
 * Long chunk adding in-place addition and a whole-chunk fill, with no equality test.
 */
package com.selsaren.chunk;

public interface IChunkLong extends IChunk<Long> {

	// addition
	@Override
	public void addLong(int position, long value);

	public void fill(long value);

}
