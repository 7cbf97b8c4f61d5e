package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IByteRecordFormat;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ITransactionContent}.
 */
public class FastForwardTransactionContent extends AGenericTransactionContent {



	/** Store version from which this content was created */
	protected final IStoreVersion baseStoreVersion;
	/** Indexes of the partitions available in the transaction */
	protected final TIntList availablePartitionIds;
	/** Transaction content by partition */
	protected final List<IPartitionTransactionContent> partitionsContent;


	/**
	 * Constructor.
	 *
	 * @param selectionId Selection target by this transaction content
	 * @param format The format of records in this transaction
	 * @param baseStoreVersion Store version from which this content was created
	 * @param conditionQuery {@link ICompiledQuery} which defines if a record should be
	 * selected or not
	 * @param flatteningInstructions Used to flatten records
	 */
	public FastForwardTransactionContent(
			int selectionId,
			IByteRecordFormat format,
			IStoreVersion baseStoreVersion,
			ICompiledQuery conditionQuery,
			int[] flatteningInstructions) {
		super(format, selectionId, flatteningInstructions);

		this.baseStoreVersion = baseStoreVersion;

		// The helper reads selectionId, format and flatteningInstructions, so it must run after
		// the super constructor has set them.
		IPair<TIntList, List<IPartitionTransactionContent>> partitions =
				createAvailablePartitionIdsAndContent(
						baseStoreVersion,
						conditionQuery);
		this.availablePartitionIds = partitions.getLeft();
		this.partitionsContent = partitions.getRight();
	}

	@Override
	public TIntList getAvailablePartitionIds() {
		return this.availablePartitionIds;
	}

	@Override
	public IPartitionTransactionContent getPartitionContent(int partitionId) {
		if (this.availablePartitionIds.contains(partitionId)) {
			// partitionsContent holds one slot per partition id up to the max, with null for
			// absent partitions, so the id is the list index; the membership check turns a gap or
			// an out-of-range id into null instead of an exception.
			return this.partitionsContent.get(partitionId);
		} else {
			return null;
		}
	}

	/**
	 * @param baseStore The store version from which this transaction content is created
	 * @param conditionQuery {@link ICompiledQuery} which defines if a record should be
	 * selected or not
	 *
	 * @return The indexes of all {@link IStorePartition}s affected by this transaction
	 */
	protected IPair<TIntList, List<IPartitionTransactionContent>> createAvailablePartitionIdsAndContent(IStoreVersion baseStore, ICompiledQuery conditionQuery) {
		TIntList myAvailablePartitionIds;
		List<IPartitionTransactionContent> myPartitionsContent;

		// A negative max means the store has no partitions; both lists are then empty and every
		// lookup returns null.
		int maxPartitionId = baseStore.getMaxPartitionId();
		if (maxPartitionId >= 0) {
			// Capacity is only a sizing hint; the loop runs maxPartitionId + 1 times, e.g. max 3
			// gives ids 0..3, so the lists may grow once.
			myAvailablePartitionIds = new TIntArrayList(maxPartitionId);
			myPartitionsContent = new ArrayList<>(maxPartitionId);

			// Ids are visited in ascending order, so availablePartitionIds is sorted.
			for (int p = 0; p <= maxPartitionId; p++) {
				IStorePartitionVersion partition = baseStore.getPartition(p);
				if (partition != null) {
					myAvailablePartitionIds.add(p);
					myPartitionsContent.add(new InitialPartitionTransactionContent(
							p,
							this.selectionId,
							partition,
							conditionQuery,
							this.flatteningInstructions,
							this.format,
							partition.getMixedWorkloadPool()));
				} else {
					// The null placeholder keeps list index equal to partition id, which
					// getPartitionContent relies on.
					myPartitionsContent.add(null);
				}
			}
		} else {
			myAvailablePartitionIds = new TIntArrayList(0);
			myPartitionsContent = new ArrayList<>(0);
		}

		return new Pair<>(myAvailablePartitionIds, myPartitionsContent);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Fast forward content[store = ");
		sb.append(this.baseStoreVersion.toString());
		sb.append(", available partitions = ");
		sb.append(this.availablePartitionIds);
		sb.append("]");

		return sb.toString();
	}

}
