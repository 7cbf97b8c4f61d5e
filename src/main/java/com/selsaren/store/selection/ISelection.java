package com.selsaren.store.selection;

import java.io.Serializable;
import java.util.List;

/**
 * A selection of fields from a datastore that satisfy some criteria.
 *
 *
 */
public interface ISelection extends Serializable {

	/**
	 * @return The name of the base store the selection was carried out on.
	 */
	public String getBaseStore();
	
	/**
	 * @return The fields of the selection.
	 */
	public List<ISelectionField> getFields();

}
