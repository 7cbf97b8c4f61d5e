package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.IFieldCriterion;
import com.selsaren.store.query.plan.Selectivity;

import gnu.trove.procedure.TIntProcedure;

/**
 *
 * Procedure evaluating an index.
 *
 */
public class IndexFieldProcedure implements TIntProcedure {

	/**
	 * An {@link IFieldCriterion} describes the type of matching that is done on a particular field. Here we use this
	 * interface to store in the criteria array the one used for each field of the index. When a null criterion is found
	 * we know we cannot use this index because there is no criterion for some of the index fields. When no null values
	 * are found, the criteria array will be interpreted to evaluate the selectivity of the index.
	 */
	protected final IFieldCriterion[] criteria;

	/**
	 * Is the index a store primary index.
	 */
	protected final boolean primaryIndex;

	/**
	 * Constructor.
	 * 
	 * @param criteria The criteria
	 * @param primaryIndex Is the index a store primary index ?
	 */
	public IndexFieldProcedure(IFieldCriterion[] criteria, boolean primaryIndex) {
		this.criteria = criteria;
		this.primaryIndex = primaryIndex;
	}

	/**
	 * Number of fields evaluated.
	 */
	protected int fieldCount = 0;

	/**
	 * True if all the fields criteria are such as all matching values can be grouped
	 */
	protected boolean canAllBeGrouped = true;

	/**
	 * True if the index fields correspond to a set of criteria for examples fields defined by a direct lookup operand
	 * (constant or parameter).
	 */
	protected boolean unique = true;

	/**
	 * True if the index fields corresponds to a set of criteria that results in a small number of index entries.
	 */
	protected boolean small = true;

	/**
	 * False if the criteria cannot be found for some field(s).
	 */
	protected boolean criteriaForAllFields = true;

	/**
	 * Cached selectivity. Set while visiting the fields when a field has no criterion.
	 */
	protected Selectivity result = null;

	/** {@inheritDoc} */
	@Override
	public boolean execute(int value) {
		// value is a field index used directly into criteria, so it must be below criteria.length.
		IFieldCriterion criterion = criteria[value];
		if (criterion == null) {
			// no criterion here. The index cannot be used.
			this.result = Selectivity.Unknown;
			this.criteriaForAllFields = false;
			// Returning false stops the iteration. The cached Unknown is then returned by
			// getSelectivity whatever the other fields hold.
			return false;
		}

		fieldCount += 1;
		// These flags only go from true to false, so each one is the AND over all visited fields.
		canAllBeGrouped = canAllBeGrouped && criterion.canBeGrouped();
		unique = unique && criterion.acceptOneValue();
		small = small && criterion.isSmall();

		return true;
	}

	/**
	 * @return True if a criterion is specified for each field of the index, else false
	 */
	public boolean hasCriteriaForAllFields() {
		return criteriaForAllFields;
	}

	/**
	 * Extract the selectivity of the index
	 */
	public Selectivity getSelectivity() {
		// Computed once. Calls to execute made afterwards do not change the returned value. With
		// no field visited, fieldCount is 0 and the grouped branch gives Unique for a primary
		// index and Small otherwise.
		if (result == null) {
			// For a single field, a unique criterion gives Unique on a primary index and Small
			// elsewhere. A non-unique criterion gives Small only for a primary index with a small
			// criterion.
			if (fieldCount == 1) {
				if (unique) {
					result = primaryIndex ? Selectivity.Unique : Selectivity.Small;
				} else {
					result = primaryIndex && small ? Selectivity.Small : Selectivity.Unknown;
				}
			} else if (canAllBeGrouped) {
				// E.g. two unique, groupable fields give Unique on a primary index and Small on
				// another index.
				if (primaryIndex) {
					result = unique ? Selectivity.Unique : small ? Selectivity.Small : Selectivity.Unknown;
				} else {
					result = unique ? Selectivity.Small : Selectivity.Unknown;
				}
			} else {
				result = Selectivity.Unknown;
			}
		}

		return result;
	}

}
