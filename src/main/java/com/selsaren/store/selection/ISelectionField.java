package com.selsaren.store.selection;

import java.io.Serializable;

/**
 * A single field occurring in an {@link ISelection}.
 *
 *
 */
public interface ISelectionField extends Serializable {

	/**
	 * The name of the field in the selection.  This name may or may not match the name of a
	 * column in the base store.
	 *
	 * @return the name of the field
	 */
	public String getName();
	
	/**
	 * The expression used to generate the field in the selection.
	 *
	 * @return the expression of the field.
	 */
	public String getExpression();

}
