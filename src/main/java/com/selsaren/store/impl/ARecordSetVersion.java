/*
 * Supplies read behavior shared by record set versions. The size is fixed at construction. Plain
 * and dictionarized reads are gated by exists, and transfer is delegated to the base. The nested
 * UserRecordSetVersion pairs a wrapped version with a schema version and forwards each
 * IRecordSetVersion call to the wrapped version unchanged.
 */
package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import gnu.trove.list.TIntList;

/**
 * An abstract implementation for {@link IRecordSetVersion} to factorize
 * common behavior.
 *
 * @param <Version> Concrete type for {@link IRecordSetVersion}
 * @param <Base> Type of represented {@link IRecordSetBase}
 * @param <Transaction> Type of corresponding {@link IRecordSetTransaction}
 *
 */
public abstract class ARecordSetVersion<Version extends ARecordSetVersion<Version, Base, Transaction>, Base extends IRecordSetBase, Transaction extends IRecordSetTransaction>
		extends ATransactionalVersion<Version, Base, Transaction>
		implements ISquashableRecordSetVersion
{
	/**
	 * Fixed when the version is built; size() returns it without asking the base.
	 */
	protected final int size;

	public ARecordSetVersion(Base store, int size, IEpoch epoch) {
		super(epoch, store);
		this.size = size;
	}

	@Override
	public int size() {
		return size;
	}

	/**
	 * Unlike the transaction check, this tests exists, so deleted rows fail as well as rows out of
	 * range. Integer.MAX_VALUE entries count as nulls and are skipped.
	 */
	public boolean checkExist(int[] rows, int numRows) {
		for(int i = 0; i < numRows; i++) {
			final int row = rows[i];
			if(row != Integer.MAX_VALUE && !this.exists(row)) {
				throw new IllegalArgumentException("Row " + row + " (at index " + i + ") does not exist in this version " + this);
			}
		}
		return true;
	}

// Reads
	@Override
	public IRecordReader read(int row) {
		// Rows that don't exist in this version read as null, even when the base still holds their
		// data.
		return this.exists(row) ? base.read(row) : null;
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		// Same gate as read: null for a row this version does not see.
		return this.exists(row) ? base.readDictionarizedFields(row, selectedFields) : null;
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		// Check records read
		assert this.checkExist(fromRows, numRows);
		base.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public Transition<Version> getTransition() {
		return super.getTransition();
	}

	@Override
	public String toString() {
		// Shows the epoch and the base so that versions of one base can be told apart.
		return "Version #" + epoch + " of " + base;
	}

	/**
	 * Implementation of {@link IRecordSetVersion} that decorates a provided
	 * {@link IRecordSetVersion}.
	 *
	 * @see IRecordSetVersion
	 */
	public static class UserRecordSetVersion implements IRecordSetVersion {

		protected final IDatastoreSchemaVersion schemaVersion;
		protected final IRecordSetVersion underlying;

		public UserRecordSetVersion(
				IRecordSetVersion underlying,
				IDatastoreSchemaVersion schemaVersion) {
			// Null arguments are rejected only when assertions are enabled.
			assert underlying != null && schemaVersion != null;
			this.schemaVersion = schemaVersion;
			this.underlying = underlying;
		}

		@Override
		public long getEpochId() {
			return underlying.getEpochId();
		}

		@Override
		public IEpoch getEpoch() {
			return underlying.getEpoch();
		}

		@Override
		public IRecordReader read(final int vRow) {
			return underlying.read(vRow);
		}

		@Override
		public int size() {
			return underlying.size();
		}

		@Override
		public int[] readDictionarizedFields(int row, int[] selectedFields) {
			return underlying.readDictionarizedFields(row, selectedFields);
		}

		@Override
		public boolean exists(int row) {
			return underlying.exists(row);
		}

		@Override
		public int getNextValidRow(int row) {
			return underlying.getNextValidRow(row);
		}

		@Override
		public int getPreviousValidRow(int row) {
			return underlying.getPreviousValidRow(row);
		}

		@Override
		public void scan(IRecordProcedure procedure) {
			underlying.scan(procedure);
		}

		@Override
		public void scan(IRecordProcedure procedure, TIntList filteredRows) {
			underlying.scan(procedure, filteredRows);
		}

		@Override
		public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
			underlying.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		}

		@Override
		public void scanNonNull(IRecordProcedure procedure, int selectedField, TIntList filteredRows) {
			underlying.scanNonNull(procedure, selectedField, filteredRows);
		}

		@Override
		public IRecordFormat getRecordFormat() {
			return underlying.getRecordFormat();
		}

		@Override
		public IRecordSetBase getBase() {
			return underlying.getBase();
		}
	}
}
