/*
 * Array writer that can also allocate a vector of a requested size.
 */
package com.selsaren.chunk;

import com.selsaren.vector.IVector;

public interface IVectorArrayWriter extends IArrayWriter {

	public IVector allocateVector(int size);

}
