package com.selsaren.store.record;

/**
 * For the single-column variant of {@link IRecordProcedure}. This interface has
 * been designed to enable the {@link #supportsNulls()} feature which cannot be
 * supported for multi-column access.
 * 
 *
 */
public interface ISingleFieldRecordProcedure extends IRecordProcedure {

	/**
	 * Supports nulls for this procedure. In practice, it is important to know
	 * whether an evaluation procedure does/does not support null values. IN
	 * and in general multi-column procedures do not handle nulls a priori.
	 * However nulls have a specific handling within the column representation
	 * and it may be convenient to handle them out of the procedure.
	 * 
	 * @return if true, this evaluation method expects nulls otherwise it does
	 *         not.
	 */
	public boolean supportsNulls() ;
	
	/**
	 * Returns the constant match (if any) that this procedure will return <br/>
	 * independently from the input. When this value is not <code>null</code> it <br/>
	 * is possible to avoid calling this procedure and use this predefined result <br/>
	 * to early abort the processing of a column.
	 * 
	 * @return the constant match
	 */
	public Boolean getConstantMatch();
	
}
