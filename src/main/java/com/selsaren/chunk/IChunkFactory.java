/*
 * Declares creating a chunk from a type code, a locking flag and allocation settings.
 */
package com.selsaren.chunk;

public interface IChunkFactory {

	public IChunk<?> createChunk(int type, boolean lockingNeeded, IAllocationSettings allocationSettings);

}
