/*
 * Attach step that replays the selections from a previous datastore version up to the current head
 * of a branch, while a reorder listener holds back live transactions. run reads the head once,
 * asks the reorder listener for a fast-forward listener keyed on the head's epoch, wraps it as the
 * second result acceptor of the double fast-forward listener, and starts the fast forward from
 * previous to head. Commit and rollback both hand back the reorder listener, which keeps receiving
 * live events and forwards them once the replay's head-epoch commit is seen.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.selection.IAttachProcess;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.IReorderListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import java.util.List;

public class SecondFastForwardAttachProcess implements IAttachProcess {

    protected final IMultiVersionDatastoreSchema mSchema;
    protected final List<ICondition> conditions;
    protected final DoubleFastForwardListener doubleFastForwardListener;
    protected final int[][] flatteningInstructions;
    protected final List<ISelectionMetadata> selectionsMetadata;
    protected final ITransactionPublishingScheduler scheduler;
    protected final IReorderListener reorderListener;
    protected final IDatastoreVersion previous;
    protected String branch;

    public SecondFastForwardAttachProcess(IMultiVersionDatastoreSchema mSchema, List<ICondition> conditions, String branch,
            IDatastoreVersion previous, DoubleFastForwardListener doubleFastForwardListener, int[][] flatteningInstructions,
            List<ISelectionMetadata> selectionsMetadata, IReorderListener reorderListener, ITransactionPublishingScheduler scheduler) {
        this.mSchema = mSchema;
        this.conditions = conditions;
        this.branch = branch;
        this.doubleFastForwardListener = doubleFastForwardListener;
        this.flatteningInstructions = flatteningInstructions;
        this.reorderListener = reorderListener;
        this.previous = previous;
        this.scheduler = scheduler;
        this.selectionsMetadata = selectionsMetadata;
    }

    @Override
    public ICompositeSelectionListener run() {
        // The head is read once; its epoch becomes the cut-off at or below which the reorder
        // listener drops buffered live commits.
        IDatastoreVersion head = new DatastoreVersion(this.mSchema.getHead(this.branch));

        // listener that reports the end of the fast forward once the head epoch is committed
        IClearableCompositeSelectionListener targetListener = this.reorderListener.getFastForwardQueryListener(head.getEpochId());

        // The replayed results reach the reorder listener's fast-forward listener through this
        // acceptor, which is given the number of selections being attached.
        IClearableCompositeSelectionListener secondListener = this.doubleFastForwardListener
                .getSecondResultAcceptor(targetListener, this.selectionsMetadata.size());

        // fast forward from the previous version to the head
        OutsideTransactionAttachProcess.startFastForward(this.conditions, this.flatteningInstructions, this.selectionsMetadata,
                this.previous, head, secondListener, this.scheduler);

        // run hands back no listener; the reorder listener is supplied through onCommit and
        // onRollback instead.
        return null;
    }

    @Override
    public boolean returnOnRun() {
        return false;
    }

    @Override
    public ICompositeSelectionListener onCommit() {
        return this.reorderListener;
    }

    @Override
    public ICompositeSelectionListener onRollback() {
        return this.reorderListener;
    }
}
