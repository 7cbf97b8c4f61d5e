package com.selsaren.platform.linux;

import com.selsaren.platform.IPlatform;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * The Linux {@link IPlatform}, reading the machine's /proc and /sys files, in pure Java.
 * <p>
 * Where a file is absent or unreadable (another system, a container hiding it), it falls back to
 * plain values: one NUMA node, the memory that the JVM reports. Without native code, a thread can't
 * be bound to a NUMA node, and anonymous mappings are native memory blocks from
 * {@link UnsafeUtil#allocateMemory(long)} (which the C library maps for large sizes), zero-filled
 * like an anonymous mmap.
 */
public class LinuxPlatform implements IPlatform {

	/** The file listing the online NUMA nodes, e.g. "0-1". */
	protected static final String NODE_ONLINE = "sys/devices/system/node/online";
	/** The memory summary of the kernel. */
	protected static final String MEMINFO = "proc/meminfo";
	/** The kernel's overcommit mode. */
	protected static final String OVERCOMMIT_MEMORY = "proc/sys/vm/overcommit_memory";

	/** The root the /proc and /sys paths are read under. */
	protected final Path root;

	/** The platform of this machine. */
	public LinuxPlatform() {
		// The paths in the constants are relative and are resolved under this root.
		this(Paths.get("/"));
	}

	/**
	 * @param root the directory holding the proc and sys trees to read
	 */
	public LinuxPlatform(Path root) {
		this.root = root;
	}

	@Override
	public int getNUMANodeCount() {
		final String online = readFirstLine(NODE_ONLINE);
		if (online == null || online.isEmpty()) {
			return 1;
		}
		try {
			// A list of ids and id ranges, e.g. "0-3,6".
			int count = 0;
			for (String part : online.split(",")) {
				final int dash = part.indexOf('-');
				// For "0-3,6" this counts 4 + 1 = 5 nodes.
				count += dash < 0 ? 1 : Integer.parseInt(part.substring(dash + 1)) - Integer.parseInt(part.substring(0, dash)) + 1;
			}
			// At least 1, as the interface promises, even for a list that sums to 0 or less.
			return Math.max(1, count);
		} catch (NumberFormatException e) {
			// A malformed list counts as one node rather than failing.
			return 1;
		}
	}

	@Override
	public int getProcessorCount() {
		// What the JVM may use, which honours the CPU affinity and the container's limits.
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Nothing is needed on a single node. Binding a thread to one of several nodes needs native code
	 * (numa_run_on_node), which this platform does not have, so it throws.
	 */
	@Override
	public void setNumaNode(int nodeId) {
		final int nodeCount = getNUMANodeCount();
		// Node 0 on a single-node machine passes both checks and needs no binding.
		if (nodeId < 0 || nodeId >= nodeCount) {
			throw new IllegalArgumentException("No NUMA node " + nodeId + ", the machine has " + nodeCount + ".");
		}
		if (nodeCount > 1) {
			throw new UnsupportedOperationException("Binding a thread to NUMA node " + nodeId + " needs native code, which this platform does not use.");
		}
	}

	/**
	 * The physical memory plus the swap space: what the kernel can back. Read from /proc/meminfo,
	 * else from the JVM.
	 */
	@Override
	public long getAvailableVirtualMemory() {
		final long memTotal = readMemInfo("MemTotal");
		if (memTotal > 0) {
			// kB values come back in bytes: MemTotal 24642392 kB gives 25233809408. A missing
			// SwapTotal (-1) counts as 0.
			return memTotal + Math.max(0, readMemInfo("SwapTotal"));
		}
		final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			final com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
			// When /proc is unreadable, the JVM's own figures for physical memory plus swap are
			// used.
			return sunOs.getTotalMemorySize() + sunOs.getTotalSwapSpaceSize();
		}
		// The last fallback is the heap limit of the JVM.
		return Runtime.getRuntime().maxMemory();
	}

	@Override
	public long mmapAnon(long size) {
		final long address = UnsafeUtil.allocateMemory(size);
		// Zero-filled explicitly, since allocateMemory returns uninitialised memory, unlike an
		// anonymous mmap.
		UnsafeUtil.setMemory(address, size, (byte) 0);
		return address;
	}

	@Override
	public void munmap(long address, long size) {
		// A block from allocateMemory is freed by its address alone, so the size goes unused.
		UnsafeUtil.freeMemory(address);
	}

	/**
	 * Checks that the kernel lets memory be reserved before it is used: 'vm.overcommit_memory' must
	 * not be 2 (strict accounting). Nothing is checked when the setting can't be read.
	 *
	 * @throws IllegalStateException if the kernel parameter is 2
	 */
	public void ensureOverCommitMemoryParameter() {
		final String mode = readFirstLine(OVERCOMMIT_MEMORY);
		// An unreadable setting reads as null, which never equals "2", so nothing is checked.
		if ("2".equals(mode)) {
			throw new IllegalStateException("The kernel parameter 'vm.overcommit_memory' is 2 (never overcommit); set it to 0 or 1, e.g. with 'sudo sysctl vm.overcommit_memory=1'.");
		}
	}

	/**
	 * @param key a key of /proc/meminfo, such as "MemTotal"
	 * @return its value in bytes, or -1 if it can't be read
	 */
	protected long readMemInfo(String key) {
		for (String line : readLines(MEMINFO)) {
			// e.g. "MemTotal:       24642392 kB"
			if (line.startsWith(key + ":")) {
				// Skips the key and its colon. The first token is the number and the second, if
				// any, the unit.
				final String[] parts = line.substring(key.length() + 1).trim().split("\\s+");
				try {
					final long value = Long.parseLong(parts[0]);
					// A value without a kB unit is taken as a number of bytes.
					return parts.length > 1 && "kB".equals(parts[1]) ? value * 1024L : value;
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** @return the trimmed first line of a file under the root, or null if it can't be read */
	protected String readFirstLine(String file) {
		final List<String> lines = readLines(file);
		// An empty file reads as null, like an absent one.
		return lines.isEmpty() ? null : lines.get(0).trim();
	}

	/** @return the lines of a file under the root, none if it can't be read */
	protected List<String> readLines(String file) {
		try {
			return Files.readAllLines(root.resolve(file));
		} catch (IOException | SecurityException e) {
			// An unreadable file reads as no lines, which the callers turn into their fallback
			// values.
			return List.of();
		}
	}

}
