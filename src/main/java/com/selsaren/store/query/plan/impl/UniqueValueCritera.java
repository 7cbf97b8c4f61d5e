/*
 * Describes a criterion that matches a single field value: each flag it reports is true, and its
 * cost depends on whether the field is indexed and of primitive type.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.Types;
import com.selsaren.store.query.IFieldCriterion;

/**
 * A {@link IFieldCriterion} implementation for a single value on a field
 */
public class UniqueValueCritera implements IFieldCriterion {

	@Override
	public int getCost(int fieldType, boolean indexed) {
		// An indexed field costs 1 whatever its type; an unindexed primitive field costs 10, any
		// other unindexed type 1000.
		return indexed ? 1
				: Types.isPrimitive(fieldType) ? 10 : 1000;
	}

	@Override
	public boolean canBeGrouped() {
		return true;
	}

	@Override
	public boolean isSmall() {
		return true;
	}

	@Override
	public boolean acceptOneValue() {
		return true;
	}

	@Override
	public boolean isStandalone() {
		return true;
	}

	@Override
	public String toString() {
		return "UVC";
	}
}
