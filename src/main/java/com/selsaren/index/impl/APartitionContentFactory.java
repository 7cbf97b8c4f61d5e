package com.selsaren.index.impl;

import com.selsaren.store.IPartitionContentFactory;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Base class for factory generating objects for new partitions.
 * 
 * @param <T>
 */
public abstract class APartitionContentFactory<T> implements IPartitionContentFactory<T> {
	/** Instance already created */
	protected AtomicReferenceArray<T> created;

	/**
	 * Starts with room for 4 partitions and doubles as needed.
	 */
	protected APartitionContentFactory() {
		this.created = new AtomicReferenceArray<>(4);
	}

	@Override
	public final synchronized T create(final int partitionId, final long epoch) {
		// Simulation of an AtomicReferenceList by an AtomicReferenceArray
		while (partitionId >= this.created.length()) {
			final AtomicReferenceArray<T> prev = this.created;
			this.created = new AtomicReferenceArray<>(prev.length() << 1);
			for (int i = 0; i < prev.length(); i++) {
				this.created.set(i, prev.get(i));
			}
		}

		// Return the cached partition if it exists
		T content = this.created.get(partitionId);
		// Creates content for a partition only once; later calls return the cached instance.
		if (content == null) {
			content = this.createForNewPartition(partitionId, epoch);
			this.created.set(partitionId, content);
		}
		return content;
	}

	/**
	 * Method to override to create the new content.
	 * 
	 * @param partitionId
	 * @param epoch
	 * @return
	 */
	protected abstract T createForNewPartition(int partitionId, long epoch);

	@Override
	public synchronized T removeCache(final int partitionId) {
		// Clears the slot and returns what it held, so the next create builds new content.
		return this.created.getAndSet(partitionId, null);
	}

	@Override
	public synchronized void setCache(final int partitionId, final T object) {
		this.created.set(partitionId, object);
	}
}
