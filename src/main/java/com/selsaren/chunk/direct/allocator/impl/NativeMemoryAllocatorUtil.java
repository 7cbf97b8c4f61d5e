package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.platform.IPlatform;
import com.selsaren.pool.impl.NamedThread;

import gnu.trove.map.TLongLongMap;
import gnu.trove.map.hash.TLongLongHashMap;

/**
 * Helpers of the native memory allocators: the NUMA node of the current thread and the parsing of
 * the allocation strategy mapping.
 */
public class NativeMemoryAllocatorUtil {

	/** True when the machine has several NUMA nodes, so that memory is allocated per node */
	public static final boolean NUMA_AWARE = IPlatform.CURRENT_PLATFORM.getNUMANodeCount() > 1;

	/**
	 * @return the NUMA node of the current thread: the node a worker thread is placed on, 0 for the
	 *         other threads or when the allocation is not NUMA aware
	 */
	public static int getCurrentNumaNode() {
		// With a single node, all memory goes to node 0.
		if (!NUMA_AWARE) {
			return 0;
		}
		final Thread thread = Thread.currentThread();
		// Threads that are not NamedThread get -1, and so node 0. The modulo keeps ids in range:
		// node 5 with 4 nodes gives 1.
		final int nodeId = thread instanceof NamedThread ? ((NamedThread) thread).getNodeId() : -1;
		return nodeId < 0 ? 0 : nodeId % IPlatform.CURRENT_PLATFORM.getNUMANodeCount();
	}

	/**
	 * Parses the allocation strategy mapping: comma separated entries 'allocation size:block size',
	 * in bytes, e.g. "131072:4194304,64:0". The block size is the size of the blocks the memory of
	 * that allocation size is carved from; 0 makes each allocation of that size a block of its own.
	 *
	 * @param mapping the mapping to parse
	 * @return the block size by allocation size
	 * @throws IllegalArgumentException if an entry is not a pair of numbers
	 */
	public static TLongLongMap parse(String mapping) {
		final TLongLongMap result = new TLongLongHashMap();
		// An empty mapping gives one empty entry, which fails the pair check and throws.
		for (String entry : mapping.split(",")) {
			final String[] sizes = entry.split(":");
			if (sizes.length != 2) {
				throw new IllegalArgumentException("Invalid allocation strategy entry '" + entry + "' in '" + mapping + "', expected 'allocation size:block size'");
			}
			// Only the spaces around each number are trimmed. A non-number throws
			// NumberFormatException, and a repeated allocation size keeps its last block size.
			result.put(Long.parseLong(sizes[0].trim()), Long.parseLong(sizes[1].trim()));
		}
		return result;
	}

}
