package com.selsaren.chunk.impl;

import com.selsaren.agg.ITimestamp;

/**
 * Implementation of {@link IChunk} exposing a single timestamp.<br>
 * Does not support any write operation.
 * 
 */
public class ChunkSingleTimestamp extends ChunkSingleObject<ITimestamp> {

	/**
	 * Every row reads currentTimestamp, and writes throw as in ChunkSingleObject.
	 */
	public ChunkSingleTimestamp(ITimestamp currentTimestamp) {
		super(currentTimestamp);
	}

}
