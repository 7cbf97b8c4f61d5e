/*
 * Creates ForkJoin workers as QFSThread instances, each named from a base name plus a per-factory
 * counter and given a node id that it binds to on start when the id is not negative.
 */
package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class QFSWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	protected final static AtomicInteger POOL_COUNT = new AtomicInteger();
	
	protected final String baseName;
	/**
	 * Drawn from a static counter once per factory, so the query and transaction factories of one
	 * pair get different ids.
	 */
	protected final int poolId = POOL_COUNT.getAndIncrement();

	protected final AtomicLong threadCount;
	protected final int nodeId;
	
	
	public QFSWorkerThreadFactory(String poolName, String workerName, int nodeId)
	{
		// E.g. qfs, query and id 3 give qfs-pool-3-query-worker-0, then -1 and so on.
		this.baseName = poolName + "-pool-" + poolId + "-" + workerName + "-worker-";
		this.threadCount = new AtomicLong();
		this.nodeId = nodeId;
	}

	@Override
	public ForkJoinWorkerThread newThread(ForkJoinPool pool)
	{
		String name = baseName + threadCount.getAndIncrement();
		QFSThread worker = new QFSThread(pool, poolId, name, nodeId);
		return worker;
	}
	
	public int getPoolId() {
		return poolId;
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName()+"[poolId="+poolId+"]";
	}
}
