package com.selsaren.store;

/**
 * A procedure executed when one of the chunk is being discarded.
 */
public interface IDiscardChunkProcedure {

	/**
	 * @param chunkId index of the chunk that is being discarded
	 * @return a callback {@link Runnable} that can be run to finish the discard, can be {@code
	 *         null} if nothing has to be done.
	 */
	public Runnable onChunkDiscarded(int chunkId);

}
