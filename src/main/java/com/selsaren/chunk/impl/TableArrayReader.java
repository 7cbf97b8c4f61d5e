package com.selsaren.chunk.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.ITable;

/**
 * {@link IArrayReader} implementation that reads in an {@link ITable} from a specific column.
 *
 */
public class TableArrayReader implements IArrayReader {
	/**
	 * Reference to the table where the array should be read from.
	 */
	protected final ITable table;
	/**
	 * Column where the array should be read from.
	 */
	protected int column;

	/**
	 * Create an {@link IArrayReader} reading from a table.
	 *
	 * @param table
	 * @param column
	 */
	public TableArrayReader(ITable table, int column) {
		this.table = table;
		this.column = column;
	}

	/**
	 * Allow to update the column from where the array is read.
	 *
	 * @param column
	 */
	public void setColumn(int column) {
	    this.column = column;
	}

	@Override
	public boolean isNull(int p) {
		// The column is read at each call, so a setColumn between calls changes the results of
		// every read that follows.
		return table.isNull(p, column);
	}

	@Override
	public Object read(int p) {
		// Nothing is cached; every read goes straight to the table.
		return table.read(p, column);
	}

	@Override
	public boolean readBoolean(int p) {
		return table.readBoolean(p, column);
	}

	@Override
	public int readInt(int p) {
		return table.readInt(p, column);
	}

	@Override
	public long readLong(int p) {
		return table.readLong(p, column);
	}

	@Override
	public double readDouble(int p) {
		return table.readDouble(p, column);
	}

	@Override
	public float readFloat(int p) {
		return table.readFloat(p, column);
	}
}
