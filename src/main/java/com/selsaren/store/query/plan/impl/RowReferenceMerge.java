/*
 * Plans a merge that narrows the rows already matched on one tree node by the rows matched on
 * another node linked to it through a reference, and compiles it into one of two partition
 * operations. When the queried store owns the reference, the compiled form works per partition and
 * follows that partition's reference to its target partition. Otherwise it takes the references
 * coming into a partition and combines the matches found in each owner partition. Both compiled
 * forms read earlier matches from the IMatchingRowsHolder, so the toNode matches must be stored
 * there before they run.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.impl.CompiledFilterPreviousResult;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;

/**
 * Implementations of {@link IStoreRowMerge} which merge using a reference the rows matching a
 * condition on the target store of the reference.
 */
public class RowReferenceMerge extends ABackReferenceRows {

	public RowReferenceMerge(ITreeStoreNode fromNode, ITreeStoreNode toNode, boolean owning, int referenceId, boolean isOuterReference) {
		super(fromNode, toNode, owning, referenceId, isOuterReference);
	}

	@Override
	public int getCost() {
		// A fixed cost that does not depend on store sizes or on the number of matched rows.
		return 100;
	}

	@Override
	public String toString() {
		return "RowReferenceMerge [with=" + fromNode + ", owning=" + owning + ", referenceId=" + referenceId + "]";
	}

	@Override
	public String getSummary(IQueriedStore queriedStore) {
		// Only an owning merge resolves its reference id through the queried store's reference
		// metadata; the incoming case prints the raw id instead.
		if (owning) {

			@SuppressWarnings("unchecked")
			final IReferenceMetadata reference = queriedStore.getStore().getReferencesMetadata()
					.get(referenceId);
			return getOuterSummary(isOuterReference, "merge") + " rows of " + reference.getTargetStoreMetadata().getName() + " via reference " + reference.getName() + ".";
		} else {
			return getOuterSummary(isOuterReference, "merge") + " rows of " + fromNode + " via incoming reference " + referenceId;
		}
	}

	/**
	 * Yields "Outer merge" for an outer reference and "Merge" otherwise, upper-casing just the
	 * first character of the word.
	 */
	protected static String getOuterSummary(boolean isOuterReference, String firstWord) {
		if (isOuterReference) {
			return "Outer " + firstWord;
		} else {
			return Character.toUpperCase(firstWord.charAt(0)) + firstWord.substring(1);
		}
	}
	
	@Override
	public ICompiledPartitionOperation compile(int limit) {
		return owning ? new CompiledOwnReferenceRowMerge(limit) : new CompiledIncomingReferenceRowMerge(limit);
	}

	/**
	 * Compiled merge following a reference owned by the queried partition.
	 */
	public class CompiledOwnReferenceRowMerge extends ACompiledBackReferenceRows implements ICompiledOwnReferenceOperation {

		public CompiledOwnReferenceRowMerge(int limit) {
			super(limit);
		}

		@Override
		public TIntArrayList proceed(final IStorePartitionView partition, final IMatchingRowsHolder holder) {
			final int toPartitionId = partition.getPartitionId();
			final TIntArrayList currentMatchRows = holder.getMatchingRows(toNode, toPartitionId);
			assert currentMatchRows != null : "The node must have been proccessed";
			// With nothing matched in this partition there is nothing to narrow, so it returns an
			// empty list without resolving the reference.
			if (currentMatchRows.isEmpty()) {
				return new TIntArrayList();
			}

			CancellationUtils.checkCurrentInterruption();

			// Get the reference for the current partition
			final IConcreteReference concreteReference = partition.getConcreteReference(referenceId);
			// The rows to merge with are those matched by fromNode in the reference's target
			// partition, not in the partition being queried.
			final int fromPartition = concreteReference.getTargetPartition().getPartitionId();

			final TIntArrayList withRows = holder.getMatchingRows(fromNode, fromPartition);

			return CompiledFilterPreviousResult.filterViaOwnReference(currentMatchRows, withRows, concreteReference, limit, isOuterReference);
		}

		@Override
		public int getReferenceId() {
			return referenceId;
		}
	}

	/**
	 * Compiled merge following references coming into the queried partition.
	 */
	public class CompiledIncomingReferenceRowMerge extends ACompiledBackReferenceRows implements ICompiledIncomingReferenceOperation {

		public CompiledIncomingReferenceRowMerge(int limit) {
			super(limit);
		}

		@Override
		public TIntArrayList proceed(Collection<IConcreteReference> incomingReferences, IMatchingRowsHolder holder) {

			// Find the partition we are acting on
			final int toPartitionId = incomingReferences.iterator().next().getTargetPartition().getPartitionId();

			final TIntArrayList currentMatchRows = holder.getMatchingRows(toNode, toPartitionId);
			assert currentMatchRows != null : "The node must have been proccessed";
			if (currentMatchRows.isEmpty()) {
				return new TIntArrayList();
			}

			TIntArrayList result = new TIntArrayList();
			for (IConcreteReference ref : incomingReferences) {

				CancellationUtils.checkCurrentInterruption();

				final int fromPartitionId = ref.getOwnerPartition().getPartitionId();
				final TIntArrayList withRows = getFromRows(holder, ref.getOwnerPartition().getRecords(), fromPartitionId);

				// Each call receives the rows accumulated so far and returns the list that is
				// carried into the next reference.
				result = CompiledFilterPreviousResult.filterViaInconmingReference(withRows, currentMatchRows, ref, result);
			}
			// Rows appended reference by reference need not be in order, so the list is sorted
			// ascending before it is returned.
			result.sort();
			return result;
		}

	}

}
