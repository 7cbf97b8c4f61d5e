package com.selsaren.store.query.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IConcreteReference;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.function.IntPredicate;

/**
 * A filtering operation that doesn't requires to execute an external query to indicate which rows to filter, instead it uses the
 * partition join between the two keys needed for the filter, to filter the joined part once the row ids are known.
 * <p>
 * For example the sql query
 * <code>select b.a from a inner join b where a.p = ?</code> could use this filter. Let's say that a would be filtered on
 * the second predicate, to know the list of valid rows of b, the engine would first need to retrieve the list of valid
 * row ids of a, get the values of a.p and then filter b where the rows are inside that list.
 *
 * @see ICompiledOperation
 */
public class CompiledFilterPreviousResult implements ICompiledOperation {
	/** The filtering store node. */
	protected final ITreeStoreNode filtering;
	/** The filtered store node. */
	protected final ITreeStoreNode filtered;
	/**
	 * True if the reference used to filter can be used to get the row ids directly from the filtered
	 * node, false if those row ids have to be searched in the filtered node because a reference comes
	 * from them.
	 */
	protected final boolean owning;
	/** List of given hierarchy ids we followed. */
	protected final TIntList path;
	/**
	 * The limit to apply to the matched rows, zero for no limit.
	 */
	protected final int limit;
	/**
	 * If true, the join lookup is based on an outer reference, that is to say, the join between those
	 * partitions maybe null. We can use that to apply the limit at this level.
	 */
	protected final boolean isOuterReference;

	/**
	 * Constructor.
	 *
	 * @param filtering
	 * 		the filtering store node.
	 * @param filtered
	 * 		the filtered store node.
	 * @param owning
	 * 		True if the reference used to filter can be used to get the row ids directly from the filtered node, false if those
	 * 		row ids have to be searched in the filtered node because a reference comes from them.
	 * @param isOuterReference
	 * 		true if the join is based on an outer reference.
	 * @param path
	 * 		The path chosen to filter.
	 * @param limit
	 * 		the limit to apply to the matched rows, zero for no limit.
	 * @see CompiledFilterPreviousResult
	 */
	public CompiledFilterPreviousResult(ITreeStoreNode filtering, ITreeStoreNode filtered, boolean owning, boolean isOuterReference, TIntList path, int limit) {
		this.filtering = filtering;
		this.filtered = filtered;
		this.owning = owning;
		this.path = path;
		this.limit = limit;
		this.isOuterReference = isOuterReference;
	}

	public boolean run(IMatchingRowsHolder holder, IStorePartitionView referencePartition, Object[] parameters) {
		final PartitionPathParser pp = new PartitionPathParser(referencePartition);
		this.path.forEach(pp);
		final IConcreteReference ref = pp.getLastConcreteReference();
		// The reference found at the end of the path fixes which partitions are joined; its owner
		// and target ids key the matching rows of each node in the holder.
		final int ownerId = ref.getOwnerPartition().getPartitionId();
		final int targetId = ref.getTargetPartition().getPartitionId();
		// With an owning reference the filtering node is the owner, so its own rows are narrowed;
		// otherwise the filtering node is the target and its result is keyed by targetId.
		if (this.owning) {
			final TIntArrayList ownerRows = holder.getMatchingRows(this.filtering, ownerId);
			final TIntArrayList targetRows = holder.getMatchingRows(this.filtered, targetId);
			final TIntArrayList result = filterViaOwnReference(ownerRows, targetRows, ref, this.limit, this.isOuterReference);
			holder.setMatchingRows(this.filtering, ownerId, result);
		} else {
			final TIntArrayList ownerRows = holder.getMatchingRows(this.filtered, ownerId);
			final TIntArrayList targetRows = holder.getMatchingRows(this.filtering, targetId);
			// A fresh list is passed so the result never aliases the rows already stored in the
			// holder.
			final TIntArrayList result = filterViaInconmingReference(ownerRows, targetRows, ref, new TIntArrayList());
			holder.setMatchingRows(this.filtering, targetId, result);
		}
		// Always true: an empty result is recorded in the holder rather than signalled here.
		return true;
	}

	/**
	 * Compute the joined rows using the reference to the previous partition.
	 *
	 *
	 * @param ownerRows
	 *            rows of the partition of the reference.
	 * @param targetRows
	 *            rows of the partition of the target of the reference.
	 * @param ref
	 *            the reference to use to arrive to join
	 * @param limit
	 *            the limit to apply to the matched rows, zero for no limit.
	 * @param hasOuterReference if true, the filtering part can be completed or not
	 * @return the filtered rows of the partition of the start of the reference.
	 */
	public static TIntArrayList filterViaOwnReference(final TIntList ownerRows, final TIntArrayList targetRows, final IConcreteReference ref, final int limit, final boolean hasOuterReference) {
		// No owner rows means nothing can match, whatever the outer reference setting.
		if (ownerRows == null || ownerRows.isEmpty()) {
			return new TIntArrayList();
		}
		if (hasOuterReference) {
			// With an outer reference and no target rows, only owner rows whose reference is unset
			// can still match.
			if (targetRows == null || targetRows.isEmpty()) {
				// The filtered node is always null, return the owning rows that have a null reference on the target partition.
				IntPredicate predicate = r -> {
					// Integer.MAX_VALUE is the referenced row returned when the owner row has no
					// target.
					final int referencedRow = ref.getReferencedRow(r);
					return referencedRow == Integer.MAX_VALUE;
				};
				return getMatchingOwnerRows((TIntArrayList) ownerRows, limit, predicate);
			} else {
				// We can filter using the limit since there is an outer reference
				final ChunkedBitmap targetRowsBitmap = createTargetBitmap(targetRows);
				IntPredicate predicate = r -> {
					final int referencedRow = ref.getReferencedRow(r);
					// Outer join: a row with no target is kept, as is a row whose target matched.
					return referencedRow == Integer.MAX_VALUE || targetRowsBitmap.get(referencedRow);
				};
				return getMatchingOwnerRows((TIntArrayList) ownerRows, limit, predicate);
			}
		} else {
			// Inner join with no target rows can match nothing.
			if (targetRows == null || targetRows.isEmpty()) {
				return new TIntArrayList();
			} else {
				final ChunkedBitmap targetRowsBitmap = createTargetBitmap(targetRows);
				IntPredicate predicate = r -> {
					final int referencedRow = ref.getReferencedRow(r);
					// The MAX_VALUE check comes first so the bitmap is never read at that index.
					return referencedRow != Integer.MAX_VALUE && targetRowsBitmap.get(referencedRow);
				};
				return getMatchingOwnerRows((TIntArrayList) ownerRows, limit, predicate);
			}
		}
	}

	protected static TIntArrayList getMatchingOwnerRows(TIntArrayList ownerRows, int limit, IntPredicate predicate) {
		int size = ownerRows.size();
		// optimize if we know the result size directly
		int maxSize = limit == 0 ? size : Math.min(size, limit);

		// The capacity is capped by the limit, so a limit of 10 over 1,000,000 rows allocates 10
		// slots; Integer.MIN_VALUE is only the list's no-entry value.
		TIntArrayList result = new TIntArrayList(maxSize, Integer.MIN_VALUE);
		for (int i = 0; i < size; i++) {
			// Every 4096 rows (i = 4095, 8191, ...) the thread checks for cancellation, keeping
			// the check cheap on long loops.
			if ((i & 0xFFF) == 0xFFF) {
				CancellationUtils.checkCurrentInterruption();
			}

			int row = ownerRows.getQuick(i);
			if (predicate.test(row)) {
				result.add(row);
			}

			// Order of rows follows ownerRows, so with a limit the first matching rows in that
			// order are kept.
			if (limit != 0 && result.size() >= limit) {
				break;
			}
		}
		return result;
	}

	protected static ChunkedBitmap createTargetBitmap(TIntArrayList targetRows) {
		if (targetRows != null) {
			// The initial size is only a hint; set() is given row ids that can exceed the list
			// size.
			final ChunkedBitmap targetRowsBitmap = new ChunkedBitmap(targetRows.size());
			for (int i = 0; i < targetRows.size(); i++) {
				if ((i & 0xFFF) == 0xFFF) {
					CancellationUtils.checkCurrentInterruption();
				}

				int row = targetRows.getQuick(i);
				targetRowsBitmap.set(row);
			}
			return targetRowsBitmap;
		} else {
			// A null list yields a bitmap with no set bits, so every lookup misses.
			return new ChunkedBitmap(1);
		}
	}

	/**
	 * Compute the joined rows using the reference from the path to the previous partition.
	 *
	 *
	 * @param ownerRows
	 *            rows of the partition of the reference.
	 * @param targetRows
	 *            rows of the partition of the target of the reference.
	 * @param ref
	 *            the reference to use to arrive to join
	 * @param result
	 *            the list the matching rows are added to
	 * @return the filtered rows of the partition of the target of the reference.
	 */
	public static TIntArrayList filterViaInconmingReference(final TIntList ownerRows, final TIntArrayList targetRows, final IConcreteReference ref, TIntArrayList result) {
		// The caller's result list is returned untouched when there is nothing to map.
		if (ownerRows == null || ownerRows.isEmpty()) {
			return result;
		}
		if (targetRows == null || targetRows.isEmpty()) {
			// Here a new list is returned instead of result, so rows already in result are not
			// carried over.
			return new TIntArrayList();
		}
		/*
		 * We are using the reference in the opposite direction. So we can't use the outer reference property of a reference
		 * (since the direction changed) we need to apply the filtering before applying the limit.
		 */
		int size = ownerRows.size();
		result.ensureCapacity(size + result.size());

		final ChunkedBitmap targetRowsBitmap = createTargetBitmap(targetRows);
		ownerRows.forEach(r -> {
			// The cancellation check keys on the result size, not on the number of owner rows
			// visited, so it only fires as matches accumulate.
			int i = result.size();
			if ((i & 0xFFF) == 0xFFF) {
				CancellationUtils.checkCurrentInterruption();
			}

			final int referencedRow = ref.getReferencedRow(r);
			// The referenced target row is added, so several owner rows pointing at the same
			// target give duplicates.
			if (targetRowsBitmap.get(referencedRow)) {
				result.add(referencedRow);
			}
			return true;
		});
		return result;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format) {
		// Null means this operation restricts no partition.
		return null;
	}

	@Override
	public void planify(IStorePartitionView[] basePartitions, IExecutionPlanBuilder executionPlan) {
		// This operation runs through run() with an existing holder and cannot add tasks to a
		// plan.
		throw new UnsupportedOperationException();
	}

}
