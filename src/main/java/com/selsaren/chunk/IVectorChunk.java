/*
 * Chunk holding vectors, writable by position and able to allocate new vectors.
 */
package com.selsaren.chunk;

import com.selsaren.vector.IVector;

public interface IVectorChunk extends IVectorArrayWriter, IChunk<IVector> {

	public void writeVector(int position, IVector vector);

}
