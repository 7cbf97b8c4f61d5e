package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Allocate big chunks using mmap instead of malloc.
 */
public class MmapNativeMemoryAllocator implements INativeMemoryAllocator
{

	protected static final Logger LOGGER = Logger.getLogger(MmapNativeMemoryAllocator.class.getName());

	/**
	 * Minimum size of a region for it to be allocated with mmap.
	 *
	 * Default : one memory page
	 */
	public static final String MMAP_THRESHOLD_PROPERTY = "qfs.mmap.threshold";
	/**
	 * Read once at class load from a system property, in bytes.
	 */
	public static final long MMAP_THRESHOLD = Long.getLong(MMAP_THRESHOLD_PROPERTY, PAGE_SIZE);

	/**
	 * Allocate a region of native memory using mmap if it is big enough.
	 *
	 * @param size
	 * The size of the region to be allocated
	 *
	 * @return
	 * a pointer on this region
	 */
	@Override
	public long allocateMemory(long size, int numaNodeId)
	{
		// The same threshold test decides how memory is freed, so the size given to freeMemory
		// must equal the allocated size.
		if(size >= MMAP_THRESHOLD){
			return IPlatform.CURRENT_PLATFORM.mmapAnon(size);
		}else{
			return UnsafeUtil.allocateMemory(size);
		}
	}

	/**
	 * Free a region of native memory given its address and its size.
	 * Uses munmap if memory was allocated with mmap, free otherwise.
	 *
	 * @param address
	 * the pointer to the beginning of the region
	 * @param size
	 * the size of the region to be freed
	 *
	 */
	@Override
	public void freeMemory(long address, long size, int numaNodeId)
	{
		// A size on the wrong side of the threshold would send mmap memory to free, or malloc
		// memory to munmap.
		if(size >= MMAP_THRESHOLD){
			try {
				IPlatform.CURRENT_PLATFORM.munmap(address, size);
			} catch (OutOfMemoryError e){
				//munmap may fail with an OutOfMemoryError when vm.max_map_count is too low

				LOGGER.log(Level.SEVERE,
						"Freeing memory threw an OutOfMemoryError!"+
						" munmap was not able to free "+size+" bytes at address "+address+"."
						+" Unspecified behavior might happen, and the application might get killed by the OS."
						+"Please make sure that max_map_count is set to a high enough number."
						+"Increase it via \"sudo sysctl vm.max_map_count=my_number_of_mappings\". "
						+"For a start you can try amount_of_memory/512KiB as number of mappings.",
						e);
			}
		}else{
			UnsafeUtil.freeMemory(address);
		}
	}

	@Override
	public int getNode()
	{
		// Always reports node 0; the numaNodeId arguments are ignored.
		return 0;
	}

}
