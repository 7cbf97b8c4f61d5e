package com.selsaren.dic.impl;

import gnu.trove.set.hash.THashSet;

/**
 * Merely a {@link THashSet} of {@link Point}.
 * 
 */
public class PointSet extends THashSet<Point>{

	/** Generated serial UID */
	private static final long serialVersionUID = -6277509L;

	/**
	 * Default constructor.
	 */
	public PointSet() {
		super();
	}

	/**
	 * Constructor with a size.
	 * @param initialCapacity Initial capacity of the underlying map.
	 */
	public PointSet(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructor with size and load factor.
	 * @param initialCapacity Initial capacity of the underlying map.
	 * @param loadFactor Load factor of the underlying map.
	 */
	public PointSet(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Adds a point, represented as an integer array, to the set.
	 * 
	 * @param point Point to be added to the set.
	 * @return {@code true} if the point was not already contained in, {@code false} otherwise
	 *         (then, nothing changes).
	 */
	public boolean add(int[] point){
		// Wraps the array without copying; the caller must not change it afterwards or the set
		// loses track of it.
		return super.add(new Point(point));
	}
}
