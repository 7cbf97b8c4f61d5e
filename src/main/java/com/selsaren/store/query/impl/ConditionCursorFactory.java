/*
 * Creates a ConditionCursor for a partition's rows, giving each one two new RecordFlattener
 * instances over the full format. One flattener is built from the condition instructions, the
 * other from the selected-field instructions. The mapping from read-format fields to full-format
 * positions is computed once in the constructor and shared by all cursors. When the compiled
 * condition reports it will never match, the shared empty result cursor is returned instead.
 */
package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;

public class ConditionCursorFactory extends ACursorFactory {

	protected final IRecordFormat fullFormat;

	protected final ICompiledConditionInstance condition;
	
	protected final ICondition originalCondition;
	
	protected final int[] fieldMapping;
	protected final int[] conditionInstructions;

	public ConditionCursorFactory(
			String[] names, 
			int[] conditionInstructions,
			int[] selectedFieldsInstructions, 
			IRecordFormat readFormat, 
			IRecordFormat fullFormat,
			ICondition originalCondition,
			ICompiledConditionInstance condition) {
		
		super(names, selectedFieldsInstructions, readFormat);
		this.conditionInstructions = conditionInstructions;

		this.fullFormat = fullFormat;
		
		this.condition = condition;
		// Built once here, so a read field missing from the full format makes construction fail
		// instead of cursor creation.
		this.fieldMapping = createFieldMaping(readFormat, fullFormat);
		this.originalCondition = originalCondition;
	}

	@Override
	protected ICursor createCursor(
			IStorePartitionView partition, 
			IRowsIterator rows) {
		
		if(condition.willNeverMatch()) {
			return EmptyResultCursor.EMPTY_RESULT_CURSOR;
		}
		
		return new ConditionCursor(
				rows, 
				format, 
				fullFormat, 
				fieldMapping, 
				condition, 
				new RecordFlattener(partition, conditionInstructions, fullFormat),
				new RecordFlattener(partition, flatteningInstructions, fullFormat));
	}
	
	/**
	 * mapping[i] is the full-format index of read field i. For example, read fields [b, a] against
	 * full fields [a, b, c] give [1, 0]. A negative index for any read field throws an
	 * IllegalArgumentException with no message.
	 */
	protected int[] createFieldMaping(IRecordFormat child, IRecordFormat parent) {
		int[] mapping = new int[child.getFieldCount()];
		for(int i = 0; i < child.getFieldCount(); i++) {
			int index = parent.getFieldIndex(child.getFieldName(i));
			if(index >= 0) {
				mapping[i] = index;
			} else {
				throw new IllegalArgumentException();
			}	
		}
		return mapping;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [condition= " + originalCondition + "]";
	}

	

	
	

}
