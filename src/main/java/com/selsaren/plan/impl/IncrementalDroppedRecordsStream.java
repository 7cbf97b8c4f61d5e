package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.store.record.flatten.IRecordFlattener;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Extension of {@link IncrementalRecordsStream}
 * which is aware of drop conditions that made records be deleted.
 * Provides drop conditions through the implementation of the
 * {@link IDroppedRecordStream} interface.
 */
public class IncrementalDroppedRecordsStream extends IncrementalRecordsStream implements IDroppedRecordStream {

	/** List of drop conditions to match records */
	protected final List<int[]> dropConditionFields;

	/**
	 * Creates a stream of incremental updates towards previous drop
	 * state .
	 *
	 * @param recordFlattener Input {@link IRecordFlattener}
	 * @param validRows {@link TIntList} representing valid rows in input
	 * @param dropConditionFields {@link List} of drop field conditions
	 */
	public IncrementalDroppedRecordsStream(IRecordFlattener recordFlattener, TIntList validRows, List<int[]> dropConditionFields) {
		// validRows and flattening are handled by the parent stream; this class only adds the drop
		// conditions.
		super(recordFlattener, validRows);
		this.dropConditionFields = dropConditionFields;
	}

	@Override
	public List<int[]> getDropConditionFields() {
		// Returns the stored list itself, so callers see and share the same instance passed at
		// construction.
		return dropConditionFields;
	}

}
