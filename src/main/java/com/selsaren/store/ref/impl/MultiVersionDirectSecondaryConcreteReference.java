package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.store.ISecondaryRecordIndexVersion;
import com.selsaren.store.query.plan.impl.RowMerger;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferencingRowsProcedure;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Direct reference implementation in which the owner has a secondary index on the references.
 * It will be used to retrieve referencing row.
 * @see SecondaryReference
 */
public class MultiVersionDirectSecondaryConcreteReference extends AMultiVersionDirectConcreteReference {
	/** Index on the owned values, used to retrieve referencing rows */
	protected final IMultiVersionSecondaryRecordIndex ownerIndex;
	/** Identifier for the index on the owned fields */
	protected final int ownerIndexId;

	/**
	 * Creates a new instance
	 * @param reference Metadata about the reference
	 * @param ownerPartition The owner store
	 * @param targetPartition The target store
	 * @param ownerIndex Index on the owner of the referenced
	 * @param targetIndex Index on the targetted.
	 * @param ownerIndexId Identifier of the index of the owner
	 * @param targetIndexId Identifier of the index on the target
	 * @param epoch The associated epoch
	 */
	public MultiVersionDirectSecondaryConcreteReference(IMultiVersionReference reference
			, IMultiVersionStorePartition ownerPartition
			, IMultiVersionStorePartition targetPartition
			, IMultiVersionSecondaryRecordIndex ownerIndex
			, IMultiVersionPrimaryRecordIndex targetIndex
			, int ownerIndexId
			, int targetIndexId
			, IEpoch epoch
		) {
		super(reference, ownerPartition, targetPartition, targetIndex, targetIndexId, epoch);
		this.ownerIndex = ownerIndex;
		this.ownerIndexId = ownerIndexId;
	}

	@Override
	protected IConcreteReferenceTransaction createTransaction(IConcreteReferenceVersion version) {
		return new ConcreteReferenceTransaction(version);
	}

	@Override
	protected ConcreteReferenceVersion createVersion(IEpoch epoch) {
		return new ConcreteReferenceVersion(epoch);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
			 + reference.getMetadata().getName()
			 + ", from " + mvOwnerPartition + " (secondary) to " + mvTargetPartition + " (primary)} @" + hashCode();
	}

	/**
	 * Retrieves the list of all referencing rows.
	 * For each target point specified here, there could be 0, 1 or more referencing rows.
	 * @param index The index of the owner
	 * @param targetPoints The points for which we want to get the referencing rows.
	 * @param proc Callback in which to write result
	 */
	protected void getReferencingRows(ISecondaryRecordIndex index, List<int[]> targetPoints, IReferencingRowsProcedure proc) {
		for (int i = 0; i < targetPoints.size(); i++) {
			int[] targetPoint = targetPoints.get(i);
			// The index's list is passed through as is; a point with no rows gives whatever
			// getRows returns for it.
			proc.execute(i, index.getRows(targetPoint));
		}
	}

	/**
	 * Retrieves the list of all referencing rows.
	 * For each target point specified here, there could be 0, 1 or more referencing rows.
	 * @param index The index of the owner
	 * @param targetPoints The points for which we want to get the referencing rows.
	 * @return The list of referencing rows
	 */
	protected TIntArrayList getReferencingRows(ISecondaryRecordIndex index, List<int[]> targetPoints) {
		// Null or empty input returns an empty list, never null.
		if (targetPoints == null || targetPoints.size() == 0) {
			return new TIntArrayList();
		}

		// The initial capacity is the width of the first point, not the number of points; it only
		// sizes the list and does not limit it.
		List<TIntArrayList> referencingRows = new ArrayList<>(targetPoints.get(0).length);

		for (int[] targetPoint: targetPoints) {
			TIntArrayList refRows = index.getRows(targetPoint);
			if (refRows != null) {
				referencingRows.add(refRows);
			}
		}

		// Merges the per-point row lists into one; mergeSorted relies on each list from the index
		// being sorted.
		return RowMerger.mergeSorted(referencingRows.toArray(new TIntArrayList[referencingRows.size()]));
	}

	@Override
	public void drop() {
		super.drop();
		ownerIndex.drop();
	}

	/**
	 * Reference version for {@link MultiVersionDirectSecondaryConcreteReference}
	 */
	protected class ConcreteReferenceVersion extends AMultiVersionDirectConcreteReference.AConcreteReferenceVersion {

		/** Version at the associated epoch of the index on the owner field */
		protected ISecondaryRecordIndexVersion ownerIndexVersion;

		public ConcreteReferenceVersion(IEpoch epoch) {
			super(epoch);
		}

		@Override
		public void retrieveVersions() {
			super.retrieveVersions();
			ISecondaryRecordIndexVersion index = ownerIndex.getMostRecentVersion();
			if (getEpochId() != index.getEpochId()) {
				// The owner index must already be at this version's epoch, or reads would mix
				// epochs.
				throw new IllegalStateException("Expected epoch " + getEpochId() + ", was " + index.getEpochId());
			}
			this.ownerIndexVersion = index;
		}

		@Override
		public void getReferencingRows(List<int[]> targetPoint, IReferencingRowsProcedure proc) {
			MultiVersionDirectSecondaryConcreteReference.this.getReferencingRows(ownerIndexVersion, targetPoint, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> targetPoint) {
			return MultiVersionDirectSecondaryConcreteReference.this.getReferencingRows(ownerIndexVersion, targetPoint);
		}
	}

	protected class ConcreteReferenceTransaction extends AMultiVersionDirectConcreteReference.AConcreteReferenceTransaction {

		public ConcreteReferenceTransaction(IConcreteReferenceVersion refVersion) {
			super(refVersion);
		}

		@Override
		public void getReferencingRows(List<int[]> targetPoint, IReferencingRowsProcedure proc) {
			// TODO: Do we need to make sure a transaction exists?
			ISecondaryRecordIndex index = ownerIndex.getTransaction();
			if (null == index) {
				// not in a transaction, use the most recent version
				index = ownerIndex.getMostRecentVersion();
			}
			MultiVersionDirectSecondaryConcreteReference.this.getReferencingRows(index, targetPoint, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> targetPoint) {
			// TODO: Do we need to make sure a transaction exists?
			ISecondaryRecordIndex index =  ownerIndex.getTransaction();
			if (null == index) {
				// not in a transaction, use the most recent version
				index = ownerIndex.getMostRecentVersion();
			}
			return MultiVersionDirectSecondaryConcreteReference.this.getReferencingRows(index, targetPoint);
		}


		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConcreteReferenceTransaction [reference=");
			builder.append(MultiVersionDirectSecondaryConcreteReference.this);
			builder.append(']');
			return builder.toString();
		}
	}
}
