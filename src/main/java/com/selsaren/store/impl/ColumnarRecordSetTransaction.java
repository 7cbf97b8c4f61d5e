/*
 * Gives a transaction on a ColumnarRecordSet its reads, its rollback and its in-place writes.
 * Scans go to the shared record set with the base version's epoch id and pass along the
 * transaction's own deletions. revertToVersion either replays a whole other version through the
 * partition transaction, or walks the row diff between the target epoch and the current state and
 * undoes each change. The in-place view forwards every read and write to the record set's writable
 * view and only remembers the current row.
 */
package com.selsaren.store.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordSet;

import gnu.trove.list.TIntList;

import java.util.logging.Logger;

/**
 * Implementation of {@link ARecordSetTransaction} for a columnar multi-version store {@link ColumnarRecordSet}
 *
 *
 */

public class ColumnarRecordSetTransaction extends ARecordSetTransaction<ColumnarRecordSetVersion, ColumnarRecordSet> {

	/** Logger */
	protected static final Logger logger = MessagesDatastore.getLogger(ColumnarRecordSetTransaction.class);

	/**
	 * Constructs a new transaction on the given store from the given base version
	 */
	public ColumnarRecordSetTransaction(ColumnarRecordSet records, ColumnarRecordSetVersion currentVersion) {
		super(records, currentVersion);
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		this.scan(procedure, null);
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, final int nullCheckField, final TIntList filteredRows) {
		records.scanInTransaction(currentVersion.getEpochId(), procedure, filteredRows, nullCheckField, this.deletions);
	}

	@Override
	public void scan(IRecordProcedure procedure, final TIntList filteredRows) {
		// -1 fills the null-check field slot that scanNonNull fills with its nullCheckField.
		records.scanInTransaction(currentVersion.getEpochId(), procedure, filteredRows, -1, this.deletions);
	}

	@Override
	public void revertToVersion(IRecordSetVersion targetVersion, final IStorePartitionTransaction t) {

		// A target built on another record set cannot be diffed row by row, so every record of the
		// current version is removed and every record of the target is added through t.
		if(targetVersion != null && targetVersion.getBase() != records) {
			removeAll(currentVersion, t);
			addAll(targetVersion,t);
			return;
		}

		// A null target is treated as size 0 and epoch id 0, so the rows in the diff are measured
		// against an empty version.
		final int targetEpochSize = targetVersion != null ? targetVersion.size() : 0;

		final long targetEpochId = targetVersion != null ? targetVersion.getEpochId() : 0L;

		// The diff reports, for each differing row, whether it was added after the target or
		// deleted after it; each change is undone through t, using t's own impact.
		records.scanDiffReverseOrder(targetEpochId, targetEpochSize, new ColumnarRecordSet.IRecordDiffProcedure() {

			@Override
			public void process(final IRecordReader r, final int row, final boolean addedAfter, final boolean deletedAfter) {
				// A row deleted since the target is restored by adding its record back.
				if (deletedAfter) {
					assert (!addedAfter);
					t.addRecord(r, t.getImpact());
				} else if (addedAfter){
					// Rows added after the target must lie at or past the target's size, because
					// the target only covers rows below that bound; a target of size 100, for
					// example, can only see added rows 100 and up.
					assert(row >= targetEpochSize) : "We should never delete a record that has been added before our version! (" + row + ", " + targetEpochSize +  ")";
					assert(!deletedAfter);
					t.deleteRecord(row, r, t.getImpact());
				} else {
					// A row reported as neither added nor deleted after the target has no undo
					// step.
					throw new IllegalStateException("At row " + row + " record " + r);
				}
			}
		});

	}

	@Override
	public IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet() {

		// All reads and writes go straight to this view; the wrapper below only adds row tracking.
		final IWritableRecordSet inplaceWritableRecordSet = records.getInPlaceUpdatableRecordSet();

		return new IInPlaceWritableRecordSet() {

			/** The row being read */
			protected int row;

			@Override
			public void writeLong(int position, long value) {
				inplaceWritableRecordSet.writeLong(position, value);
			}

			@Override
			public void writeInt(int position, int value) {
				inplaceWritableRecordSet.writeInt(position, value);
			}

			@Override
			public void writeFloat(int position, float value) {
				inplaceWritableRecordSet.writeFloat(position, value);
			}

			@Override
			public void writeDouble(int position, double value) {
				inplaceWritableRecordSet.writeDouble(position, value);
			}

			@Override
			public void writeBoolean(int position, boolean value) {
				inplaceWritableRecordSet.writeBoolean(position, value);
			}

			@Override
			public void write(int position, Object value) {
				inplaceWritableRecordSet.write(position, value);
			}

			@Override
			public void addLong(int position, long addedValue) {
				inplaceWritableRecordSet.addLong(position, addedValue);
			}

			@Override
			public void addInt(int position, int addedValue) {
				inplaceWritableRecordSet.addInt(position, addedValue);
			}

			@Override
			public void addFloat(int position, float addedValue) {
				inplaceWritableRecordSet.addFloat(position, addedValue);
			}

			@Override
			public void addDouble(int position, double addedValue) {
				inplaceWritableRecordSet.addDouble(position, addedValue);
			}

			@Override
			public long readLong(int position) {
				return inplaceWritableRecordSet.readLong(position);
			}

			@Override
			public int readInt(int position) {
				return inplaceWritableRecordSet.readInt(position);
			}

			@Override
			public float readFloat(int position) {
				return inplaceWritableRecordSet.readFloat(position);
			}

			@Override
			public double readDouble(int position) {
				return inplaceWritableRecordSet.readDouble(position);
			}

			@Override
			public boolean readBoolean(int position) {
				return inplaceWritableRecordSet.readBoolean(position);
			}

			@Override
			public Object read(int position) {
				return inplaceWritableRecordSet.read(position);
			}

			@Override
			public boolean isNull(int position) {
				return inplaceWritableRecordSet.isNull(position);
			}

			@Override
			public void transfer(IRecordAcceptor acceptor) {
				inplaceWritableRecordSet.transfer(acceptor);
			}

			@Override
			public void transfer(Object[] tuple) {
				inplaceWritableRecordSet.transfer(tuple);
			}

			@Override
			public int readHashCode(int fieldIndex) {
				return inplaceWritableRecordSet.readHashCode(fieldIndex);
			}

			@Override
			public Object read(String fieldName) {
				return inplaceWritableRecordSet.read(fieldName);
			}

			@Override
			public IRecordFormat getFormat() {
				return inplaceWritableRecordSet.getFormat();
			}

			@Override
			public void setRow(int row) {
				// The row is kept so that isInPlaceWriteCurrentRowSupported can check it; call
				// setRow before that check.
				this.row = row;
				inplaceWritableRecordSet.setRow(row);

			}

			@Override
			public boolean isInPlaceWriteCurrentRowSupported() {
				// In-place writes are allowed only on a row that this transaction created.
				return ColumnarRecordSetTransaction.this.createdInCurrentTransaction(row);
			}

			@Override
			public IInPlaceWritableRecordSet clone() {
				throw new UnsupportedOperationException();
			}

			@Override
			public IRecordReader cloneInPlace() {
				return inplaceWritableRecordSet.cloneInPlace();
			}

			@Override
			public IMemoryStatistic getMemoryStatistic() {
				return null;
			}
		};

	}
}
