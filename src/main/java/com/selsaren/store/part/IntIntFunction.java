package com.selsaren.store.part;

/**
 * Interface implemented to a generic partitioning function, that given a value in a
 * column, returns its partial partition (within the table) the value is part of.
 * 
 * Note that although the output is an int, the values should be between 0 and {@link #getCardinality()} - 1 (and they
 * are assumed contiguous)
 */
public interface IntIntFunction {

	/**
	 * Result lies in 0 to getCardinality() - 1; for example, a mod 3 function maps 7 to 1.
	 */
	public int compute(int valueIn);
	
	/** Returns true when there is an inverse */
	public boolean isInvertible();
	
	/** Returns the inverse value */
	public int inverse(int partialValue);
	
	/** Number of partition ids */
	public int getCardinality();
	
	/**
	 * Returns true if <code>this</code> is implied by <code>other</code>.
	 * 
	 * <p> concretely it means that there exists a function f s.t. <code>forall x in T, this(x) = f(other(x))</code></p>
	 * <p>for example {@code mod(x,3)} is implied by {@code mod(x,6)}</p>
	 */
	public boolean isFunctionOf(IntIntFunction other);

	/** Returns the value of this function given the value computed by {@code source}, which this is a function of */
	public int compute(IntIntFunction source, int valueIn);


}
