/*
 * Splits the paired add/remove processing of a record handler into two independent calls to one
 * abstract hook. Subclasses transform a single list at a time, and the two results are paired back
 * together.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IRecordHandler;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.List;

public abstract class AIndependentAddRemoveTupleHandler implements IRecordHandler {

	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(List<? extends IByteRecordBlock> addedRecords,
			List<? extends IByteRecordBlock> removedRecords) {
		// Added records are processed first. The left side of the pair holds their result and the
		// right side holds the result for removed records.
		return new Pair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>>(process(addedRecords), process(removedRecords));
	}

	protected abstract Collection<? extends IByteRecordBlock> process(List<? extends IByteRecordBlock> records);

}
