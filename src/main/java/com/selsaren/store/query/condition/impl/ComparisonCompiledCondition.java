/*
 * Turns one comparison of a record field against a single operand (equal, greater,
 * greater-or-equal, less or less-or-equal) into an instance that tests records. createInstance
 * reads the operand from the query parameters and builds a three-slot mask of accepted comparison
 * signs. It then picks an instance: a dictionary-encoded field is matched by position or decoded
 * per row, a null operand becomes a null test or an always-false instance, and otherwise the
 * field's physical type picks a typed comparer. The typed comparers share the mask lookup of the
 * abstract base and differ only in how they read and compare the field.
 */
package com.selsaren.store.query.condition.impl;

import com.selsaren.condition.ImplementationCode;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.impl.OperandCaster;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.IOperand;
import com.selsaren.store.query.plan.condition.impl.FalseCompiledCondition;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

/**
 * Implementation of the {@link ICompiledCondition} for one of the <, <=, = , > , >= conditions.
 * 
 *
 */
public class ComparisonCompiledCondition implements ICompiledCondition {
	/**
	 * Column position handed to the record reader by every instance built here.
	 */
	protected final int fieldIndex;
	/**
	 * Only its physical type, from Types.getPhysicalType, is used, to pick the typed comparer.
	 */
	protected final int fieldType;
	protected final ImplementationCode implementationCode;
	/**
	 * When non-null, the column stores int positions into this dictionary rather than raw values.
	 */
	protected final IDictionary<Object> fieldDictionary;
	/**
	 * Supplies the operand from the query parameters; the constructor asserts it yields at most
	 * one value.
	 */
	protected final IOperand valueExtractor;

	public ComparisonCompiledCondition(final int fieldIndex, final int fieldType, ImplementationCode implementationCode, final IOperand valueExtractor, IDictionary<Object> fieldDictionary) {
		super();
		this.fieldIndex = fieldIndex;
		this.fieldType = fieldType;
		this.implementationCode = implementationCode;
		this.valueExtractor = valueExtractor;
		this.fieldDictionary = fieldDictionary;
		assert valueExtractor.hasAtMostOneValue();
	}

	@Override
	public ICompiledConditionInstance createInstance(final int partitionId, final Object[] parameters) {
		// Only the first value is read, which relies on the single-value assertion in the
		// constructor.
		final Object operand = this.valueExtractor.getValue(parameters).iterator().next();
		final boolean[] valids;
		// Example: GE calls createValids(0, 1), so the mask is {false, true, true} and records
		// equal to or above the operand pass.
		switch (implementationCode) {
		case EQ:
			valids = createValids(0);
			break;
		case G:
			valids = createValids(1);
			break;
		case GE:
			valids = createValids(0, 1);
			break;
		case L:
			valids = createValids(-1);
			break;
		case LE:
			valids = createValids(0, -1);
			break;
		default:
			assert false : "We should not have created this compiled condition for this operator: " + implementationCode;
			valids = null;
			break;
		}

		// The dictionary check runs before the null check, so encoded fields never reach the null
		// or typed branches.
		if (fieldDictionary != null) {
			if (implementationCode == ImplementationCode.EQ) {
				// EQ can be tested on the stored int; a position of -1 means the operand is absent
				// from the dictionary, so no row can match.
				final int position = fieldDictionary.getPosition(operand);
				if (position == -1) {
					return FalseCompiledCondition.FalseCompiledConditionInstance.instance;
				} else {
					return new IntEqualCompiledConditionInstance(position, fieldIndex);
				}
			} else {
				// Positions cannot be used for ordering, so each row is decoded and compared in
				// natural order.
				return new UndictionarizeComparisonCompiledConditionInstance(operand, fieldDictionary, fieldIndex, valids);
			}
		}

		// A null operand matches null fields for EQ, GE and LE, and no field for the strict
		// operators.
		if (operand == null) {
			switch (implementationCode) {
			case EQ:
			case GE:
			case LE:
				return new NullCompiledConditionInstance(fieldIndex);
			case G:
			case L:
				return new FalseCompiledCondition.FalseCompiledConditionInstance();
			default:
				assert false : "Previous switch should have also failed for this implementation code";
				break;
			}
		}
		
		// The physical type code picks the typed read and operand cast; a code not listed throws
		// UnsupportedOperationException.
		switch (Types.getPhysicalType(fieldType)) {
		case 0:
			return new BooleanComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castBoolean(operand));
		case 48:
			return new IntComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castInt(operand));
		case 64:
			return new LongComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castLong(operand));
		case 80:
			return new FloatComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castFloat(operand));
		case 96:
			return new DoubleComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castDouble(operand));
		case 128:
			return new ObjectComparisonCompiledConditionInstance(fieldIndex, valids, operand);
		case 144:
			return new ObjectComparisonCompiledConditionInstance(fieldIndex, valids, OperandCaster.castString(operand));
		default:
			throw new UnsupportedOperationException("Unsupported type: " + fieldType);
		}
	}

	/**
	 * Sets slot sign+1 for each allowed compare sign (-1, 0 or 1); for example, LE calls
	 * createValids(0, -1) and gets {true, true, false}.
	 */
	protected static boolean[] createValids(int... allowedCompareResults) {
		final boolean[] mask = new boolean[3];
		for (final int i : allowedCompareResults) {
			mask[i + 1] = true;
		}
		return mask;
	}

	/**
	 * Subclasses supply compare, and evaluate looks up the sign of its result in the mask.
	 */
	protected static abstract class AComparisonCompiledConditionInstance implements ICompiledConditionInstance {

		protected final boolean[] valid;
		protected final int fieldIndex;

		public AComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid) {
			super();
			this.valid = valid;
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean evaluate(final IRecordReader r) {
			final int c = compare(r);
			// signum folds any compare result into -1, 0 or 1 so it fits the three-slot mask; a
			// compare result of 7 reads valid[2].
			return valid[Integer.signum(c) + 1];
		}

		/**
		 * The result depends on each row's value, so this instance is never reported as empty.
		 */
		@Override
		public boolean willNeverMatch() {
			return false;
		}

		protected abstract int compare(IRecordReader r);
	}

	/**
	 * Compares the raw field object with the operand in natural order; the string case also uses
	 * it, with the operand cast to String.
	 */
	protected static class ObjectComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final Object operand;
		protected final IComparator<Object> comparator;

		@SuppressWarnings("unchecked")
		public ObjectComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final Object operand) {
			super(fieldIndex, valid);
			this.operand = operand;
			this.comparator = (IComparator<Object>) new NaturalOrderComparator();

		}

		@Override
		protected int compare(final IRecordReader r) {
			return this.comparator.compare(r.read(fieldIndex), operand);
		}
	}

	protected static class IntComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final int operand;

		public IntComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final int operand) {
			super(fieldIndex, valid);
			this.operand = operand;
		}

		@Override
		protected int compare(final IRecordReader r) {
			return Integer.compare(r.readInt(fieldIndex), operand);
		}
	}

	protected static class LongComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final long operand;

		public LongComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final long operand) {
			super(fieldIndex, valid);
			this.operand = operand;
		}

		@Override
		protected int compare(final IRecordReader r) {
			return Long.compare(r.readLong(fieldIndex), operand);
		}
	}

	protected static class BooleanComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final boolean operand;

		public BooleanComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final boolean operand) {
			super(fieldIndex, valid);
			this.operand = operand;
		}

		@Override
		protected int compare(final IRecordReader r) {
			return Boolean.compare(r.readBoolean(fieldIndex), operand);
		}
	}

	protected static class FloatComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final float operand;

		public FloatComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final float operand) {
			super(fieldIndex, valid);
			this.operand = operand;
		}

		@Override
		protected int compare(final IRecordReader r) {
			// Float.compare puts NaN above every other value and -0.0 below 0.0, so these cases
			// differ from the plain < and == operators.
			return Float.compare(r.readFloat(fieldIndex), operand);
		}
	}

	protected static class DoubleComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final double operand;

		public DoubleComparisonCompiledConditionInstance(final int fieldIndex, final boolean[] valid, final double operand) {
			super(fieldIndex, valid);
			this.operand = operand;
		}

		@Override
		protected int compare(final IRecordReader r) {
			// Double.compare treats NaN and -0.0 the same way as the float comparer does.
			return Double.compare(r.readDouble(fieldIndex), operand);
		}
	}

	/**
	 * Serves the non-EQ operators on dictionary fields: it reads the stored position, decodes it
	 * with the dictionary and compares the decoded value.
	 */
	protected static class UndictionarizeComparisonCompiledConditionInstance extends AComparisonCompiledConditionInstance {

		protected final Object operand;
		protected final IComparator<Object> comparator;
		protected final IDictionary<Object> dic;

		@SuppressWarnings("unchecked")
		public UndictionarizeComparisonCompiledConditionInstance(final Object operand, final IDictionary<Object> dic, final int fieldIndex, final boolean[] valid) {
			super(fieldIndex, valid);
			this.operand = operand;
			this.dic = dic;
			this.comparator = (IComparator<Object>) new NaturalOrderComparator();

		}

		@Override
		protected int compare(final IRecordReader r) {
			return this.comparator.compare(dic.read(r.readInt(fieldIndex)), operand);
		}
	}
	
	/**
	 * Tests equality on the dictionary position itself, comparing the stored int with the searched
	 * position without decoding.
	 */
	protected static class IntEqualCompiledConditionInstance implements ICompiledConditionInstance {
		protected final int searched;
		protected final int fieldIndex;
				
		public IntEqualCompiledConditionInstance(int searched, int fieldIndex) {
			this.searched = searched;
			this.fieldIndex = fieldIndex;
		}
		@Override
		public boolean evaluate(IRecordReader r) {
			return r.readInt(fieldIndex) == searched;
		}

		@Override
		public boolean willNeverMatch() {
			return false;
		}
		
	}
}
