package com.selsaren.chunk;

/**
 * An integer chunk whose storage is delegated to an internal primitive integer chunk.
 */
public interface IChunkPositiveInteger extends IChunkInteger {

	/**
	 * Returns the internal chunk of this chunk.
	 */
	public IChunkPrimitiveInteger getInternalChunk();

}
