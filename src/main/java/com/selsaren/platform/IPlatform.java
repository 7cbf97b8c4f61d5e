package com.selsaren.platform;

import com.selsaren.platform.linux.LinuxPlatform;

/**
 * What the machine the program runs on offers: processors, NUMA nodes, memory, and the native
 * memory mappings.
 */
public interface IPlatform {

	/**
	 * The platform of this machine. {@link LinuxPlatform} reads /proc and /sys, and falls back to
	 * plain values where those files are absent.
	 */
	IPlatform CURRENT_PLATFORM = new LinuxPlatform();

	/** @return the number of NUMA nodes, at least 1 */
	int getNUMANodeCount();

	/** @return the number of processors available to this program */
	int getProcessorCount();

	/**
	 * Binds the calling thread to a NUMA node.
	 *
	 * @param nodeId the id of the node
	 */
	void setNumaNode(int nodeId);

	/** @return the virtual memory that the program may use, in bytes */
	long getAvailableVirtualMemory();

	/**
	 * Maps a region of anonymous memory, filled with zeros.
	 *
	 * @param size the size of the region in bytes
	 * @return the address of the region
	 */
	long mmapAnon(long size);

	/**
	 * Unmaps a region obtained from {@link #mmapAnon(long)}.
	 *
	 * @param address the address of the region
	 * @param size the size of the region in bytes
	 */
	void munmap(long address, long size);

}
