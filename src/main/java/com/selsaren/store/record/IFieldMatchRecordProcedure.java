package com.selsaren.store.record;

/**
 * Field match procedures are used to efficiently detect whether one row value
 * within a column matches a set of requested values. The interface is quite
 * complicated to enable procedure candidates to uncover internal
 * representations and as a consequence to provide efficient implementations.
 * 
 *
 */
public interface IFieldMatchRecordProcedure {

	/**
	 * <b>Repetitive</b> processing of new rows . The method will be called for
	 * <b>each and every row</b> of a table column.</br>
	 * The index represents the row ID within a topology.
	 * 
	 * @param index
	 *            index of the processed record
	 * @param values
	 *            table containing the current field value
	 * 
	 * @return if true, continue the processing of matches, otherwise cancel the
	 *         processing of matches (typically because a match was found)
	 */
	boolean processMatches(int index, IRecordReader values);

}
