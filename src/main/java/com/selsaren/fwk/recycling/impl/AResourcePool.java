package com.selsaren.fwk.recycling.impl;

import com.syvirel.fwk.types.IFactory;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe pool of reusable resources. {@link #acquire()} takes a pooled resource or creates
 * one with the factory; {@link #release(Object)} gives it back, or discards it when the pool
 * already holds its target size.
 *
 * @param <T> the type of the resources
 */
public abstract class AResourcePool<T> {

	/** The most resources kept in the pool. */
	protected final int targetSize;

	/** Creates the resources. */
	protected final IFactory<T> factory;

	/** The pooled resources. */
	protected final Queue<T> resources = new ConcurrentLinkedQueue<>();

	/** The number of pooled resources, reserved before a resource is queued. */
	protected final AtomicInteger size = new AtomicInteger();

	/**
	 * @param targetSize the most resources kept in the pool
	 * @param factory creates the resources
	 */
	public AResourcePool(int targetSize, IFactory<T> factory) {
		this.targetSize = targetSize;
		this.factory = factory;
	}

	/**
	 * @return a pooled resource, or a new one if the pool is empty
	 */
	public T acquire() {
		final T resource = resources.poll();
		if (resource != null) {
			// Decremented only after a successful poll; a resource fresh from the factory was
			// never counted.
			size.decrementAndGet();
			return resource;
		}
		return factory.create();
	}

	/**
	 * Gives a resource back to the pool, which discards it if it is full.
	 *
	 * @param resource a resource obtained from {@link #acquire()}
	 */
	public void release(T resource) {
		// The slot is reserved before the offer, so concurrent releases never leave more than
		// targetSize resources queued. With targetSize 0 every released resource is discarded.
		if (size.incrementAndGet() <= targetSize) {
			// The resource must not be null, which ConcurrentLinkedQueue rejects.
			resources.offer(resource);
		} else {
			// Gives back the reservation made just above before discarding.
			size.decrementAndGet();
			discard(resource);
		}
	}

	/**
	 * Frees a resource that leaves the pool.
	 *
	 * @param resource the resource
	 */
	public abstract void discard(T resource);

}
