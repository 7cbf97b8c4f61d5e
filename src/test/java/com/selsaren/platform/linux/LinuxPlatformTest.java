/*
 * Checks what LinuxPlatform derives from machine files written under a temporary directory that
 * serves as its root, and the values it falls back to when that directory is empty. A third test
 * maps anonymous memory through the platform and reads every byte back. The write helper lets each
 * test set up or change a file between calls on the same platform.
 */
package com.selsaren.platform.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.util.impl.UnsafeUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * What the platform reads from /proc and /sys, and its fallbacks where they are absent.
 */
public class LinuxPlatformTest {

	@Test
	public void testReadsTheMachineFiles() throws Exception {
		final Path root = Files.createTempDirectory("root");
		// The nodes listed are 0, 1 and 3, and the expected count is 3.
		write(root, LinuxPlatform.NODE_ONLINE, "0-1,3\n");
		// The expected 3072 kB is MemTotal 1024 plus SwapTotal 2048, so MemFree doesn't count;
		// times 1024 gives bytes.
		write(root, LinuxPlatform.MEMINFO, "MemTotal:       1024 kB\nMemFree:         512 kB\nSwapTotal:      2048 kB\n");
		// Mode 2 makes the overcommit check throw; after the rewrite to 1 below, the same platform
		// accepts it.
		write(root, LinuxPlatform.OVERCOMMIT_MEMORY, "2\n");
		final LinuxPlatform platform = new LinuxPlatform(root);
		assertEquals(3, platform.getNUMANodeCount());
		assertEquals(3072L * 1024, platform.getAvailableVirtualMemory());
		try {
			platform.ensureOverCommitMemoryParameter();
			fail("Strict overcommit accounting can't serve the slab allocator");
		} catch (IllegalStateException expected) {
		}
		try {
			platform.setNumaNode(1);
			fail("Binding to one of several nodes needs native code");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			// 3 is not below the node count of 3, so it is rejected as an argument.
			platform.setNumaNode(3);
			fail("Only 3 nodes");
		} catch (IllegalArgumentException expected) {
		}
		write(root, LinuxPlatform.OVERCOMMIT_MEMORY, "1\n");
		platform.ensureOverCommitMemoryParameter();
	}

	@Test
	public void testFallsBackWhereFilesAreAbsent() throws Exception {
		// With no files at all: one node, the JVM's processor count, some positive memory, no
		// overcommit failure.
		final LinuxPlatform platform = new LinuxPlatform(Files.createTempDirectory("empty"));
		assertEquals(1, platform.getNUMANodeCount());
		assertEquals(Runtime.getRuntime().availableProcessors(), platform.getProcessorCount());
		assertTrue(platform.getAvailableVirtualMemory() > 0);
		platform.ensureOverCommitMemoryParameter();
		// A single node: every thread already runs on it
		platform.setNumaNode(0);
	}

	@Test
	public void testAnonymousMappingIsZeroed() {
		final LinuxPlatform platform = new LinuxPlatform();
		// Three pages plus 5 bytes, so the bytes past the last full page are read too.
		final long size = 3 * 4096 + 5;
		final long address = platform.mmapAnon(size);
		try {
			for (long i = 0; i < size; i++) {
				assertEquals(0, UnsafeUtil.getUnsafe().getByte(address + i));
			}
		} finally {
			// In finally, so the mapping is released even when an assertion fails.
			platform.munmap(address, size);
		}
	}

	protected static void write(Path root, String file, String content) throws Exception {
		final Path path = root.resolve(file);
		// The file name may contain directories, which are created first.
		Files.createDirectories(path.getParent());
		Files.writeString(path, content);
	}

}
