package com.selsaren.index;

/**
 * Index with writer
 * 
 */
public interface IWritableIndex {
	/**
	 * Records that the given object is linked to correctId.
	 */
	public void index(int object, int correctId);

	/**
	 * @param object
	 * @param correctId
	 */
	public void remove(int object, int correctId);

}
