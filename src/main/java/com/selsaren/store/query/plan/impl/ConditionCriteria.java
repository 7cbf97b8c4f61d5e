/*
 * Describes a scan-filter field criterion with a fixed cost of 10000 that answers false to every
 * grouping, single-value, size and standalone check.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.IFieldCriterion;

/**
 * Field criteria to filter scanned records
 * 
 * 
 */
public class ConditionCriteria implements IFieldCriterion {

	@Override
	public int getCost(int detail, boolean indexed) {
		// Both arguments are ignored, so an indexed field gets the same cost.
		return 10000;
	}

	@Override
	public boolean canBeGrouped() {
		return false;
	}

	@Override
	public boolean acceptOneValue() {
		return false;
	}

	@Override
	public boolean isSmall() {
		return false;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

}
