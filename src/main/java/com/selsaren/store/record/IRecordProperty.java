package com.selsaren.store.record;

import com.syvirel.fwk.IProperty;

/**
 * Interface of QFS Property bound to a field of a {@link IRecord}.
 *
 *
 */
public interface IRecordProperty extends  IProperty {

	/**
	 * Returns the numeric index of the field within a tuple.
	 */
	public int getFieldIndex();

}
