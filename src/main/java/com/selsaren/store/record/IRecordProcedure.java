package com.selsaren.store.record;

/**
 * Definition of a record based procedure. Procedures are closely related to
 * {@link IFieldMatchRecordProcedure} but generalize to multiple columns and
 * prevents the definitions of {@link IRecord} containing a lot of features
 * which are useless for the procedure execution.
 * 
 *
 */
public interface IRecordProcedure {

	/**
	 * Repetitive processing method invoked for each element contained in the
	 * observed table.
	 * 
	 * @param index
	 *            index of the corresponding element
	 * @param values
	 *            table containing the current field value
	 */
	public boolean process(int index, IRecordReader values);

	/**
	 * Callback method invoked then the processing procedure has been completed.
	 */
	public void complete();

}
