package com.selsaren.index.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BucketedIntegerArrayDictionary;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;

/**
 * Base factory for partition dictionaries.
 * 
 */
public class GroupDictionaryPartitionFactory extends APartitionDictionaryFactory {
	/** Length of the points stored in the dictionary */
	protected final int pointSize;
	/** Flag indicating whether created dictionaries use compressed (columnar) storage (true) or not (false). */
	protected final boolean compress;

	/**
	 * @param compress
	 *            Flag indicating whether to generate dictionaries with compressed columns
	 * @param children
	 *            Dictionary children, the created dictionary will return array of size <code>children.length</code>.
	 */
	public GroupDictionaryPartitionFactory(final boolean compress, final IWritableDictionary<?>[] children) {
		// Only the number of children is kept; each point has one int per child.
		this.pointSize = children.length;
		this.compress = compress;
	}

	@Override
	protected IWritableDictionary<?> createNewDictionary(final int partitionId) {
		// Compressed storage uses columnar chunks, otherwise bucketed storage, both with the
		// default chunk size.
		if (this.compress) {
			return new ColumnarIntegerArrayDictionary(this.pointSize, Chunks.DEFAULT_CHUNK_SIZE, false, false);
		}
		return new BucketedIntegerArrayDictionary(this.pointSize, Chunks.DEFAULT_CHUNK_SIZE);
	}
}
