package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.array.TIntArrayList;

/**
 * Base operation in an execution plan that returns matching rows while using a reference.
 * This method assumes that a reference is given between two partitions fromNode -> toNode.
 * From fromNode, the operation moves to toNode.
 *
 */
public abstract class ABackReferenceRows implements IStoreRowMerge {
	/** The node to be moved in from (towards its own child or its parent), used as a source of pointers to follow. */
	protected final ITreeStoreNode fromNode;
	/** The node to be moved out to (towards its own child or its parent) */
	protected final ITreeStoreNode toNode;
	/** Flag to indicate if the reference is an owning or a incoming reference */
	protected final boolean owning;
	/** The index of the reference to be used */
	protected final int referenceId;
	/** Flag to indicate if the reference is inner or outer */
	protected final boolean isOuterReference;

	/**
	 * Instantiates a new back reference rows.
	 *
	 * @param fromNode the node to be moved in from (towards its own child or its parent)
	 * @param toNode the node to be moved out to (towards its own child or its parent)
	 * @param owning if the references is an owning or an out-going reference
	 * @param referenceId the id of the reference to be used
	 * @param isOuterReference true if the reference is an outer one
	 */
	public ABackReferenceRows(
			ITreeStoreNode fromNode,
			ITreeStoreNode toNode,
			boolean owning,
			int referenceId,
			boolean isOuterReference) {
		super();
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.owning = owning;
		this.referenceId = referenceId;
		this.isOuterReference = isOuterReference;
	}

	@Override
	public abstract ICompiledPartitionOperation compile(int limit);

	@Override
	public boolean fromOwnerToTarget() {
		// An owning reference is followed backwards, from its target to its owner, so only an
		// incoming reference moves from owner to target.
		return !owning;
	}

	/**
	 * Abstract compiled operation of {@link BackReferenceRows}.
	 *
	 */
	public class ACompiledBackReferenceRows {
		/** The limit of rows to return */
		protected final int limit;

		/**
		 * Instantiates a new compiled back reference rows.
		 *
		 * @param limit the limit of rows to return
		 */
		public ACompiledBackReferenceRows(int limit) {
			super();
			this.limit = limit;
		}

		/**
		 * No optimizations possible
		 */
		public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat baseStoreRecordFormat) {
			// Returning null means no partition can be skipped, so every partition is visited.
			return null;
		}

		/**
		 * @return the fromNode
		 */
		public ITreeStoreNode getFromNode() {
			return fromNode;
		}

		/**
		 * Get rows in given partition which have values from a collection of rows in this partition. The matching pre-generated result will be taken or a new one will be generated from the given records holder.
		 *
		 * @param matchingRows the collector results holder
		 * @param records the record set view
		 * @param fromPartitionId the partition identifier
		 * @return the filtered records rows
		 */
		protected TIntArrayList getFromRows(
				IMatchingRowsHolder matchingRows,
				IRecordSetView records,
				int fromPartitionId) {
			TIntArrayList fromRows;

			// When every row matches, the holder has no explicit list, so one is built from the
			// records.
			if (!matchingRows.allRowsMatch(fromNode, fromPartitionId)) {
				// 'matchAll' is not true, get matched rows
				fromRows = matchingRows.getMatchingRows(fromNode, fromPartitionId);
			} else {
				// all rows match, take all rows
				fromRows = getAllRows(records);
				// The full list is stored back so later operations on this node and partition
				// reuse it rather than iterating the records again.
				matchingRows.setMatchingRows(fromNode, fromPartitionId, fromRows);
			}

			return fromRows;
		}

		/**
		 * Get all rows from given records in the partition
		 *
		 * @param records the record set view
		 * @return the rows
		 */
		protected TIntArrayList getAllRows(IRecordSetView records) {
			// Sized to the record count up front; the iterator may yield fewer rows, never more.
			TIntArrayList result = new TIntArrayList(records.size());

			RecordSetRowsIterator iterator = new RecordSetRowsIterator(records);
			while (iterator.hasNextRow()) {
				result.add(iterator.nextRow());
			}

			return result;
		}

		/**
		 * @return false because the outputed rows are rows matching the reference and not the rows
		 * in the given records. As such, they do not take any matching rows as parameter.
		 */
		public boolean isContentOperation() {
			// These operations produce rows of the moved-to node, so they take no row filter of
			// their own.
			return false;
		}

		/**
		 * @return if the reference is an owning or an out-going reference
		 */
		public boolean isOwning() {
			return owning;
		}
	}
}
