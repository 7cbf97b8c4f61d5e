/*
 * Multi-version wrapper over a single RecordArrayList base: each new transaction is built from the
 * base and the most recent version, and each published version is built from the base and its size
 * at that moment. Discard procedure, compression and partition map methods do nothing or return
 * null.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiversion record list
 */
public class MultiVersionRecordArrayList
		extends ATransactionalMultiVersion<RecordArrayList, RecordArrayListTransaction, RecordArrayListVersion>
		implements IMultiVersionRecordSet {

	public MultiVersionRecordArrayList(RecordArrayList base) {
		super(base);
	}

	@Override
	public void setDiscardProcedure(IDiscardChunkProcedure procedure) {
		// do nothing
	}

	@Override
	public int getChunkSize() {
		return Chunks.DEFAULT_CHUNK_SIZE;
	}

	@Override
	protected RecordArrayListTransaction createNewTransaction() {
		return new RecordArrayListTransaction(base, getMostRecentVersion());
	}

	@Override
	protected RecordArrayListVersion createVersion(IEpoch epoch, RecordArrayListTransaction transaction) {
		// The version is derived from the shared base and base.size() at publication, not from the
		// transaction object.
		return new RecordArrayListVersion(base, base.size(), epoch);
	}

	@Override
	public RecordArrayList getBase() {
		return base;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public void compress(boolean destroyOnly) {
		// do nothing
	}

	@Override
	public Runnable destroy() {
		// Gathers column.destroy(i) for every chunk index from 0 to getChunkCount() - 1 and merges
		// them into one Runnable.
		ChunkedColumn<IRecordReader> column = base.records;
		final List<Runnable> toDestroy = new ArrayList<>();
		for (int i = 0; i < column.getChunkCount(); i++) {
			toDestroy.add(column.destroy(i));
		}
		return ActiveCollector.merge(toDestroy);
	}

	@Override
	public void drop() {
		// Only clears the base class references; the records themselves are released through
		// destroy().
		this.transaction = null;
		this.latest = null;
	}

	@Override
	public TIntIntMap getPartitionedByValueMap() {
		return null;
	}

	public int getUsedRows() {
		return base.getUsedRows();
	}

}
