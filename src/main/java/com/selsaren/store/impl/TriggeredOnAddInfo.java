package com.selsaren.store.impl;

import com.selsaren.store.query.ICursorFactory;

/**
 * Used to wrap an {@link ICursorFactory}.
 *
 */
public class TriggeredOnAddInfo {

	/** The factory provided by the user. */
	protected final ICursorFactory factory;

	/**
	 * Constructs a new instance from a factory.
	 *
	 * @param factory the factory provided by the user.
	 */
	public TriggeredOnAddInfo(ICursorFactory factory) {
		// The factory is kept as it is given; null is not checked.
		this.factory = factory;
	}

	/**
	 * Gets the factory provided by the user.
	 *
	 * @return the factory.
	 */
	public ICursorFactory getFactory() {
		return factory;
	}

}
