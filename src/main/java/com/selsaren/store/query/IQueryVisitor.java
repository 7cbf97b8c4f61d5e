package com.selsaren.store.query;

/**
 * Interface for the visitor Pattern.
 *
 * @param <RT> the result type of the visit
 */
public interface IQueryVisitor<RT> {
	/**
	 * A single visit overload exists because IRecordQuery is the only query type taken here.
	 */
	public RT visit(IRecordQuery query);
}
