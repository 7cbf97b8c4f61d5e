package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.direct.allocator.IBlockAllocator;
import com.selsaren.chunk.direct.impl.DirectMemory;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.platform.IPlatform;
import com.selsaren.platform.linux.LinuxPlatform;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.map.TLongLongMap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Native memory allocator that pools freed memory blocks, per allocation size and per NUMA node, in order to recycle
 * them.
 *
 * The tricky job of this allocator is to be able to fairly distribute memory between those {@link BlockAllocator} to
 * avoid one of them taking too much memory capacity.
 */
public class SlabMemoryAllocator implements INativeMemoryAllocator {
	/** Class Logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(SlabMemoryAllocator.class);
	/**
	 * The maximum number of memory mapped areas, used to derive the minimum block size from the available virtual
	 * memory.
	 */
	protected static final int MAX_MAP_COUNT = 65536;
	/** The default ratio of 'native' memory that can be used for 'cache' (reusing previously allocated blocks) by this allocator. */
	public static final String DEFAULT_NATIVE_MEMORY_CACHE_RATIO = "0.8d";
	/** Name of the system property defining the ratio of 'native' memory that can be used for 'cache' by this allocator. */
	public static final String NATIVE_MEMORY_CACHE_RATIO = "nativeMemoryCacheRatio";
	
	/** Name of the system property defining the allocation strategy mapping. */
	public static final String NATIVE_MMAPING = "qfs.slab.memory.allocation.strategy";

	/** The ratio of 'native' memory that can be used for 'cache' (reusing previously allocated blocks) by this allocator. */
	protected static final double ratio;
	/** True if the cache is somehow usable, false otherwise (if {@link #ratio} is equal to 0). */
	protected static final boolean cacheUsable;
	
	static {
		// A system property that is not a number fails here with NumberFormatException. The range
		// check below rejects anything outside [0, 1].
		final double r = Double.parseDouble(System.getProperty(NATIVE_MEMORY_CACHE_RATIO, DEFAULT_NATIVE_MEMORY_CACHE_RATIO));
		if (r < 0d || r > 1d) {
			throw new IllegalArgumentException("The ratio should be between 0.0 and 1.0 (Set to 0.0 to desactivate it).");
		}
		ratio = r;
		cacheUsable = r != 0d;
		// The field offset is resolved once for the CAS on inEvictionOperation. Renaming that
		// field breaks class initialisation.
		inEvictionOperationOffset = UnsafeUtil.getFieldOffset(SlabMemoryAllocator.class, "inEvictionOperation");
	}

	/** Maximum number of times the back-off sleep time is doubled before going back to trying mode */
	protected static final int MAX_SLEEPS = 8;
	/** Number of allocations to try before starting to back off when calling a cache-related operation */
	protected static final int NB_TRIALS_BEFORE_BACKOFF = 100;

	/** Multithreaded counter to count allocated bytes */
	protected final LongAdder reservedMemory;
	/** Multithreaded counter to count cached bytes (using an LongAdder stripes the cache contention) */
	protected final LongAdder cacheMemory;
	/** Max allowed memory this allocator can allocate */
	protected final long maxDirectMemory;
	/**
	 * The fractions of the cache successively evicted when there is not enough memory available. The last step
	 * completely clears the cache.
	 */
	protected final double[] cacheEvictionSteps;
	
	/**
	 * The parsed allocation strategy mapping, or null if the corresponding system property is not set.
	 */
	protected final TLongLongMap mapping;

	/** Block allocator for each NUMA node */
	protected final NumaNodeBlockAllocator[] nodeAllocator;

	/**
	 * The value is 1 while a thread owns eviction and 0 otherwise. It is changed only through
	 * casInEvictionOperation and reset in a finally block.
	 */
	protected volatile int inEvictionOperation;
	protected static final long inEvictionOperationOffset;

	public SlabMemoryAllocator() {
		// With NUMA awareness off, a single allocator serves everything and nodeId must be 0.
		int nodeCount = NativeMemoryAllocatorUtil.NUMA_AWARE ? IPlatform.CURRENT_PLATFORM.getNUMANodeCount() : 1;
		
		// This runs before any allocator is built, so a bad Linux overcommit setting aborts
		// construction.
		final long minBlockSize = computeMinimumBlockSize();
		this.nodeAllocator = new NumaNodeBlockAllocator[nodeCount];
		
		for(int i = 0 ; i < nodeAllocator.length; i++) {
			nodeAllocator[i] = new NumaNodeBlockAllocator(this, minBlockSize, i);
		}
		
		this.reservedMemory = new LongAdder();
		this.cacheMemory = new LongAdder();
		this.maxDirectMemory = DirectMemory.getMaxDirectMemory();
		this.cacheEvictionSteps = new double[] { 0.5, 1.0 };
		String mappingToParse = System.getProperty(NATIVE_MMAPING);
		this.mapping = mappingToParse != null ? NativeMemoryAllocatorUtil.parse(mappingToParse) : null;

		LOGGER.log(
				Level.INFO,
				"Direct memory will be allocated by " + this.getClass().getSimpleName() + " with a default block size of " + minBlockSize + " bytes (" + MessageUtil.printDataSize(minBlockSize) + ") per allocation size.");
	}

	protected void addReservedMemory(long size) {
		this.reservedMemory.add(size);
	}
	
	protected void addCacheMemory(long size) {
		this.cacheMemory.add(size);
	}

	/**
	 * Compute the default size of a block produced by the allocator: the available virtual memory divided by
	 * {@link #MAX_MAP_COUNT}.
	 *
	 * On Linux, the kernel parameter 'vm.overcommit_memory' is checked first; if it does not have a suitable value,
	 * this allocator cannot be used.
	 *
	 * @return the size to allocate for each block of a given size
	 */
	protected long computeMinimumBlockSize() {
		if (IPlatform.CURRENT_PLATFORM instanceof LinuxPlatform) {
			try {
				((LinuxPlatform) IPlatform.CURRENT_PLATFORM).ensureOverCommitMemoryParameter();
			} catch (Exception e) {
				throw new QuartetRuntimeException(
						"Invalid kernel parameter 'vm.overcommit_memory'. You need to set the correct value to use this direct memory allocator ("
								+ SlabMemoryAllocator.class.getSimpleName()
								+ ") for better performance. If you can't change it, you won't be able to use it and must use another one: The chunk allocator class can be configured through the system property '-DchunkAllocatorClass'",
						e);
			}
		}
		// For example, 64 GiB of virtual memory / 65536 gives 1 MiB blocks.
		return IPlatform.CURRENT_PLATFORM.getAvailableVirtualMemory() / MAX_MAP_COUNT;
	}

	@Override
	public long allocateMemory(final long bytes, final int nodeId) {		
		// A size of zero is accepted and passed on to the node allocator.
		if (bytes < 0L) {
			throw new IllegalArgumentException("The size of the block memory to allocate must be positive but " + bytes + " was given as argument.");
		}
		
		// Without a cache there is nothing to evict, so allocation goes straight through and any
		// shortage surfaces from the node allocator.
		if(cacheUsable && !hasEnoughMemorySpace(bytes)) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(
						Level.FINE,
						"Not enough memory available for allocating " + bytes + " bytes. Current memory allocation:" + System.lineSeparator()
								+ this.jmxPrintMemoryAllocation());
			}
			
			int trialsBeforeBackOff = 0;
			// Back off strategy to avoid going continuosly to sleep
			int sleepTime = 1; // Millis
			int sleeps = 0; // Number of times we have been sleeping

			while (!hasEnoughMemorySpace(bytes)) {
				// Ask everybody to wait and tries to perform cache eviction
				if (casInEvictionOperation(this, 0, 1)) {
					try {
						// Memory is re-checked once the flag is held, because another thread may
						// have finished evicting between the loop test and the CAS.
						if (hasEnoughMemorySpace(bytes)) {
							// OOM avoided thanks to other thread
							return doAllocateMemory(bytes, nodeId);
						} else {
							// Need to perform cache eviction here
							return tryAllocateMemoryAfterCacheEviction(bytes, nodeId);
						}
					} finally {
						// The flag must be reset even when eviction ends in an OutOfMemoryError,
						// or every later allocation that is short of space would spin forever.
						inEvictionOperation = 0;
					}
				} else {
					// Not enough memory to allocate, lets try something interesting :
					// 1) Trials before going in back off state
					// 2) Going to sleep after N non successful trails

					if (trialsBeforeBackOff < NB_TRIALS_BEFORE_BACKOFF) {
						trialsBeforeBackOff++;
					} else {
						try {
							Thread.sleep(sleepTime);
							if (sleeps < MAX_SLEEPS) {
								sleepTime <<= 1;
								sleeps++;
							} else {
								// Go back to trying mode
								trialsBeforeBackOff = 0;
								sleepTime = 1;
								sleeps = 0;
							}
						} catch (InterruptedException e) {
							LOGGER.log(Level.SEVERE, "Current thread has been interrupted during allocation back-off strategy.", e);
							// The interrupt flag is restored and the loop keeps going, so an
							// interrupted thread still waits for memory instead of giving up.
							Thread.currentThread().interrupt();
						}
					}
				}
			}
			// Enough memory has been released, by this thread or another one
			return doAllocateMemory(bytes, nodeId);
		} else {
			return doAllocateMemory(bytes, nodeId);
		}
	}

	protected long doAllocateMemory(final long bytes, final int nodeId) {
		return nodeAllocator[nodeId].allocateMemory(bytes, nodeId);
	}


	@Override
	public void freeMemory(long address, long bytes, int numaNodeId) {
		this.nodeAllocator[numaNodeId].freeMemory(address, bytes, numaNodeId);
	}

	/**
	 * Tries to allocate memory before going OOM, by successively evicting parts of the cache. If this is not enough,
	 * the GC is run before a last attempt.
	 *
	 * @param bytes
	 *            the requested amount of memory
	 * @param nodeId NUMA node id on which we want the memory
	 * @return the allocated memory
	 */
	protected long tryAllocateMemoryAfterCacheEviction(long bytes, int nodeId) {
		// Failed due to insufficient memory, so start releasing some cache
		for (int step = 0; step < this.cacheEvictionSteps.length; step++) {
			// Each step evicts a fraction of what is cached at that moment: 50% first, then
			// whatever is left.
			triggerCacheEvictionOperation(bytes, nodeId, this.cacheEvictionSteps[step]);

			try {
				// We have released some cache, lets try again
				if (hasEnoughMemorySpace(bytes)) {
					return doAllocateMemory(bytes, nodeId);
				}
			} catch (Throwable t) {
				// Keep on going
				LOGGER.log(
						Level.WARNING,
						"The previous cache eviction operation (" + this.cacheEvictionSteps[step] + "%) may not have released enough memory.",
						t);
			}
		}

		// That's it we are almost totally out of memory.
		// Let's ask the GC to clean what has already been removed from the cache and see whether we can do something.
		System.gc();

		// Avoid throwing the error too close to the GC execution
		try {
			Thread.sleep(100);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}

		if (hasEnoughMemorySpace(bytes)) {
			// Memory was released by the GC
			return doAllocateMemory(bytes, nodeId);
		} else {
			// This is thrown only after every eviction step and the GC retry have failed.
			throw new OutOfMemoryError(
					"Direct buffer memory. Fail to allocate " + bytes + " bytes. " + buildOOMErrorMessageStatistics());
		}
	}

	/**
	 * Build some statistics to help the user to understand... what failed (if he is an expert only).
	 */
	protected String buildOOMErrorMessageStatistics() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Max direct memory=")
				.append(this.getMaxDirectMemory())
				.append("; Reserved memory=")
				.append(this.getReservedMemory())
				.append("; Cache memory=")
				.append(this.getCacheSize())
				.append("; Total capacity (java.nio.Bits)=")
				.append(MessageUtil.printDataSize(DirectMemory.getTotalCapacity()))
				.append("]");
		return sb.toString();
	}

	protected void triggerCacheEvictionOperation(long bytes, int nodeId, double percent) {
		LOGGER.info(
				"Starting cache eviction operation (" + percent * 100d + "% of the cache will be evicted; cache memory occupancy: "
						+ this.getCacheSize() + ")");
		cacheEvictOperation(nodeId, percent);
		LOGGER.info(
				"Cache eviction operation done (" + percent * 100d + "% of the cache has been evicted; current cache memory occupancy: "
						+ this.getCacheSize() + ")");
	}

	protected void cacheEvictOperation(int nodeId, double percent) {
		// A step of 1.0 means empty everything: each size allocator gets -1, and the early stop on
		// targetCache is skipped.
		boolean empty = percent == 1.0;

		int numaCount = nodeAllocator.length;
		long currentCache = cacheMemory.sum();
		// For example, a cache of 1000 bytes, percent 0.5 and 2 nodes gives targetCache 500 and
		// 250 to free per node.
		double percentOfCache = percent * currentCache;
		long targetCache = currentCache - (long) percentOfCache;
		long targetCacheFreedPerNode = (long) percentOfCache / numaCount;
		
		RecursiveAction evictionTaskCurrentNode = null;
		int i = 0;
		while(i < numaCount) {
			RecursiveAction evictionTask = createCacheEvictionTask(i, empty, targetCacheFreedPerNode, targetCache);
			if(i == nodeId) {
				evictionTaskCurrentNode = evictionTask;
			} else {
				QFSPools.getMixedWorkloadPool(i)
					.getTransactionPool()
					.submit(evictionTask);
			}
			
			i++;
		}
		// The task for the caller's own node runs on this thread, and tasks for the other nodes
		// run asynchronously on their pools without being joined. Only the caller's node share is
		// therefore sure to be freed on return. nodeId must lie in [0, node count), otherwise this
		// is null.
		evictionTaskCurrentNode.invoke();
	}

	protected RecursiveAction createCacheEvictionTask(int nodeId, boolean empty, long targetCacheFreed, long targetCache) {
		NumaNodeBlockAllocator numaAllocator = nodeAllocator[nodeId];
		
		return new RecursiveAction() {
			private static final long serialVersionUID = 5688785842223640770L;

			@Override
			protected void compute() {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine(MessageUtil.printDataSize(targetCacheFreed) + " going to be freed..");
				}
				// Collect the block allocators having a cache, ordered by block size; the amount to free is
				// spread evenly among them
				int scattering = 0;
				SortedMap<Long, IBlockAllocator> orderedMap = new TreeMap<Long, IBlockAllocator>();
				// The dictionary index i is paired with allocators[i], so the two must stay
				// aligned.
				for (int i = 0; i < numaAllocator.dictionary.size(); i++) {
					if (numaAllocator.allocators[i].hasCache()) {
						orderedMap.put(numaAllocator.dictionary.readLong(i), numaAllocator.allocators[i]);
						scattering++;
					}
				}
				if (scattering == 0) {
					return;
				}
				// The node's share is split evenly across the sizes that hold a cache. For
				// example, 250 bytes over 3 sizes gives 83 each. If the share rounds down to 0,
				// nothing is evicted, even in empty mode.
				long targetCacheFreedPerSize = targetCacheFreed / scattering;
				if (targetCacheFreedPerSize <= 0) {
					return;
				}
				long cacheEvicted = 0L;
				// Start from the smallest block size
				for (Map.Entry<Long, IBlockAllocator> entry : orderedMap.entrySet()) {
					cacheEvicted += entry.getValue().cacheEvictOperation(empty ? -1 : targetCacheFreedPerSize);
					// targetCache applies to the whole allocator, so eviction on any node can let
					// this task stop early.
					if (!empty && cacheMemory.sum() <= targetCache) {
						break;
					}
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine(MessageUtil.printDataSize(cacheEvicted) + " evicted from the cache.");
				}
			}
		};
	}
	
	/**
	 * Checks whether the remaining memory space is big enough to allocate a block of bytes
	 *
	 * @param bytes
	 *            is the amount of bytes to test
	 * @return true if the available memory is larger than bytes
	 */
	protected boolean hasEnoughMemorySpace(long bytes) {
		// The chunk reserves the request before it allocates, so the capacity already holds it. The
		// test passes only while the capacity without the request, plus what the cache holds, stays
		// strictly under the maximum. For example, with capacity 900 (a request of 150 included), a
		// cached amount of 200 and a maximum of 1000: 900 - 150 + 200 = 950 < 1000, so it passes.
		return DirectMemory.getTotalCapacity() - bytes + cacheMemory.sum() < this.maxDirectMemory;
	}
	
	/**
	 * @return true if this allocator can put freed blocks in the cache, false otherwise.
	 */
	public boolean useCache() {
		if (cacheUsable) {
			// Freed blocks are cached only while the cache stays below ratio × max direct memory.
			// For example, with 0.8 of 10 GiB, caching stops once the cache reaches 8 GiB.
			return (double) cacheMemory.sum() / (double) this.maxDirectMemory < SlabMemoryAllocator.ratio;
		} else {
			return false;
		}
	}

	@Override
	public int getNode() {
		return NativeMemoryAllocatorUtil.getCurrentNumaNode();
	}
	
	protected static final boolean casInEvictionOperation(SlabMemoryAllocator slabMemoryAllocator, int expect, int update) {
		return UnsafeUtil.compareAndSwapInt(slabMemoryAllocator, inEvictionOperationOffset, expect, update);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0 ; i < this.nodeAllocator.length; i++) {
			sb.append("NodeId: ").append(i).append(System.lineSeparator()).append(nodeAllocator[i].toString());
		}
	
		return sb.toString();
	}

	// ///////////
	// JMX //
	// ///////////
			
	@JmxAttribute(desc = "Cache ratio")
	public double getRatio() {
		return ratio;
	}

	@JmxAttribute(desc = "Cache currently in use")
	public boolean getCacheCurrentlyInUse() {
		return useCache();
	}

	@JmxAttribute(desc = "Reserved memory")
	public String getReservedMemory() {
		return MessageUtil.printDataSize(this.reservedMemory.sum());
	}

	@JmxAttribute(desc = "Cache size")
	public String getCacheSize() {
		return MessageUtil.printDataSize(this.cacheMemory.sum());
	}

	@JmxAttribute(desc = "Max Direct Memory")
	public String getMaxDirectMemory() {
		return MessageUtil.printDataSize(this.maxDirectMemory);
	}

	@JmxChildren
	public Map<String, Object> getChildren() {
		Map<String, Object> children = new HashMap<String, Object>();

		for(int i = 0 ; i < this.nodeAllocator.length; i++) {
			children.put("Node " + i, nodeAllocator[i]);
		}
		
		return children;
	}

	@JmxOperation(desc = "Print the memory allocation", params = {})
	public String jmxPrintMemoryAllocation() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		this.printMemoryAllocation(out);
		return out.toString();
	}

	protected void printMemoryAllocation(OutputStream stream) {
		ITableBuilder recapTable = new TableBuilder(stream);
		recapTable.startTable(new int[] { 20, 80 });
		recapTable.addCenteredCell("Summary");
		recapTable.addLineSeparator();
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Max direct memory", this.getMaxDirectMemory());
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Reserved memory", this.getReservedMemory());
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache memory", this.getCacheSize());
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache usable", cacheUsable);
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache currently in use", this.getCacheCurrentlyInUse());
		recapTable.addCells(ITableBuilder.Orientation.LEFT, "Cache ratio", this.getRatio());
		recapTable.endTableAndPrint();
		
		for(int i = 0 ; i < nodeAllocator.length; i++) {
			ITableBuilder table = new TableBuilder(stream);
			table.startTable(new int[] { 20, 80 });
			table.addCenteredCell("Off-heap Memory Allocation (Node id " + i + ")");	
			NumaNodeBlockAllocator numaAllocator = this.nodeAllocator[i];
			table.addLineSeparator();
			table.addCells(ITableBuilder.Orientation.CENTER, "minBlockSize", MessageUtil.printDataSize(numaAllocator.virtualBlockSize));
			table.addLineSeparator();
			table.addCells(ITableBuilder.Orientation.CENTER, "Size", "Info");
			table.addLineSeparator();
			
			// Sort block size ascending order
			int nbOfAllocators = numaAllocator.allocators.length;
			MinHeapLong heap = new MinHeapLong(nbOfAllocators);
			for (int j = 0; j < nbOfAllocators; j++) {
				heap.add(numaAllocator.dictionary.readLong(j));
			}
			int max = heap.size();
			for (int j = 0; j < max; j++) {
				long size = heap.poll();
				int pos = numaAllocator.dictionary.getLongPosition(size);
				// A size in the dictionary with no position is reported as a row, not skipped.
				if (pos == -1) {
					table.addCells(
							ITableBuilder.Orientation.LEFT,
							MessageUtil.printDataSize(size),
							"No allocator available for size " + size + ". The system might be out of memory.");
				} else {
					IBlockAllocator allocator = numaAllocator.allocators[pos];
					// A null slot produces no cell, but a separator is still added after it.
					if (allocator != null) {
						table.addCells(ITableBuilder.Orientation.LEFT, MessageUtil.printDataSize(size), allocatorInfo(allocator));
					}
				}
				// A separator goes between rows only. The one after the last row is added once
				// below, and only if there were rows.
				if (j != (max - 1)) {
					table.addLineSeparator();
				}
			}
			if (max > 0) {
				table.addLineSeparator();
			}
			table.endTableAndPrint();
		}
	}

	protected static String allocatorInfo(IBlockAllocator allocator) {
		Object cell = null;
		if (allocator instanceof BlockAllocatorManager) {
			BlockAllocatorManager manager = (BlockAllocatorManager) allocator;
			StringBuilder sb = new StringBuilder();
			sb.append(BlockAllocator.class.getSimpleName()).append(" [hugePage=").append(manager.useHugePage).append("; ");

			int j = 0;
			for (Iterator<BlockAllocator> blockIt = manager.blocks.iterator(); blockIt.hasNext();) {
				BlockAllocator b = blockIt.next();
				// Block size and capacity are printed once, taken from the first block.
				if (j == 0) {
					sb.append("block size=").append(MessageUtil.printDataSize(b.blockSize)).append("; capacity=").append(b.capacity).append(
							"; [");
				}
				sb.append("b").append(j).append("=[count=").append(b.count).append("; cache size=").append(b.cache.size());

				// Each block entry is closed with "]". The last entry gets no trailing separator,
				// so the outer "]]" closes the list and the header.
				if (blockIt.hasNext()) {
					// Close the block entry and separate it from the next one
					sb.append("]; ");
				} else {
					sb.append("]");
				}
				j++;
			}
			sb.append("]]");
			cell = sb;
		} else {
			cell = allocator;
		}
		return cell.toString();
	}

	public static void main(String[] args) {
		SlabMemoryAllocator allocator = new SlabMemoryAllocator();
		for (int i = 0; i < 10; i++) {
			allocator.allocateMemory(128L, 0);
		}
		for (int i = 0; i < 100; i++) {
			allocator.allocateMemory(256L, 0);
		}
		for (int i = 0; i < 5000; i++) {
			allocator.allocateMemory(524288L, 0);
		}
		for (int i = 0; i < 10; i++) {
			allocator.allocateMemory(4096L, 0);
		}
		for (int i = 0; i < 10; i++) {
			allocator.allocateMemory(4095L, 0);
		}
		for (int i = 0; i < 10; i++) {
			allocator.allocateMemory(5000L, 0);
		}
		for (int i = 0; i < 10; i++) {
			allocator.allocateMemory(1L, 0);
		}
		LOGGER.log(Level.INFO, allocator.jmxPrintMemoryAllocation());
	}
}
