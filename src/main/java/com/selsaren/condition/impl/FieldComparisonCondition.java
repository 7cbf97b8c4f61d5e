package com.selsaren.condition.impl;

import com.selsaren.condition.ICustomCondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.Arrays;

/**
 * Condition that compare the value of two columns of a store following a comparator.
 */
public class FieldComparisonCondition implements ICustomCondition {

	/**
	 * When true, equal values fail, so the test is left > right; when false it is left >= right.
	 */
	protected final boolean strict;

	/* fields */
	protected final String[] requiredInformation;
	/**
	 * Stays null until onDictionary supplies one; a null dictionary means the raw value is read
	 * instead.
	 */
	protected IDictionary<Object> leftDic;
	protected IDictionary<Object> rightDic;
	protected final IComparator<Object> comparator;

	/**
	 * @param left the left field
	 * @param right the right field
	 * @param strict whether equal values fail the condition
	 */
	public FieldComparisonCondition(String left, String right, boolean strict) {
		this(left, right, strict, (IComparator) new NaturalOrderComparator());
	}
	
	/**
	 * @param left the left field
	 * @param right the right field
	 * @param strict whether equal values fail the condition
	 * @param comparator the comparator used to compare the two values
	 */
	public FieldComparisonCondition(String left, String right, boolean strict, IComparator<Object> comparator) {
		requiredInformation = new String[]{left, right};
		this.strict = strict;
		this.comparator = comparator;
	}

	@Override
	public String[] getFields() {
		return requiredInformation;
	}

	@Override
	public void onDictionary(int fieldIndex, IDictionary<Object> dic) {
		// Index 0 is the left field and any other index the right, matching the order of
		// requiredInformation.
		if(fieldIndex == 0) {
			leftDic = dic;
		} else {
			rightDic = dic;
		}
	}

	@Override
	public boolean evaluate(IRecordReader reader) {
		Object left = read(reader, 0, leftDic);
		Object right = read(reader, 1, rightDic);

		int c = comparator.compare(left, right);

		// Example: compare returns 0 with strict=true, giving false; with strict=false, giving
		// true. Positive always passes, negative always fails.
		return c > 0 ? true : c == 0 ? !strict : false;
	}

	/**
	 * Reads a field value, resolving it through the dictionary when there is one.
	 */
	protected Object read(IRecordReader reader, int fieldIndex, IDictionary<Object> dic) {
		if(dic != null) {
			// A dictionarized field holds an int position; the actual value is looked up in the
			// dictionary.
			return dic.read(reader.readInt(fieldIndex));
		} else {
			return reader.read(fieldIndex);
		}
	}
	
	@Override
	public String toString() {
		return "FieldComparisonCondition [strict=" + strict + ", requiredInformation=" + Arrays.toString(requiredInformation) + ", comparator=" + comparator + "]";
	}

}
