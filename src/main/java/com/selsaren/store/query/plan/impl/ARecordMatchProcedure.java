package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;

import gnu.trove.list.TIntList;
import gnu.trove.set.TDoubleSet;
import gnu.trove.set.TFloatSet;
import gnu.trove.set.TIntSet;
import gnu.trove.set.TLongSet;

import java.util.Set;

/**
 * Abstract implementation of a {@link IRecordProcedure}, collecting matched
 * rows based on a specific field.
 */
public abstract class ARecordMatchProcedure extends ARecordProcedure
		implements ISingleFieldMatchRecordProcedure {
	/** The interruption mask. */
	public static final int INTERRUPTION_MASK = 4095;

	/** Index of the field of the record to check */
	protected final int fieldIndex;
	/** The holder of the resulting collected rows */
	protected final TIntList resultHolder;
	/** Number of call to this procedure */
	protected int callCount;

	/**
	 * Constructor
	 * 
	 * @param field
	 *            the field
	 * @param results
	 *            the results
	 */
	public ARecordMatchProcedure(int field, TIntList results) {
		super();
		fieldIndex = field;
		resultHolder = results;
	}

	@Override
	public final boolean process(int row, IRecordReader record) {
		// process always returns true so the scan continues past rows that do not match.
		testInterruption();

		if (match(record)) {
			resultHolder.add(row);
		}

		return true;
	}

	@Override
	public boolean processMatches(int row, IRecordReader record) {
		testInterruption();
		if (match(record)) {
			resultHolder.add(row);
			return true;
		}
		return false;
	}

	/**
	 * Test interruption.
	 */
	protected void testInterruption() {
		// With a mask of 4095 the cancellation check runs once every 4096 calls, on calls 4095,
		// 8191 and so on, keeping its cost off the per-row path.
		if ((callCount & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
			CancellationUtils.checkCurrentInterruption();
		}
		callCount++;
	}

	@Override
	public Boolean getConstantMatch() {
		// Null means the match result depends on each record and is not constant.
		return null;
	}

	/**
	 * Defines if the given record matches the required condition.
	 * 
	 * @param record
	 *            the record to check
	 * @return true if the record matches
	 */
	protected abstract boolean match(IRecordReader record);

	@Override
	public boolean supportsNulls() {
		// By default a null field value never matches; subclasses that can match nulls override
		// this.
		return false;
	}

	/**
	 * Submits to resulting holder the provided row, if current value of field is <code>null</code>.
	 */
	public static class NullRecordMatchProcedure extends ARecordMatchProcedure {
		/**
		 * Constructor. field is not a foreign key field.
		 * 
		 * @param field
		 *            the field
		 * @param results
		 *            the results
		 */
		public NullRecordMatchProcedure(int field, TIntList results) {
			super(field, results);
		}

		@Override
		public boolean supportsNulls() {
			return true;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return record.isNull(fieldIndex);
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * matches the fixed condition provided.
	 * 
	 * @see IntRecordMultipleMatchProcedure to get result for multiple values.
	 */
	public static class IntRecordMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final int searchedValue;

		/**
		 * Constructor.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            Value that matching records must have.
		 */
		public IntRecordMatchProcedure(int field, TIntList results, int searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return record.readInt(fieldIndex) == searchedValue;
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * is included in the set or the provided values.
	 */
	public static class IntRecordMultipleMatchProcedure
			extends ARecordMatchProcedure {
		/** Value to look for */
		protected final TIntSet set;

		/**
		 * Constructor. Assume that field is not a foreign key.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param set
		 *            the values that matching records may have.
		 */
		public IntRecordMultipleMatchProcedure(int field, TIntList results,
				TIntSet set) {
			super(field, results);
			this.set = set;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return set.contains(record.readInt(fieldIndex));
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * matches the fixed condition provided.
	 * 
	 * @see DoubleRecordMultipleMatchProcedure to get result for multiple values
	 */
	public static class DoubleRecordMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final double searchedValue;

		/**
		 * Constructor. Assumes that field is not a foreign key field.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            Value that matching records must have.
		 */
		public DoubleRecordMatchProcedure(int field, TIntList results, double searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			// Uses primitive ==, so NaN never matches and 0.0 equals -0.0.
			return record.readDouble(fieldIndex) == searchedValue;
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * is included in the set or the provided values.
	 */
	public static class DoubleRecordMultipleMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final TDoubleSet set;

		/**
		 * Constructor. Assumes that field is not a foreign key field.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param set
		 *            the values that matching records may have.
		 */
		public DoubleRecordMultipleMatchProcedure(int field, TIntList results, TDoubleSet set) {
			super(field, results);
			this.set = set;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return set.contains(record.readDouble(fieldIndex));
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * matches the fixed condition provided.
	 * 
	 * @see FloatRecordMultipleMatchProcedure to get result for multiple values
	 */
	public static class FloatRecordMatchProcedure  extends ARecordMatchProcedure {
		/** Value to look for */
		protected final float searchedValue;

		/**
		 * Constructor. Assumes that field is not a foreign key field.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            Value that matching records must have.
		 */
		public FloatRecordMatchProcedure(int field, TIntList results, float searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			// Uses primitive ==, so NaN never matches and 0.0f equals -0.0f.
			return record.readFloat(fieldIndex) == searchedValue;
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * is included in the set or the provided values.
	 */
	public static class FloatRecordMultipleMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final TFloatSet set;

		/**
		 * Constructor. Assumes that field is not a foreign key field.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param set
		 *            the values that matching records may have.
		 */
		public FloatRecordMultipleMatchProcedure(int field, TIntList results, TFloatSet set) {
			super(field, results);
			this.set = set;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return set.contains(record.readFloat(fieldIndex));
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * matches the fixed condition provided.
	 * 
	 * @see LongRecordMultipleMatchProcedure to get result for multiple values
	 */
	public static class LongRecordMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final long searchedValue;

		/**
		 * Constructor.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            Value that matching records must have.
		 */
		public LongRecordMatchProcedure(int field, TIntList results, long searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return record.readLong(fieldIndex) == searchedValue;
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * is included in the set or the provided values.
	 */
	public static class LongRecordMultipleMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final TLongSet set;

		/**
		 * Constructor. Assumes that field is not a foreign key field.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param set
		 *            the values that matching records may have.
		 */
		public LongRecordMultipleMatchProcedure(int field, TIntList results, TLongSet set) {
			super(field, results);
			this.set = set;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return set.contains(record.readLong(fieldIndex));
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * matches the fixed condition provided.
	 * 
	 * @see ObjectRecordMultipleMatchProcedure to get result for multiple values
	 */
	public static class ObjectRecordMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final Object searchedValue;

		/**
		 * Constructor.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            Value that matching records must have.
		 */
		public ObjectRecordMatchProcedure(int field, TIntList results, Object searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			// searchedValue must not be null, or this throws; null matching belongs to
			// NullRecordMatchProcedure.
			return searchedValue.equals(record.read(fieldIndex));
		}
	}

	/**
	 * Submits to resulting holder the provided row, if the value of the field
	 * is included in the set or the provided values.
	 */
	public static class ObjectRecordMultipleMatchProcedure extends ARecordMatchProcedure {
		/** Value to look for */
		protected final Set<? extends Object> set;

		/**
		 * Constructor.
		 * 
		 * @param field
		 *            the field's position
		 * @param results
		 *            the results
		 * @param set
		 *            the values that matching records may have.
		 */
		public ObjectRecordMultipleMatchProcedure(int field, TIntList results, Set<? extends Object> set) {
			super(field, results);
			this.set = set;
		}

		@Override
		public boolean supportsNulls() {
			// the set can contain null
			return true;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return set.contains(record.read(fieldIndex));
		}
	}

	/**
	 * Record procedure that handles record matchings with nulls
	 * 
	 * 
	 */
	public static class NullableRecordMatchProcedure extends ARecordMatchProcedure {
		/** The decapsulated record procedure */
		protected final ARecordMatchProcedure underlyingProcedure;

		/**
		 * Instantiates a new record procedure supporting nulls.
		 * 
		 * @param proc
		 *            the procedure
		 */
		public NullableRecordMatchProcedure(ARecordMatchProcedure proc) {
			// Shares the wrapped procedure's result list, so matches from either path land in the
			// same holder.
			super(proc.fieldIndex, proc.resultHolder);
			this.underlyingProcedure = proc;
		}

		@Override
		public boolean supportsNulls() {
			return true;
		}

		@Override
		protected boolean match(IRecordReader record) {
			// The null check comes first so the wrapped match never reads a null field.
			return record.isNull(fieldIndex) || underlyingProcedure.match(record);
		}
	}

	/**
	 * Record procedure handling a boolean value.
	 * 
	 * 
	 */
	public static class BooleanRecordMatchProcedure extends ARecordMatchProcedure {
		/** The searched value. */
		protected final boolean searchedValue;

		/**
		 * Instantiates a new boolean record match procedure.
		 * 
		 * @param field
		 *            the field index
		 * @param results
		 *            the results
		 * @param searchedValue
		 *            the searched value
		 */
		public BooleanRecordMatchProcedure(int field, TIntList results, boolean searchedValue) {
			super(field, results);
			this.searchedValue = searchedValue;
		}

		@Override
		protected boolean match(IRecordReader record) {
			return record.readBoolean(fieldIndex) == searchedValue;
		}

	}
}
