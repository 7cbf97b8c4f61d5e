package com.selsaren.msg.csv;

/**
 * Reads the columns of one line of a CSV file, the raw input of a CSV source.
 */
public interface ILineReader {

	/**
	 * @param index the position of a column in the line, from 0
	 * @return the text of the column, null if the line has no column there
	 */
	CharSequence getColumn(int index);

}
