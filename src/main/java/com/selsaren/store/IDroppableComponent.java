package com.selsaren.store;

/**
 * Allows to drop internal data of a component.
 */
public interface IDroppableComponent {
	/** Drop the component */
	public void drop();
}
