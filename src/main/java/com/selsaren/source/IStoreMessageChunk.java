package com.selsaren.source;

import com.selsaren.msg.IMessageChunk;

import java.util.List;

/**
 * Chunk used by implementors of {@link IStoreMessage}s
 */
public interface IStoreMessageChunk<IntermediateType> extends IMessageChunk<IntermediateType> {

	/**
	 * 
	 * @return the tuples stored in this chunk
	 */
	public List<Object[]> getTuples();
}
