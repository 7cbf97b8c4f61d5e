package com.selsaren.store.query.plan;

/**
 * Represents the selectivity of an operation.
 * 
 *
 */
public enum Selectivity {
	/**
	 * The operation selects no record.
	 */
	Empty(0),
	/**
	 * The operation selects at most one record.
	 */
	Unique(1),
	/**
	 * The operation selects a small number of records.
	 */
	Small(2),
	/**
	 * No assumptions on the number of selected records.
	 */
	Unknown(3);
	
	/**
	 * The cost of the selectivity. The lower, the most selective.
	 */
	protected final int cost;
	
	/**
	 * Constructor.
	 * 
	 * @param cost The cost of the selectivity. The lower, the most selective.
	 */
	private Selectivity(int cost) {
		// The cost only orders the constants; isMoreSelectiveThan compares these numbers rather
		// than the enum ordinals.
		this.cost = cost;
	}
	
	/**
	 * @param other The selectivity to compare to.
	 * @return <code>true</code> in case the current selectivity is more efficient that the one we are comparing to.
	 */
	public boolean isMoreSelectiveThan(Selectivity other) {
		// Lower cost means more selective, so Empty(0) beats Unique(1); equal selectivities are
		// never more selective than each other.
		return this.cost < other.cost;
	}
}
