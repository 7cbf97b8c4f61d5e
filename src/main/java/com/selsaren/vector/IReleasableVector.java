package com.selsaren.vector;

/**
 * A vector whose storage is shared and reference counted: each holder acquires a reference and
 * releases it when done, and the storage is freed once the last reference is released.
 */
public interface IReleasableVector extends IVector {

	/**
	 * Adds a reference to this vector.
	 */
	void acquireReference();

	/**
	 * Removes a reference from this vector, freeing its storage when it was the last one.
	 */
	void releaseReference();

	/**
	 * Moves this vector to new storage when its current storage is mostly garbage.
	 */
	void collect();

}
