package com.selsaren.msg.csv.translator.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ITranslator} of inputs into tuples: column i of a tuple is computed by column calculator
 * i.
 *
 * @param <I> the type of the inputs (e.g. {@link com.selsaren.msg.csv.ILineReader})
 */
public class TupleTranslator<I> implements ITranslator<I, Object[], I> {

	/** The column calculators, one a column of the tuples */
	protected volatile List<IColumnCalculator<I>> columnCalculators = Collections.emptyList();

	/** The position of each column, by name */
	protected volatile Map<String, Integer> columnIndexes = Collections.emptyMap();

	/**
	 * Sets the column calculators, one a column of the tuples, in the order of the columns.
	 *
	 * @param columnCalculators the column calculators
	 */
	public void setColumnCalculators(List<IColumnCalculator<I>> columnCalculators) {
		final Map<String, Integer> indexes = new HashMap<>();
		for (int i = 0; i < columnCalculators.size(); i++) {
			// With duplicate column names the last position wins: for calculators a, b, a, "a"
			// maps to 2.
			indexes.put(columnCalculators.get(i).getColumnName(), i);
		}
		this.columnIndexes = Collections.unmodifiableMap(indexes);
		// Each field is replaced by one volatile write. The list is kept as given, not copied.
		this.columnCalculators = columnCalculators;
	}

	@Override
	public Object[] translate(I input) {
		// The list is read once, so a concurrent setColumnCalculators cannot change the
		// calculators in the middle of a tuple.
		final List<IColumnCalculator<I>> calculators = this.columnCalculators;
		final Object[] tuple = new Object[calculators.size()];
		for (int i = 0; i < tuple.length; i++) {
			tuple[i] = calculators.get(i).compute(input);
		}
		return tuple;
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return columnIndexes;
	}

}
