/*
 * Float chunk that adds in-place addition, a whole-chunk fill and a per-position equality test.
 */
package com.selsaren.chunk;

public interface IChunkFloat extends IChunk<Float> {

	// addition
	@Override
	public void addFloat(int position, float value);

	public void fill(float value);

	public boolean equals(int position, float value);

}
