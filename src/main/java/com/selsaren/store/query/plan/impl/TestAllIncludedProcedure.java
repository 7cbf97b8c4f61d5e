package com.selsaren.store.query.plan.impl;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

/**
 * A {@link TIntProcedure} to test whether the {@link TIntSet} defined by {@link #setIncluder(TIntSet)} includes all the elements applied to
 * {@link #execute(int)}
 */
public class TestAllIncludedProcedure implements TIntProcedure {

	/**
	 * Includer
	 */
	protected TIntSet includer;

	/**
	 * True if <code>includer</code> includes all elements applied
	 */
	protected boolean includesAll;

	@Override
	public boolean execute(int value) {

		// Each call overwrites the flag; returning false stops forEach at the first missing value,
		// so the flag ends false exactly when some value is missing.
		includesAll = includer.contains(value);
		return includesAll;
	}

	/**
	 * Sets the <code>includer</code>
	 *
	 * @param includer
	 *            the <code>includer</code>
	 */
	public void setIncluder(TIntSet includer) {
		this.includer = includer;
		// Resets to true so an empty set of applied values counts as included.
		includesAll = true;
	}

	/**
	 * @return the includesAll
	 */
	public boolean includesAll() {
		return includesAll;
	}

}
