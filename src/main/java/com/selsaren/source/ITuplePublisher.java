package com.selsaren.source;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Publishes the tuples of an {@link IStoreMessage}.
 * 
 * @see com.selsaren.source.impl.TuplePublisher
 */
public interface ITuplePublisher<InputType> {

	public void publish(IStoreMessage<? extends InputType, ?> storeMessage, List<Object[]> tuples);

	/**
	 * By default no target stores are declared, so callers get an empty collection, never null.
	 */
	default Collection<String> getTargetStores() {
		return Collections.emptyList();
	}
}
