package com.selsaren.store.query.plan.impl;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;
import com.selsaren.store.record.ISingleFieldRecordProcedure;

/**
 *
 * Procedure which decorates an underlying {@link ISingleFieldMatchRecordProcedure} such that the scanner is limited to at most
 * a given number of iterations.
 *
 */
public class LimitRecordProcedure implements ISingleFieldRecordProcedure {

	protected final ISingleFieldMatchRecordProcedure underlying;
	protected final int limit;
	protected int accepted;

	/**
	 * Constructor.
	 * 
	 * @param underlying
	 * @param limit Strictly positive limit
	 */
	public LimitRecordProcedure(final ISingleFieldMatchRecordProcedure underlying, final int limit) {
		assert limit != 0;
		this.underlying = underlying;
		this.limit = limit;
	}

	/** {@inheritDoc} */
	@Override
	public boolean process(final int row, final IRecordReader record) {
		// processMatches is used so that only matching rows count toward the limit; non-matching
		// rows keep the scan going.
		if (underlying.processMatches(row, record)) {
			accepted++;
		}

		// Returning false stops the scan. With limit 2, the call that accepts the second match
		// returns false.
		return accepted < limit;
	}

	/** {@inheritDoc} */
	@Override
	public Boolean getConstantMatch() {
		return underlying.getConstantMatch();
	}

	/** {@inheritDoc} */
	@Override
	public void complete() {
		underlying.complete();
	}

	@Override
	public boolean supportsNulls() {
		return underlying.supportsNulls();
	}

}
