package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.IFieldCriterion;

/**
 * {@link IFieldCriterion} for a field compared to a set of values
 */
public class SetCriteria implements IFieldCriterion {

	/**
	 * Whether the set of values is small; only a small set can be grouped.
	 */
	protected final boolean small;

	/**
	 * Simple constructor
	 * @param small whether the set of values is small
	 */
	public SetCriteria(boolean small) {
		this.small = small;
	}
	
	@Override
	public int getCost(int keyType, boolean indexed) {
		if (indexed) {
			return 1000;
		} else {
			return 1000;
		}
	}

	@Override
	public boolean canBeGrouped() {
		return small;
	}

	@Override
	public boolean acceptOneValue() {
		return false;
	}

	@Override
	public boolean isSmall() {
		return small;
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

}
