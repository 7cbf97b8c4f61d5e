package com.selsaren.store.query.plan;

import com.selsaren.store.record.ISingleFieldRecordProcedure;

import gnu.trove.list.TIntList;

import java.util.Set;

/**
 * Factory for creating {@link ISingleFieldRecordProcedure}s.
 *
 */
public interface IRecordMatchProcedureFactory {
	/**
	 * Creates a procedure returning true iff a field is in a given set of objects.
	 *
	 * @param fieldIndexes The field indexes.
	 * @param objects The set of objects.
	 * @return The procedure.
	 */
	ISingleFieldRecordProcedure createProcedure(TIntList fieldIndexes, Set<Object> objects);
}
