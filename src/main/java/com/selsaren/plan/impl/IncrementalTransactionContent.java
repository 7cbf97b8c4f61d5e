package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.ISelection;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of the content of a transaction for a given selection.
 * This class is the incremental alternative to {@link InitialTransactionContent} which is initialized
 * using an existing {@link IStorePartitionView} to evaluate selection affected records.
 * 
 *
 */
public class IncrementalTransactionContent extends ATransactionContent {

	/**
	 * Constructor
	 * 
	 * @param baseStore
	 * @param format
	 * @param selectionId
	 * @param selection
	 */
	public IncrementalTransactionContent(IMultiVersionStore baseStore, IByteRecordFormat format, int selectionId, ISelection selection) {
		super(baseStore, format, selectionId, selection);
	}

	@Override
	protected IPair<TIntList, List<IPartitionTransactionContent>> createAvailablePartitionIdsAndContent(IMultiVersionStore baseStore) {

		// Get the dropped partitions.
		final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPairs = baseStore.getBase().getDroppedPartitions();

		// Retrieve partitions with data changes
		final int maxPartitionId = baseStore.getMaxPartitionId();

		final TIntList myAvailablePartitionIds;
		final List<IPartitionTransactionContent> myPartitionsContent;

		if (maxPartitionId >= 0) {

			// Slots for ids 0..maxPartitionId inclusive. The capacity is one short, but the lists
			// grow as needed.
			myAvailablePartitionIds = new TIntArrayList(maxPartitionId);
			myPartitionsContent = new ArrayList<>(maxPartitionId);

			// Exactly one entry is added per id, so myPartitionsContent is indexed by partition id
			// and holds null where there is no content.
			for (int partitionId = 0; partitionId <= maxPartitionId; partitionId++) {
				final IMultiVersionStorePartition partition = baseStore.getPartition(partitionId);

				final IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPairs.get(partitionId);

				if (partition != null) {

					// Computes partition impact
					final IStorePartitionTransaction partitionTransaction = partition.getTransaction();
					final IStorePartitionUpdate partitionUpdate = partitionTransaction != null ? partitionTransaction.getImpact() : null;
					final int updateSize = partitionUpdate != null ? partitionUpdate.size() : 0;
					// Content is built only when the partition was dropped or its update is
					// non-empty; otherwise the slot is null and the id is not listed as available.
					final boolean createContent = pair != null || updateSize > 0;

					/* Incremental update for added/updated rows */
					final IncrementalPartitionTransactionContent partitionContent = createContent
							? new IncrementalPartitionTransactionContent(
									partitionId,
									this.selectionId,
									partition,
									this.flatteningInstructions,
									this.format,
									partition.getMixedWorkloadPool(),
									partitionUpdate,
									pair) : null;
					myPartitionsContent.add(partitionContent);
					if (partitionContent != null) {
						myAvailablePartitionIds.add(partitionId);
					}

				} else if (pair != null) {

					// Reveal dropped partition
					final DropPartitionTransactionContent partitionContent = new DropPartitionTransactionContent(
							partitionId,
							this.selectionId,
							this.format,
							this.flatteningInstructions,
							pair);
					myPartitionsContent.add(partitionContent);
					myAvailablePartitionIds.add(partitionId);
				} else {

					// There is no data change for this partition in the most recent version but this is because it doesn't exist at all.
					myPartitionsContent.add(null);

				}
			}
		} else {
			// A negative maxPartitionId means the store has no partitions, so both results are
			// empty.
			myAvailablePartitionIds = new TIntArrayList(0);
			myPartitionsContent = new ArrayList<>(0);
		}

		return new Pair<>(myAvailablePartitionIds, myPartitionsContent);
	}

}
