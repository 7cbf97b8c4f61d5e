/*
 * Declares copying a range of rows and transferring rows through a row mapping, contiguously or
 * not.
 */
package com.selsaren.chunk;

public interface IChunkBinding {

	public void copy(int from, int to, int length);

	public void transferContiguously(int[] rowsMapping, int numRows);

	public void transfer(int[] rowsMapping, int numRows);

}
