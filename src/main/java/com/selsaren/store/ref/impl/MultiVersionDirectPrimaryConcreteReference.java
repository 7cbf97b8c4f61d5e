package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IPrimaryRecordIndexVersion;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferencingRowsProcedure;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * Direct reference implementation in which the owner has a primary index on the references.
 * It will be used to retrieve referencing row.
 * @see PrimaryReference
 */
public class MultiVersionDirectPrimaryConcreteReference extends AMultiVersionDirectConcreteReference {

	/** Index on the owned values, used to retrieve referencing rows */
	protected final IMultiVersionPrimaryRecordIndex ownerIndex;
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
	public MultiVersionDirectPrimaryConcreteReference(IMultiVersionReference reference,
			IMultiVersionStorePartition ownerPartition,
			IMultiVersionStorePartition targetPartition,
			IMultiVersionPrimaryRecordIndex ownerIndex,
			IMultiVersionPrimaryRecordIndex targetIndex,
			int ownerIndexId,
			int targetIndexId,
			IEpoch epoch) {
		super(reference, ownerPartition, targetPartition, targetIndex, targetIndexId, epoch);
		this.ownerIndex = ownerIndex;
		this.ownerIndexId = ownerIndexId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{from " + mvOwnerPartition + "(primary) to " + mvTargetPartition + "(primary} @" + hashCode();
	}

	@Override
	protected ConcreteReferenceVersion createVersion(IEpoch epoch) {
		return new ConcreteReferenceVersion(epoch);
	}

	@Override
	protected IConcreteReferenceTransaction createTransaction(IConcreteReferenceVersion version) {
		return new ConcreteReferenceTransaction(version);
	}

	/**
	 * Retrieves the list of all referencing rows.
	 * For each target point specified here, there should
	 * be 0 (if the row is not currently referenced), or 1 referencing row.
	 * @param index Index of the owner
	 * @param targetPoints The points for which we want to get the referencing rows.
	 * @param proc Callback in which to write result
	 */
	protected void getReferencingRows(IPrimaryRecordIndex index, List<int[]> targetPoints, IReferencingRowsProcedure proc) {
		for (int i = 0; i < targetPoints.size(); i++) {
			int referencingRow = index.getRow(targetPoints.get(i));
			// Integer.MAX_VALUE is the value this code treats as "no row for this point"; proc
			// then gets null rather than an empty list.
			if (referencingRow == Integer.MAX_VALUE) {
				proc.execute(i, null);
			} else {
				TIntArrayList referencingRows = new TIntArrayList(1);
				referencingRows.add(referencingRow);
				proc.execute(i, referencingRows);
			}
		}
	}

	/**
	 * Retrieves the list of all referencing rows.
	 * For each target point specified here, there should
	 * be 0 (if the row is not currently referenced), or 1 referencing row.
	 * @param index The index of the owner
	 * @param targetPoints The points for which we want to get the referencing rows.
	 * @return The referencing rows
	 */
	protected TIntArrayList getReferencingRows(IPrimaryRecordIndex index, List<int[]> targetPoints) {
		// Takes care of a very common case, optimize it and avoid building an array
		if (targetPoints.size() == 1) {
			int referencingRow = index.getRow(targetPoints.get(0));
			if (referencingRow == Integer.MAX_VALUE) {
				// A single point with no row returns null, whereas the multi-point path returns an
				// empty list, so callers must handle both.
				return null;
			} else {
				TIntArrayList referencingRows = new TIntArrayList(1);
				referencingRows.add(referencingRow);
				return referencingRows;
			}
		} else {
			TIntArrayList referencingRows = new TIntArrayList();
			for (int[] targetPoint: targetPoints) {
				int referencingRow = index.getRow(targetPoint);
				if (referencingRow != Integer.MAX_VALUE) {
					referencingRows.add(referencingRow);
				}
			}
			// Index lookups give rows in point order, so sorting is needed to return them in row
			// order.
			referencingRows.sort();
			return referencingRows;
		}
	}

	@Override
	public void drop() {
		// The owner index belongs to this reference and is dropped with it.
		super.drop();
		ownerIndex.drop();
	}

	/**
	 * Reference version for {@link MultiVersionDirectPrimaryConcreteReference}
	 */
	protected class ConcreteReferenceVersion extends AMultiVersionDirectConcreteReference.AConcreteReferenceVersion {

		/** Version at the associated epoch of the index on the owner field */
		protected IPrimaryRecordIndexVersion ownerIndexVersion;

		public ConcreteReferenceVersion(IEpoch epoch) {
			super(epoch);
		}

		@Override
		public void retrieveVersions() {
			super.retrieveVersions();
			IPrimaryRecordIndexVersion index = ownerIndex.getMostRecentVersion();
			// The owner index must already be at this version's epoch; otherwise the version would
			// read rows from another epoch.
			if (getEpochId() != index.getEpochId()) {
				throw new IllegalStateException("Expected epoch " + getEpochId() + ", was " + index);
			}
			this.ownerIndexVersion = index;
		}

		@Override
		public void getReferencingRows(List<int[]> targetPoint, IReferencingRowsProcedure proc) {
			MultiVersionDirectPrimaryConcreteReference.this.getReferencingRows(ownerIndexVersion, targetPoint, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> targetPoint) {
			return MultiVersionDirectPrimaryConcreteReference.this.getReferencingRows(ownerIndexVersion, targetPoint);
		}

	}

	protected class ConcreteReferenceTransaction extends AMultiVersionDirectConcreteReference.AConcreteReferenceTransaction {

		public ConcreteReferenceTransaction(IConcreteReferenceVersion refVersion) {
			super(refVersion);
		}

		@Override
		public void getReferencingRows(List<int[]> targetPoint, IReferencingRowsProcedure proc) {
			// Uses the index's open transaction so writes made in it are seen; getTransaction
			// returns null outside one.
			IPrimaryRecordIndex index = ownerIndex.getTransaction();
			if (null == index) {
				// not in a transaction, use the most recent version
				index = ownerIndex.getMostRecentVersion();
			}
			MultiVersionDirectPrimaryConcreteReference.this.getReferencingRows(index, targetPoint, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> targetPoint) {
			IPrimaryRecordIndex index = ownerIndex.getTransaction();
			if (null == index) {
				// not in a transaction, use the most recent version
				index = ownerIndex.getMostRecentVersion();
			}
			return MultiVersionDirectPrimaryConcreteReference.this.getReferencingRows(index, targetPoint);
		}
	}
}
