package com.selsaren.chunk;

/**
 * A chunk that holds content values and decorated values. Each kind is transferred by its own
 * method.
 */
public interface IDecoratedChunk<DecoratedType, ContentType> extends IDecoratedArray<DecoratedType, ContentType>, IChunk<ContentType> {

	/**
	 * Transfers values from this chunk's {@link IDecoratedArray} behavior to elsewhere.
	 *
	 * @param destination the destination chunk
	 * @param rowsMapping array of row numbers from this chunk to destination
	 * @param numRows number of rows to transfer
	 */
	public void transferDecoratedValues(IChunk<?> destination, int[] rowsMapping, int numRows);

}
