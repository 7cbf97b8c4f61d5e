package com.selsaren.msg.csv.impl;

import com.selsaren.msg.IIndexedColumnCalculator;
import com.selsaren.msg.csv.ILineReader;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.format.IParser;

/**
 * Column calculator that parses the text of one column of a CSV line.
 */
public class CSVColumnParser implements IIndexedColumnCalculator<ILineReader> {

	/** The name of the column it computes */
	protected final String columnName;

	/** The parser of the text of the column */
	protected final IParser<?> parser;

	/** The position of the column in the line, negative until it is known */
	protected int sourcePosition = -1;

	/**
	 * Constructor
	 *
	 * @param columnName the name of the column it computes
	 * @param parser the parser of the text of the column
	 */
	public CSVColumnParser(String columnName, IParser<?> parser) {
		this.columnName = columnName;
		this.parser = parser;
	}

	@Override
	public String getColumnName() {
		return columnName;
	}

	@Override
	public int getSourcePosition() {
		return sourcePosition;
	}

	@Override
	public void setSourcePosition(int sourcePosition) {
		this.sourcePosition = sourcePosition;
	}

	/**
	 * @return the parsed text of the column in the line, null if the line has no such column
	 */
	@Override
	public Object compute(ILineReader line) {
		// The position must be set before the first call; the initial -1 is passed to getColumn as
		// is.
		final CharSequence text = line.getColumn(sourcePosition);
		// A missing column gives null without calling the parser.
		if (text == null) {
			return null;
		}
		try {
			return parser.parse(text);
		} catch (RuntimeException e) {
			// The exception names the text, column, position and parser key, so the failing cell
			// can be found; the cause is kept.
			throw new QuartetRuntimeException("Cannot parse '" + text + "' of column " + columnName + " (position "
					+ sourcePosition + ") with the parser " + parser.key(), e);
		}
	}

}
