package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.impl.TransactionalStorePartitionView;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of the content of an initial transaction for a given selection: the whole content
 * of each partition of the store, as the transaction leaves it, is published as added records.
 *
 * @see IncrementalTransactionContent
 */
public class InitialTransactionContent extends ATransactionContent {

	/**
	 * Constructor
	 *
	 * @param baseStore store for which this transaction content is created
	 * @param format used to store the records in this transaction content
	 * @param selectionId id of the selection that produced this update
	 * @param selection base selection of which this transaction content is responsible
	 */
	public InitialTransactionContent(IMultiVersionStore baseStore, IByteRecordFormat format, int selectionId, ISelection selection) {
		super(baseStore, format, selectionId, selection);
	}

	@Override
	protected IPair<TIntList, List<IPartitionTransactionContent>> createAvailablePartitionIdsAndContent(IMultiVersionStore baseStore) {
		final int maxPartitionId = baseStore.getMaxPartitionId();
		// Math.max keeps the capacity from going negative. With a maximum id of -1 the capacity is
		// 0 and the loop does not run; with 3 there are four slots.
		final TIntList myAvailablePartitionIds = new TIntArrayList(Math.max(0, maxPartitionId + 1));
		final List<IPartitionTransactionContent> myPartitionsContent = new ArrayList<>(Math.max(0, maxPartitionId + 1));

		// One slot per partition id, null where there is no partition, so that the list index is the partition id
		for (int partitionId = 0; partitionId <= maxPartitionId; partitionId++) {
			final IMultiVersionStorePartition partition = baseStore.getPartition(partitionId);
			// A partition without content gets a null slot and is left out of the available ids.
			if (partition != null && partition.getContent() != null) {
				// All the rows the transaction leaves in the partition, without condition
				myPartitionsContent.add(new InitialPartitionTransactionContent(
						partitionId,
						this.selectionId,
						new TransactionalStorePartitionView(partition),
						null,
						this.flatteningInstructions,
						this.format,
						partition.getMixedWorkloadPool()));
				// The ids come out in increasing order, since the loop runs upward over the
				// partition ids.
				myAvailablePartitionIds.add(partitionId);
			} else {
				myPartitionsContent.add(null);
			}
		}

		return new Pair<>(myAvailablePartitionIds, myPartitionsContent);
	}

}
