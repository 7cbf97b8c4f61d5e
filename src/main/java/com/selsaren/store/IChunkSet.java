package com.selsaren.store;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.column.IColumnarTable;
import com.selsaren.monitoring.memory.IMemoryMonitored;

/**
 * Holds {@link IChunk}, forms a table.
 */
public interface IChunkSet extends IColumnarTable, IWritableTable, IMemoryMonitored {
	/**
	 * @return a chunk by position
	 */
	@Override
	public IChunk<?> getColumn(final int position);

	/**
	 * Frees resources used by this chunk set. The chunk set's content can not be accessed
	 * after this method has been called.
	 *
	 * @return an optional callback {@link Runnable} that can be run to finish the destruction. Can
	 *         be {@code null} if nothing has to be done.
	 */
	public Runnable destroy();
}
