/*
 * Boolean chunk adding a whole-chunk fill and a per-position comparison with a given value.
 */
package com.selsaren.chunk;

public interface IChunkBoolean extends IChunk<Boolean> {

	public void fill(boolean value);

	public boolean equals(int position, boolean value);

}
