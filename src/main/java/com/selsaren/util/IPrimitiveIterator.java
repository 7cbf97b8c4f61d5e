package com.selsaren.util;

import com.selsaren.vector.ITransientVector;

/**
 * Primitive iterator interface
 * requires that it can be casted back to an ITransientVector
 */
public interface IPrimitiveIterator {

	/**
	 * Returns <tt>true</tt> if the iteration has more elements. (In other
	 * words, returns <tt>true</tt> if <tt>next</tt> would return an element
	 * rather than throwing an exception.)
	 *
	 * @return <tt>true</tt> if the iterator has more elements.
	 */
	public boolean hasNext();

	/**
	 * Returns the next element in the iteration.
	 *
	 * @return the next element in the iteration.
	 */
	public int nextInt();

	/**
	 * Returns the next element in the iteration.
	 *
	 * @return the next element in the iteration.
	 */
	public long nextLong();
	
	/**
	 * Returns the next element in the iteration.
	 *
	 * @return the next element in the iteration.
	 */
	public float nextFloat();
	
	/**
	 * Returns the next element in the iteration.
	 *
	 * @return the next element in the iteration.
	 */
	public double nextDouble();
	
	/**
	 * @return the vector backing this iterator.
	 */
	public ITransientVector getUnderlyingArray();

}
