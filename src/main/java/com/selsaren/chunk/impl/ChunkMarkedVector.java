package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.vector.IVector;

/**
 * A chunk holding an IVectorChunk together with an IChunkBoolean acting
 * as a marker.
 *
 */
public class ChunkMarkedVector extends ChunkMarked<IVector> implements IVectorChunk {

	private static final long serialVersionUID = 2451318962208541273L;
	
	/* Fields */
	/** The underlying vector chunk holding the data */
	protected final IVectorChunk vectors;
	
	/** Constructor
	 * @param objects The underlying vector chunk holding the data
	 * @param flags Chunk acting as a marker
	 */
	public ChunkMarkedVector(IVectorChunk objects, IChunkBoolean flags) {
		super(objects, flags);
		// Kept typed so vector calls need no cast; it is the same instance as the objects field of
		// the superclass.
		vectors = objects;
	}

	@Override
	public void writeVector(int position, IVector vector) {
		vectors.writeVector(position, vector);
	}

	@Override
	public IVector allocateVector(int size) {
		return vectors.allocateVector(size);
	}
	
	

}
