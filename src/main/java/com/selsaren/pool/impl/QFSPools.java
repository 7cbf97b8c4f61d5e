/*
 * Builds and hands out the shared thread pools: per-slot pairs of query and transaction
 * ForkJoinPools, a common pool and two scheduled executors. The static block reads system
 * properties once to fix the placement policy, the slot count and the threads per pool. Each pool
 * is then created lazily on first request, under a lock, and cached in a static field. reset shuts
 * all of them down and clears the fields, so later getters build fresh ones with the same sizes.
 */
package com.selsaren.pool.impl;

import static java.util.concurrent.TimeUnit.MINUTES;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.platform.IPlatform;
import com.selsaren.pool.IMixedWorkloadPool;

import java.security.InvalidParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QFSPools {

	final static Logger LOGGER = MessagesDatastore.getLogger(QFSPools.class);

	static final String NUMA_POLICY_PROPERTY = "qfs.pool.policy";

	static final String POOL_SIZE_PROPERTY = "qfs.pool.size";

	static final String SCHEDULER_SERVICE_SIZE_PROPERTY = "qfs.pool.scheduler.size";

	/**
	 * Threads in each pool of a pair, fixed at class load; the common pool uses this times the
	 * slot count.
	 */
	final static int PARALLELISM;
	static volatile ForkJoinPool COMMON_POOL;
	/**
	 * A single slot under FREE and one per NUMA node under PLACED; slots stay null until requested
	 * and return to null on reset.
	 */
	static MixedWorkloadPool[] POOLS;
	final static AtomicLong COUNTER = new AtomicLong();

	public static enum PlacementPolicies {
		FREE,
		PLACED
	}

	/** The active placement policy for the thread pools */
	public static PlacementPolicies PLACEMEMENT_POLICY;

	volatile static ScheduledExecutorService SCHEDULER_SERVICE;

	final static int SCHEDULER_SERVICE_SIZE;
	
	static volatile ScheduledExecutorService BACKGROUND_SCHEDULER_SERVICE;

	static
	{
		try {
			// Any value other than exactly free or placed aborts class initialization.
			String placementPolicy = System.getProperty(NUMA_POLICY_PROPERTY, "placed");
			int numaNodeCount = IPlatform.CURRENT_PLATFORM.getNUMANodeCount();
			
			if("free".equals(placementPolicy)) {
				PLACEMEMENT_POLICY = PlacementPolicies.FREE;
				POOLS = new MixedWorkloadPool[1];
			} else if("placed".equals(placementPolicy)) {
				PLACEMEMENT_POLICY = PlacementPolicies.PLACED;
				POOLS = new MixedWorkloadPool[numaNodeCount];
			} else {
				throw new InvalidParameterException(NUMA_POLICY_PROPERTY +" should either be 'free' or 'placed'");
			}
			
			// parallelism
			String threadCountProperty = System.getProperty(POOL_SIZE_PROPERTY);
			int threadCount = threadCountProperty == null ? IPlatform.CURRENT_PLATFORM.getProcessorCount() : Integer.parseInt(threadCountProperty);  
			
			int poolCount = POOLS.length;
			// Integer division splits the total across slots, e.g. 16 threads on 2 placed nodes
			// gives 8 per pool; a zero node count makes this throw.
			int poolSize = threadCount / poolCount;
			
			// The floor applies when the split is small, e.g. 3 threads over 2 nodes gives 1,
			// raised to 2, so the real total can exceed the requested one.
			PARALLELISM = Math.max(2, poolSize);
			
			StringBuilder sb = new StringBuilder();
			sb.append("There are ").append(numaNodeCount).append(" NUMA nodes.")
			.append(" The chosen NUMA policy is: ").append(PLACEMEMENT_POLICY == PlacementPolicies.PLACED ? "placed" : "free")
			.append(". The chosen total number of threads for queries / transactions is: ").append(threadCount).append(".\n")
			.append("Will use ").append(poolCount).append(" ForkJoinPools for queries and ").append(poolCount).append(" ForkJoinPools for transactions, with ").append(PARALLELISM).append(" threads per pool.")
			.append(" A common pool is also created with ").append(POOLS.length*PARALLELISM).append(" threads.\n")
			.append("Those parameters can be tuned using the -D").append(NUMA_POLICY_PROPERTY).append(" and -D").append(POOL_SIZE_PROPERTY).append(" options.");
			LOGGER.info(sb.toString());
			
			// scheduler service
			String schedulerSizeProperty = System.getProperty(SCHEDULER_SERVICE_SIZE_PROPERTY);
			SCHEDULER_SERVICE_SIZE = schedulerSizeProperty == null ? 1 : Integer.parseInt(schedulerSizeProperty);
			LOGGER.info("Will use "+ SCHEDULER_SERVICE_SIZE + " threads for the scheduler service.\n"
					+ "This parameter can be tuned using the -D" + SCHEDULER_SERVICE_SIZE_PROPERTY+" option.");
		} catch(Throwable e) {
			// Printing first keeps the cause visible, because later uses of a class whose
			// initialization failed only report the failure.
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/** Returns the number of mixed workload pools. */
	public static int getPoolCount() {
		return POOLS.length;
	}

	/**
	 * Return the {@link IMixedWorkloadPool} associated to the given pool ID. The pool is created if it does not already exist.
	 * @param poolId the ID of the pool
	 * @return a {@link IMixedWorkloadPool}
	 */
	public static IMixedWorkloadPool getMixedWorkloadPool(int poolId) {
		// poolId must lie in 0 to getPoolCount() - 1, or the array access throws.
		IMixedWorkloadPool result = POOLS[poolId];
		if(result == null) {
			synchronized (POOLS) {
				// Re-reading under the lock means two threads racing past the first check still
				// create only one pool per slot.
				result = POOLS[poolId];
				if(result == null) {
					result = new MixedWorkloadPool(poolId);
					POOLS[poolId] = (MixedWorkloadPool) result;
				}
			}
		}
		return result;
	}

	/** Scheduler Service */
	public static ScheduledExecutorService getSchedulerService() {
		ScheduledExecutorService scheduler;
		if((scheduler = SCHEDULER_SERVICE) == null) {
			synchronized (QFSPools.class) {
				if((scheduler = SCHEDULER_SERVICE) == null) {
					// Daemon threads, so a live scheduler does not keep the JVM from exiting.
					scheduler = SCHEDULER_SERVICE = Executors.newScheduledThreadPool(SCHEDULER_SERVICE_SIZE, new SimpleNamedThreadFactory("qfs-scheduler", true));
				}
			}
		}
		return scheduler;
	}

	/** Background Scheduler Service */
	public static ScheduledExecutorService getBackgroundSchedulerService() {
		ScheduledExecutorService backgroundScheduler;
		if((backgroundScheduler = BACKGROUND_SCHEDULER_SERVICE) == null) {
			synchronized (QFSPools.class) {
				if((backgroundScheduler = BACKGROUND_SCHEDULER_SERVICE) == null) {
					backgroundScheduler = BACKGROUND_SCHEDULER_SERVICE = Executors.newScheduledThreadPool(2, new SimpleNamedThreadFactory("qfs-background-scheduler", true));
				}
			}
		}
		return backgroundScheduler;
	}
	
	/** Stops the pool. */
	//TODO make it non-blocking ??
	public static void stop() {
		reset();
	}

	/** Resets the common pool and all JVMs thread pool. */
	public static void reset() {
		// Holding the POOLS lock keeps getMixedWorkloadPool from re-creating a slot while it is
		// being stopped; each stop can wait up to a minute per inner pool.
		synchronized (POOLS) {
			for(int p = 0, len = POOLS.length; p < len; p ++) {
				if(POOLS[p] != null) {
					POOLS[p].stop();
					POOLS[p] = null;
				}
			}
		}
		// Nulling each field after shutdown lets its lazy getter build a new instance on the next
		// call.
		synchronized (QFSPools.class)
		{
			if (COMMON_POOL != null)
			{
				forceShutdownPool(COMMON_POOL, 1, MINUTES);
				COMMON_POOL = null;
			}
		}
		synchronized (QFSPools.class)
		{
			if (SCHEDULER_SERVICE != null)
			{
				forceShutdownPool(SCHEDULER_SERVICE, 1, MINUTES);
				SCHEDULER_SERVICE = null;
			}
		}
		synchronized (QFSPools.class)
		{
			if(BACKGROUND_SCHEDULER_SERVICE != null) {
				forceShutdownPool(BACKGROUND_SCHEDULER_SERVICE, 1, MINUTES);
				BACKGROUND_SCHEDULER_SERVICE = null;
			}
		}

	}

	/** Return the common pool. */
	public static ForkJoinPool commonPool()
	{
		if (COMMON_POOL == null)
		{
			synchronized (QFSPools.class)
			{
				// Parallelism equals the combined size of all pairs, e.g. 2 slots of 8 threads
				// gives 16.
				if (COMMON_POOL == null)
				{
					// Pool shared by work that is not partition specific.
					COMMON_POOL = new ForkJoinPool(POOLS.length*PARALLELISM, new NamedWorkerThreadFactory("qfs-common"), null, false);
				}
			}
		}
		return COMMON_POOL;
	}

	/** Forcefully shutdown a thread pool after the given timeout */
	protected static void forceShutdownPool(ExecutorService pool, long timeout, TimeUnit unit)
	{
		// Stop accepting new tasks and let queued and running ones finish
		pool.shutdown();

		// Stays false on timeout or interrupt, so both cases fall through to shutdownNow.
		boolean success = false;
		try
		{
			success = pool.awaitTermination(timeout, unit);
		}
		catch (InterruptedException e)
		{
			LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
		}

		if (!success)
		{
			// If we timed out, force shutdown
			LOGGER.log(Level.INFO, "Pool " + pool + " did not shut down after " + timeout + " " + unit + ". Forcing shutdown.");
			pool.shutdownNow();
		}
	}

	/**
	 * Uses the processor count unless nbOfThreads is positive and smaller, e.g. with 16 processors
	 * a request of 4 gives 4, while 32 or -1 gives 16; the QfsThreadPool rejects submit calls from
	 * its own workers.
	 */
	public static ForkJoinPool namedExecutorService(String name, int nbOfThreads)
	{
		ForkJoinPool.ForkJoinWorkerThreadFactory factory = new NamedWorkerThreadFactory(name);
		int threadCount = IPlatform.CURRENT_PLATFORM.getProcessorCount();
		if(nbOfThreads > 0 && nbOfThreads < threadCount) {
			threadCount = nbOfThreads;
		}
		ForkJoinPool executor = new QfsThreadPool(threadCount, factory, null, false);
		return executor;
	}

	public static ForkJoinPool namedExecutorService(String name)
	{
		return namedExecutorService(name, -1);
	}

	public static class MixedWorkloadPool implements IMixedWorkloadPool {
		
		protected final ForkJoinPool transactionPool;
		protected final ForkJoinPool queryPool;
		protected final int poolId;

		protected MixedWorkloadPool(int poolId) {
			// Under FREE the node id is -1, which QFSThread treats as no binding; under PLACED the
			// slot index serves as the node index.
			int numaId = QFSPools.PLACEMEMENT_POLICY == PlacementPolicies.PLACED ? poolId : -1;
			this.transactionPool = new ForkJoinPool(PARALLELISM, new QFSWorkerThreadFactory("qfs", "transaction", numaId), null, false);
			this.queryPool = new ForkJoinPool(PARALLELISM, new QFSWorkerThreadFactory("qfs", "query", numaId), null, false);
			this.poolId = poolId;
		}

		@Override
		public ForkJoinPool getTransactionPool() {
			return transactionPool;
		}

		@Override
		public ForkJoinPool getQueryPool() {
			return queryPool;
		}

		@Override
		public int getPoolId() {
			return poolId;
		}

		@Override
		public void stop() { 
			// Both pools stop accepting work before either is awaited, so the transaction pool is
			// not still taking tasks during the query wait.
			queryPool.shutdown();
			transactionPool.shutdown();
			QFSPools.forceShutdownPool(queryPool, 1, MINUTES);
			QFSPools.forceShutdownPool(transactionPool, 1, MINUTES);
		}
	}
}
