package com.selsaren.plan;

import java.util.List;

/**
 * An {@link IRecordStream} specialized for dropped partitions. This stream differs from regular
 * records streams in that it returns <i>flattened</i> dropped records.
 * 
 * 
 */
public interface IDroppedRecordStream extends IRecordStream {

	/**
	 * Returns, for this dropped partition, the list of its <i>drop</i> fields.
	 * <p>
	 * A records in this stream is part of this partition if is matched the constraints of all the
	 * <i>drop</i> condition fields.
	 * 
	 * @return this content's <i>drop</i> fields
	 */
	List<int[]> getDropConditionFields();

}
