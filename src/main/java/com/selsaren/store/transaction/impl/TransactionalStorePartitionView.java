/*
 * Presents a multi-version store partition as one partition view, backed by its open transaction
 * if there is one and otherwise by its most recent version. getConcreteReference chooses, for each
 * reference, between the reference's own transaction and a wrapper over its latest version. The
 * wrapper hands out new views of its target partition, so following references repeats the choice
 * at each hop. getRecords makes the same choice separately for the record set, each time it is
 * called.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.ADelegateStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.ref.IReferencingRowsProcedure;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

public class TransactionalStorePartitionView extends ADelegateStorePartitionView
{
    /**
     * Kept beside the delegate given to the superclass so that references and records are resolved
     * against the multi-version partition rather than the one version chosen as delegate.
     */
    protected final IMultiVersionStorePartition partition;
    /**
     * Fixed at construction together with the delegate, so a transaction opened later on this
     * partition does not change either of them.
     */
    protected final boolean isTransaction;

    public TransactionalStorePartitionView(IMultiVersionStorePartition partition)
    {
        // The delegate is the transaction when one exists, otherwise the most recent version;
        // getTransaction is asked again below for the flag.
        super(partition.getTransaction() != null ? partition.getTransaction() : partition.getMostRecentVersion());
        this.isTransaction = partition.getTransaction() != null;
        this.partition = partition;
    }

    /**
     * The wrapper is used only when neither this partition nor the target partition has a
     * transaction. If either has one, the reference's transaction is fetched or created, so a
     * reference leaving an unchanged partition still sees a target under change. For example, with
     * no transaction here but one open on the target, the second branch runs.
     */
    @Override
    public IConcreteReference getConcreteReference(int index)
    {
        IMultiVersionConcreteReference mvRef = this.partition.getConcreteReferences()
                .get(index);
        IMultiVersionStorePartition mvTarget = mvRef.getTargetPartition();
        IStorePartitionTransaction targetTransaction = mvTarget.getTransaction();

        IConcreteReference r;
        if (null == targetTransaction && !this.isTransaction) {
            r = new TransactionalConcreteReference(mvRef);
        } else {
            r = mvRef.getOrCreateTransaction();
        }
        return r;
    }

    /**
     * Asks the record set for its own transaction on every call instead of using isTransaction,
     * falling back to its most recent version when none is open.
     */
    @Override
    public IRecordSetView getRecords()
    {
        IMultiVersionRecordSet r = this.partition.getContent().getRecords();
        IRecordSetView transaction = r.getTransaction();
        return null != transaction ? transaction : r.getMostRecentVersion();
    }

    @Override
    public String toString()
    {
        return "TransactionalStorePartitionView [underlying=" + this.underlying + "]";
    }

    /**
     * Pins one version of a multi-version reference: every row query delegates to that version,
     * getTargetPartition builds a fresh view of the target, and getOwnerPartition returns the
     * enclosing view.
     */
    protected class TransactionalConcreteReference implements IConcreteReference
    {

        protected final IMultiVersionConcreteReference mvRef;
        protected final IConcreteReferenceVersion underlyingRef;

        public TransactionalConcreteReference(IMultiVersionConcreteReference mvRef)
        {
            this.mvRef = mvRef;
            // Captured once, so versions committed after this wrapper was built are not seen by
            // its row queries.
            this.underlyingRef = mvRef.getMostRecentVersion();
        }

        @Override
        public IReference<? extends IStore<?, ?>> getReference()
        {
            return this.underlyingRef.getReference();
        }

        @Override
        public IStorePartitionView getTargetPartition()
        {
            // A new view is built on each call, so it reflects whether the target has a
            // transaction at that moment.
            return new TransactionalStorePartitionView(this.mvRef.getTargetPartition());
        }

        @Override
        public IStorePartitionView getOwnerPartition()
        {
            return TransactionalStorePartitionView.this;
        }

        @Override
        public int getReferencedRow(int row)
        {
            return this.underlyingRef.getReferencedRow(row);
        }

        @Override
        public void transferReferencedRows(int[] owningRows, int[] referencedRowsBuffer, int numRows)
        {
            this.underlyingRef.transferReferencedRows(owningRows, referencedRowsBuffer, numRows);
        }

        @Override
        public void getReferencingRows(List<int[]> targetPoints, IReferencingRowsProcedure procedure)
        {
            this.underlyingRef.getReferencingRows(targetPoints, procedure);
        }

        @Override
        public TIntArrayList getReferencingRows(List<int[]> targetPoints)
        {
            return this.underlyingRef.getReferencingRows(targetPoints);
        }

        @Override
        public TIntArrayList getOuterReferencingRows(TIntList targetRows)
        {
            return this.underlyingRef.getOuterReferencingRows(targetRows);
        }

        @Override
        public IPrimaryRecordIndex getTargetIndex()
        {
            return this.underlyingRef.getTargetIndex();
        }

    }

}
