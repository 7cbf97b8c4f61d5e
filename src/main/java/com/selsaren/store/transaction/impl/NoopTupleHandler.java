/*
 * Passes the added and removed record blocks through untouched, pairing them so the caller gets
 * back the same lists it supplied.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IRecordHandler;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.List;

/** No-op implementation of a tuple handler. */
public class NoopTupleHandler implements IRecordHandler {
	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			List<? extends IByteRecordBlock> addedRecords,
			List<? extends IByteRecordBlock> removedRecords) {
		// The first element of the pair holds the added records and the second holds the removed
		// ones, matching the argument order.
		return new Pair<>(addedRecords, removedRecords);
	}
}
