package com.selsaren.chunk;

/**
 * Represents an in-memory chunk.
 */
public interface IChunk<K> extends IWritableArray {

	/**
	 * @return this chunk's capacity
	 */
	public int capacity();

	/**
	 * Narrows the reader's Object return type to the chunk's element type.
	 */
	@Override
	public K read(int position);

	/**
	 * Transfers values to another table.
	 *
	 * @param destination columns of the other table
	 * @param destinationColumn column where values should be transferred
	 * @param rowsMapping array of row numbers from me to destination
	 * @param numRows number of rows to transfer
	 */
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows);

	/**
	 * Resets this chunk.
	 */
	public void reset();

	/**
	 * Used to clear resources used by this chunk.
	 */
	public Runnable destroy();

	/**
	 * True for chunks backed by primitive arrays, as the boolean and double array chunks are.
	 */
	public boolean isPrimitive();

	public boolean isDead();

}
