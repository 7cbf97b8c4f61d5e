package com.selsaren.multiversion;

import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Chunk-based distributed data structure component interface, specifies the behavior of
 * components that manage underlying distributed version data chunks.
 */
public interface IDiscardableChunkComponent extends IMemoryMonitored {

	/**
	 * Discards the component chunk of the (multi-version) distributed structure,
	 * the discarding is distributed, i.e. based on the underlying components (chunks)
	 * of the given data structure.
	 * @param chunk
	 * @return the runnable
	 */
	Runnable discardChunk(int chunk);
	
	/**
	 * @param chunk
	 * @return true if the component of the given chunk has been discarded
	 */
	boolean isChunkDiscarded(int chunk);
}
