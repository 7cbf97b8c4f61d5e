package com.selsaren.chunk;

public interface IHasDeletableRows {

	/**
	 * Marks the target row as removed and available for later use.
	 *
	 * @param row index to be freed
	 */
	public void freeRow(int row);

	/**
	 * The number of rows released through freeRow.
	 */
	public int getFreeRows();

}
