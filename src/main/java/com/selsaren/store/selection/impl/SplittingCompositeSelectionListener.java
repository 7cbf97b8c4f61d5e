/*
 * Base listener that breaks each block of added, deleted or updated records into one hook call per
 * record, in iteration order. The per-record hooks are protected and empty, so a subclass
 * overrides the ones it needs. Transaction events, clears and partition drops are ignored, and it
 * always reports itself clearable.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.Iterator;
import java.util.List;

public class SplittingCompositeSelectionListener implements IClearableCompositeSelectionListener {

    @Override
    public void transactionCommitted(IDatastoreVersion version) {
        // do nothing
    }

    @Override
    public void transactionRolledBack() {
        // do nothing
    }

    @Override
    public void cleared(int selectionId) {
        // do nothing
    }

	@Override
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
		// do nothing
	}
	
    @Override
    public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        for (Iterator<IRecordReader> it = records.iterator(); it.hasNext();) {
            recordAdded(selectionId, partitionId, it.next());
        }
    }

    @Override
    public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        for (Iterator<IRecordReader> it = records.iterator(); it.hasNext();) {
            recordDeleted(selectionId, partitionId, it.next());
        }
    }

    @Override
    public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
        // Old and new records are paired by position and the loop stops when either block runs
        // out; e.g. 3 old and 2 new records give two recordUpdated calls and the third old record
        // reaches no hook.
        for (Iterator<IRecordReader> oldIt = oldValues.iterator(), newIt = newValues.iterator(); oldIt.hasNext() && newIt.hasNext();) {
            recordUpdated(selectionId, partitionId, oldIt.next(), newIt.next());
        }
    }

    protected void recordAdded(int selectionId, int partitionId, IRecordReader record) {
    }

    protected void recordDeleted(int selectionId, int partitionId, IRecordReader record) {
    }

    protected void recordUpdated(int selectionId, int partitionId, IRecordReader oldValue, IRecordReader newValue) {
    }

    /**
     * Dropped partitions are not split into per-record deletions; the records passed here reach no
     * hook.
     */
    @Override
    public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
        // do nothing
    }

    @Override
    public boolean isClearable() {
        return true;
    }

}
