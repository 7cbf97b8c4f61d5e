package com.selsaren.pool.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVectorAllocator;

import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * Worker thread with a name and some thread-local registration
 */
public class NamedThread extends ForkJoinWorkerThread {

	final String name;
	
	/**
	 * Fence set by this thread, null if none
	 */
	protected Object fence;
	
	/**
	 * Vector allocators bound to this thread, indexed by allocation settings id
	 */
	protected IVectorAllocator[] vectorAllocators = new IVectorAllocator[4];
	
	public NamedThread(ForkJoinPool pool, String name) {
		super(pool);
		this.name = name;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setName(name);
	}
	
	public Object getLocalFence() {
		return fence;
	}
	
	public void setLocalFence(Object f) {
		assert Thread.currentThread() == this : "Trying to set the local fence from a different thread!";
		// Only null may replace an existing fence; a second fence must wait for the first to be
		// cleared.
		if(f != null && fence != null) {
			throw new IllegalStateException("This thread already has a fence!");
		}
		this.fence = f;
	}
	
	/**
	 * Returns the {@link IVectorAllocator} bound to this thread for the given configuration, null if none.
	 */
	public IVectorAllocator getLocalVectorAllocator(IAllocationSettings allocationSettings) {
		final int id = allocationSettings.getId();
		// Ids past the array have no allocator bound yet.
		if(id >= vectorAllocators.length) {
			return null;
		}
		return vectorAllocators[id];
	}
	
	/**
	 * @param allocator : binds {@link IVectorAllocator} to this thread for further querying.
	 */
	public void setLocalVectorAllocator(IAllocationSettings allocationSettings, IVectorAllocator allocator) {
		final int id = allocationSettings.getId();
		final int lgth = vectorAllocators.length;
		if(id >= lgth) {
			// Grows to at least id + 1 and at least double: with length 4 and id 5 the new length
			// is 8; with id 10 it is 11.
			vectorAllocators = Arrays.copyOf(vectorAllocators, Math.max(id + 1, lgth << 1));
		}
		vectorAllocators[id] = allocator;
	}
	
	/**
	 * @return the NUMA id for the current thread, -1 if unsupported or unknown
	 */
	public int getNodeId() {
		// Always -1 here.
		return -1;
	}
	
	@Override
	protected void onTermination(Throwable exception) {
		// Allocators bound to this thread are released when it ends.
		for(IVectorAllocator allocator : vectorAllocators) {
			if(allocator != null) {
				allocator.release();
			}
		}
		super.onTermination(exception);
	}
}
