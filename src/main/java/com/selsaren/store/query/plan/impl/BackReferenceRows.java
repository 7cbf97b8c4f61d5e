package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of {@link ABackReferenceRows#compile(int)} used to move from one node to another via back references and be in the moved-to node when resolving the following node.
 *
 */
public class BackReferenceRows
		extends ABackReferenceRows {

	/**
	 * Instantiates a new back reference rows.
	 *
	 * @param fromNode the node in from which we should search for children rows
	 * @param toNode the node from which we should find children rows
	 * @param owning true if the reference is an owned one
	 * @param referenceIndex index of the reference
	 * @param isOuterReference true if reference is an outer one
	 */
	public BackReferenceRows(
			ITreeStoreNode fromNode,
			ITreeStoreNode toNode,
			boolean owning,
			int referenceIndex,
			boolean isOuterReference) {
		super(fromNode, toNode, owning, referenceIndex, isOuterReference);
	}

	/**
	 * Instantiates copying another back reference rows object
	 *
	 * @param other the other back reference rows object to copy
	 */
	public BackReferenceRows(ABackReferenceRows other) {
		this(other.fromNode, other.toNode, other.owning, other.referenceId, other.isOuterReference);
	}

	@Override
	public int getCost() {
		// Fixed planner cost, independent of the data size.
		return 10;
	}

	@Override
	public String toString() {
		return "BackReferenceRows ["
				+ "fromNode=" + fromNode + ", "
				+ "owning=" + owning + ", "
				+ "referenceIndex=" + referenceId + "]";
	}

	@Override
	public String getSummary(IQueriedStore queriedStore) {
		if (owning) {
			IReferenceMetadata reference = queriedStore.getStore().getReferencesMetadata().get(referenceId);
			return RowReferenceMerge.getOuterSummary(isOuterReference, "back")
					+ " reference rows of " + reference.getTargetStoreMetadata().getName()
					+ " via reference " + reference.getName()
					+ ".";
		}
		return RowReferenceMerge.getOuterSummary(isOuterReference, "back")
				+ " reference rows of " + fromNode
				+ " via incoming reference " + referenceId;
	}

	@Override
	public ICompiledPartitionOperation compile(int limit) {
		return owning ? new CompiledOwnReferenceRows(limit) : new CompiledIncommingReferenceRows(limit);
	}

	/**
	 * Compiled back reference rows.
	 *
	 */
	public class CompiledOwnReferenceRows
	  extends ACompiledBackReferenceRows
		implements ICompiledOwnReferenceOperation {

		/**
		 * Instantiates a new compiled back reference rows.
		 *
		 * @param limit the limit
		 */
		public CompiledOwnReferenceRows(int limit) {
			super(limit);
		}

		@Override
		public TIntArrayList proceed(
				IStorePartitionView ownerPartition,
				IMatchingRowsHolder matchingRows) {
			// Only the own-reference compiled form is built when owning is true; see compile.
			assert owning: "This should be incoming reference rows operation";
			CancellationUtils.checkCurrentInterruption();
			IConcreteReference concreteReference = ownerPartition.getConcreteReference(referenceId);

			// The rows to follow come from the reference's target partition, the node being moved
			// from.
			int fromPartitionId = concreteReference.getTargetPartition().getPartitionId();
			IRecordSetView fromRecords = concreteReference.getTargetPartition().getRecords();
			TIntArrayList fromRows = getFromRows(matchingRows, fromRecords, fromPartitionId);

			if (isOuterReference) {
				return RowMerger.limitRows(
						concreteReference.getOuterReferencingRows(fromRows),
						limit);

			} else {
				// Each from-row is turned into its dictionarized target-field values, used to look
				// up the owner rows referencing it.
				final List<int[]> targetPoints = new ArrayList<int[]>(fromRows.size());
				fromRows.forEach(new TIntProcedure() {
					@Override
					public boolean execute(int row) {
						targetPoints.add(
								fromRecords.readDictionarizedFields(
										row,
										concreteReference.getReference().getMetadata().getTargetFields()));
						return true;
					}
				});

				TIntArrayList result =  RowMerger.limitRows(
						concreteReference.getReferencingRows(targetPoints),
						limit);

				// limitRows may return null, so an empty list is returned instead.
				return null == result ? new TIntArrayList() : result;
			}
		}

		/**
		 * @return the id of the reference used
		 */
		@Override
		public int getReferenceId() {
			return referenceId;
		}

	}

	/**
	 * Compiled back reference rows.
	 *
	 */
	public class CompiledIncommingReferenceRows
	  extends ACompiledBackReferenceRows
		implements ICompiledIncomingReferenceOperation {

		/**
		 * Instantiates a new compiled back reference rows.
		 *
		 * @param limit the limit
		 */
		public CompiledIncommingReferenceRows(int limit) {
			super(limit);
		}

		@Override
		public TIntArrayList proceed(
				Collection<IConcreteReference> incomingReferences,
				IMatchingRowsHolder matchingRows) {
			assert !owning: "This should be out-going reference rows operation";
			// Incoming-reference results are never truncated, so this operation must not be the
			// last in the plan.
			assert limit == 0: "This should not be the last operation";
			TIntArrayList referencedRows = new TIntArrayList();

			for (IConcreteReference incomingReference : incomingReferences) {
				CancellationUtils.checkCurrentInterruption();

				IStorePartitionView fromPartition = incomingReference.getOwnerPartition();
				int fromPartitionId = fromPartition.getPartitionId();
				TIntArrayList fromRows = getFromRows(matchingRows, fromPartition.getRecords(), fromPartitionId);

				// A sorted set drops duplicates when several owner rows reference the same row and
				// yields them ascending.
				final SortedSet<Integer> referencedRowsSet = new TreeSet<>();
				fromRows.forEach(new TIntProcedure() {
					@Override
					public boolean execute(int row) {
						referencedRowsSet.add(incomingReference.getReferencedRow(row));

						return true;
					}
				});

				for (Iterator<Integer> iter = referencedRowsSet.iterator(); iter.hasNext();) {
					referencedRows.add(iter.next().intValue());
				}
			}

			// Each reference's rows are already sorted; concatenating several breaks that order,
			// so a final sort is needed. Duplicates across references are kept.
			if (incomingReferences.size() > 1) {
				referencedRows.sort();
			}

			return referencedRows;
		}
	}

}
