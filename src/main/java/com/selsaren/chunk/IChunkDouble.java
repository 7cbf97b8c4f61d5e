/*
 * Double chunk that adds in-place addition, a whole-chunk fill and a per-position equality test.
 */
package com.selsaren.chunk;

public interface IChunkDouble extends IChunk<Double> {

	// addition
	@Override
	public void addDouble(int position, double value);

	public void fill(double value);

	public boolean equals(int position, double value);

}
