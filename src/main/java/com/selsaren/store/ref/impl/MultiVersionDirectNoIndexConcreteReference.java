package com.selsaren.store.ref.impl;

import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferencingRowsProcedure;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * Direct reference implementation in which the owner does not have an index on the references.
 * The referencing rows will be obtained via linear scan on the owner store.
 * @see NoIndexReference
 */
public class MultiVersionDirectNoIndexConcreteReference extends AMultiVersionDirectConcreteReference {

	/**
	 * Creates a new instance
	 * @param reference Metadata about the reference
	 * @param ownerPartition The owner store
	 * @param targetPartition The target store
	 * @param targetIndex The target index, used to maintain part of the reference consistency
	 * @param targetIndexId Identifier for the index
	 * @param epoch The associated epoch
	 */
	public MultiVersionDirectNoIndexConcreteReference(IMultiVersionReference reference,
			IMultiVersionStorePartition ownerPartition,
			IMultiVersionStorePartition targetPartition,
			IMultiVersionPrimaryRecordIndex targetIndex,
			int targetIndexId,
			IEpoch epoch) {
		super(reference, ownerPartition, targetPartition, targetIndex, targetIndexId, epoch);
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
			 + ", from " + mvOwnerPartition + " (no index) to " + mvTargetPartition + " (primary)}";
	}

	/**
	 * Returns the owner rows, within filteredRows when given, whose owner fields equal any of the
	 * target points; rows come in scan order and each matching row is added once, however many
	 * points it equals.
	 */
	protected TIntArrayList getBatchReferencingRows(IRecordSetView records, List<int[]> targetPoints, TIntList filteredRows) {
		// Null table, return an empty array, not a null array
		if (records == null) {
			return new TIntArrayList();
		}

		TIntArrayList referencingRows = new TIntArrayList();
		int[] ownerFields = getReference().getMetadata().getOwnerFields();
		int nbrFields = ownerFields.length;
		// One buffer is reused for every scanned row, so the dictionary lookup must not keep a
		// reference to it.
		int[] currentPoint = new int[nbrFields];
		int nbrPoints = targetPoints.size();
		// Math.max(1, ...) keeps the dictionary capacity positive when targetPoints is empty; the
		// scan still runs and simply finds nothing.
		IntegerArrayDictionary dic = new IntegerArrayDictionary(Math.max(1, nbrPoints));
		for (int[] targetPoint: targetPoints) {
			// Duplicate target points map to one position, so a row is matched at most once no
			// matter how often its point appears in the list.
			dic.map(targetPoint);
		}
		records.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader record) {
				for (int i = 0; i < nbrFields; i++) {
					currentPoint[i] = record.readInt(ownerFields[i]);
				}
				int pos = dic.getPosition(currentPoint);
				if (pos >= 0) {
					// found a referencing row
					referencingRows.add(row);
				}
				return true;
			}

			@Override
			public void complete() {
				// nothing to do
			}
		}, filteredRows);
		return referencingRows;
	}

	/**
	 * Calls proc once per target point, in list order, with every owner row whose owner fields
	 * equal that point; a point with no match gets an empty list, and a null record set gives null
	 * for every point.
	 */
	protected void getReferencingRows(IRecordSetView records, List<int[]> targetPoints, IReferencingRowsProcedure proc) {
		int nbrPoints = targetPoints.size();
		// With no points there is nothing to report, so the scan is skipped entirely.
		if (nbrPoints == 0)
			return;

		if (records == null) {
			// empty table
			for (int i = 0; i < nbrPoints; i++) {
				proc.execute(i, null);
			}
			return;
		}

		int[] ownerFields = getReference().getMetadata().getOwnerFields();
		int nbrFields = ownerFields.length;
		int[] currentPoint = new int[nbrFields];

		IntegerArrayDictionary dic = new IntegerArrayDictionary(Math.max(1, nbrPoints));
		// One list per point index, but only positions handed out by the dictionary are ever
		// filled; when points repeat, later slots stay empty.
		TIntArrayList[] refRows = new TIntArrayList[nbrPoints];
		for (int i = 0; i < nbrPoints; i++) {
			refRows[i] = new TIntArrayList();
		}

		for (int[] targetPoint: targetPoints) {
			dic.map(targetPoint);
		}
		// Scan all rows and find the referencing row for the target point
		records.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader record) {
				for (int i = 0; i < nbrFields; i++) {
					currentPoint[i] = record.readInt(ownerFields[i]);
				}
				int pos = dic.getPosition(currentPoint);
				if (pos >= 0) {
					// found a referencing row
					refRows[pos].add(row);
				}
				return true;
			}

			@Override
			public void complete() {
				// nothing to do
			}
		},
		null);

		for (int i = 0; i < nbrPoints; i++) {
			int[] point = targetPoints.get(i);
			// The position is looked up again instead of using i so that duplicate points share,
			// and each report, the same row list.
			int pos = dic.getPosition(point);
			proc.execute(i, refRows[pos]);
		}
	}

	/**
	 * Reference version for {@link MultiVersionDirectNoIndexConcreteReference}
	 */
	protected class ConcreteReferenceVersion extends AMultiVersionDirectConcreteReference.AConcreteReferenceVersion {

		/**
		 * Creates a new instance.
		 * @param epoch The associated epoch
		 */
		public ConcreteReferenceVersion(IEpoch epoch) {
			super(epoch);
		}

		@Override
		public void getReferencingRows(List<int[]> values, IReferencingRowsProcedure proc) {
			// Reads the owner records as seen by this version's owner partition.
			IRecordSetVersion records = getOwnerPartition().getRecords();
			MultiVersionDirectNoIndexConcreteReference.this.getReferencingRows(records, values, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> values) {
			IRecordSetVersion records = getOwnerPartition().getRecords();
			return MultiVersionDirectNoIndexConcreteReference.this.getBatchReferencingRows(records, values, null);
		}
	}

	protected class ConcreteReferenceTransaction extends AMultiVersionDirectConcreteReference.AConcreteReferenceTransaction {

		public ConcreteReferenceTransaction(IConcreteReferenceVersion refVersion) {
			super(refVersion);
		}

		@Override
		public void getReferencingRows(List<int[]> values, IReferencingRowsProcedure proc) {
			// Reads the owner records through the transaction's view of the owner partition, so
			// uncommitted rows can be matched.
			IRecordSetView records = getOwnerPartition().getRecords();
			MultiVersionDirectNoIndexConcreteReference.this.getReferencingRows(records, values, proc);
		}

		@Override
		public TIntArrayList getReferencingRows(List<int[]> values) {
			IRecordSetView records = getOwnerPartition().getRecords();
			return MultiVersionDirectNoIndexConcreteReference.this.getBatchReferencingRows(records, values, null);
		}


		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConcreteReferenceTransaction [reference=");
			builder.append(MultiVersionDirectNoIndexConcreteReference.this);
			builder.append(']');
			return builder.toString();
		}

	}
}
