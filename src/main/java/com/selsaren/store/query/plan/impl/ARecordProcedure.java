package com.selsaren.store.query.plan.impl;

import com.selsaren.store.record.IRecordProcedure;

/**
 * Base implementation of the record procedure.
 * 
 *
 */
public abstract class ARecordProcedure implements IRecordProcedure {

	@Override
	public void complete() {
		// generic implementation does nothing
	}
}
