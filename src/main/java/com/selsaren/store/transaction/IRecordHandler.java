package com.selsaren.store.transaction;

import com.selsaren.store.record.IByteRecordBlock;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.List;

/**
 * Generic interface for record handling.
 *
 */
public interface IRecordHandler {

	/**
	 * Consume a set of added records and deleted records and return the adapted subset.
	 *
	 * @param added
	 * @param removed
	 * @return the records added and removed that should be integrated.
	 */
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(List<? extends IByteRecordBlock> added,
			List<? extends IByteRecordBlock> removed);
}
