/*
 * Describes a criterion that compares two fields of the same record, with a cost of 10 for
 * primitive types and 1000 otherwise. Every flag answers false, so in IndexFieldProcedure any
 * index field with this criterion gets Unknown selectivity.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.Types;
import com.selsaren.store.query.IFieldCriterion;

/**
 *
 * Criterion representing comparison of record fields between them.
 *
 */
public class FieldsComparisonCritera implements IFieldCriterion {

	@Override
	public int getCost(int type, boolean indexedField) {
		return Types.isPrimitive(type) ? 10 : 1000;
	}

	@Override
	public boolean canBeGrouped() {
		return false;
	}

	@Override
	public boolean isSmall() {
		return false;
	}

	@Override
	public boolean acceptOneValue() {
		return false;
	}

	@Override
	public boolean isStandalone() {
		return false;
	}

	@Override
	public String toString() {
		return "Field";
	}

}
