package com.selsaren.chunk.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkFactory;

import java.io.Serializable;

/**
 * Factory class for chunk of distinct types.
 *
 */
public class ChunkFactory implements IChunkFactory, Serializable {
	private static final long serialVersionUID = 1L;

	/** data type of the created chunks */
	protected final int type;

	/**
	 * @param type of the created Chunk
	 *
	 */
	public ChunkFactory(int type) {
		super();
		this.type = type;
	}

	@Override
	public IChunk<?> createChunk(int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		// The transient flag picks the allocator, which builds the chunk for the stored type.
		return Chunks.allocator(isTransient).allocateChunk(type, chunkSize, allocationSettings);
	}

	public int getDataType() {
		return type;
	}

}
