/*
 * Exercises the helpers the stores and dictionaries use: point hashing through filters,
 * power-of-two sizing and low-level array and field access by offset, array and map utilities, a
 * map that normalizes its keys, joining a set of fork-join tasks, and emptying a directory tree.
 * Each test builds its own inputs; the only shared state is the volatile counter, which one test
 * updates through its field offset.
 */
package com.selsaren.util.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.dic.impl.FilteredPointList;
import com.selsaren.dic.impl.IntegerArrayList;
import com.selsaren.dic.impl.Point;
import com.selsaren.trove.impl.QIntSingletonSet;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * The array, hashing, memory, concurrency and file helpers that the stores and dictionaries use.
 */
public class QfsHelpersTest {

	/** Read and written by CAS in {@link #testPowersOfTwoAndFieldAccess()}. */
	volatile int counter;

	@Test
	public void testPointHashesAgreeThroughFiltersAndMappings() {
		// Two points that share their first and last coordinates, so filters keeping only those
		// agree.
		final IntegerArrayList points = new IntegerArrayList(new int[][] { { 3, 1, 2 }, { 3, 7, 2 } });
		assertEquals(new Point(3, 1, 2).hashCode(), points.readHashCode(0));
		// A filtered point hashes as the point of the coordinates it keeps
		final FilteredPointList filtered = new FilteredPointList(points, new int[] { 2, 0 });
		// The filter keeps positions 2 then 0, so (3, 1, 2) becomes (2, 3); (3, 7, 2) also becomes
		// (2, 3), which is why both rows hash alike.
		assertEquals(new Point(2, 3).hashCode(), filtered.readHashCode(0));
		assertEquals(filtered.readHashCode(0), filtered.readHashCode(1));
		// Hashing a full array through a position filter gives the same value as hashing the
		// filtered array itself.
		assertEquals(PointHashing.hashCode(new int[] { 2, 3 }), PointHashing.hashCode(new int[] { 3, 1, 2 }, new int[] { 2, 0 }));
		// The hash depends on coordinate order.
		assertFalse(PointHashing.hashCode(new int[] { 1, 2 }) == PointHashing.hashCode(new int[] { 2, 1 }));
		assertEquals("(3, 1, 2)", new Point(3, 1, 2).toString());
	}

	@Test
	public void testPowersOfTwoAndFieldAccess() {
		// Chunk sizes are rounded up to a power of two
		assertEquals(10, UnsafeUtil.getOrder(600));
		assertEquals(10, UnsafeUtil.getOrder(1024));
		// One above 1024 needs 2048, so the order goes up to 11, and 1 is 2 to the 0th.
		assertEquals(11, UnsafeUtil.getOrder(1025));
		assertEquals(0, UnsafeUtil.getOrder(1));
		assertTrue(UnsafeUtil.isPowerOfTwo(8));
		assertFalse(UnsafeUtil.isPowerOfTwo(6));
		// Zero is rejected even though it has no set bit.
		assertFalse(UnsafeUtil.isPowerOfTwo(0));
		// The shift is the base-2 log of the element size: 4-byte ints give 2, 8-byte longs give
		// 3.
		assertEquals(2, UnsafeUtil.arrayIndexShift(int[].class));
		assertEquals(3, UnsafeUtil.arrayIndexShift(long[].class));

		final int[] table = new int[4];
		// Byte offset of index 2: the array base plus 2 shifted by 2, that is 8 bytes.
		final long third = UnsafeUtil.arrayBaseOffset(int[].class) + (2L << UnsafeUtil.arrayIndexShift(int[].class));
		assertTrue(UnsafeUtil.compareAndSwapInt(table, third, 0, 5));
		// The slot now holds 5, so an expected value of 0 fails and the array keeps 5.
		assertFalse(UnsafeUtil.compareAndSwapInt(table, third, 0, 6));
		assertArrayEquals(new int[] { 0, 0, 5, 0 }, table);

		final long offset = UnsafeUtil.getFieldOffset(QfsHelpersTest.class, "counter");
		// Returns the value before the add, 0, and leaves counter at 3.
		assertEquals(0, UnsafeUtil.getAndAddInt(this, offset, 3));
		assertEquals(3, counter);
		try {
			// An unknown field name is rejected with IllegalArgumentException.
			UnsafeUtil.getFieldOffset(QfsHelpersTest.class, "none");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void testArrayHelpers() {
		// Index lists are found by content, as the schema factory looks up an index's fields
		final TIntList[] indexes = { new TIntArrayList(new int[] { 0 }), new TIntArrayList(new int[] { 1, 2 }) };
		// Lists are compared by content, so the order of values counts and { 2, 1 } is not found.
		assertEquals(1, QfsArrays.indexOf(indexes, new TIntArrayList(new int[] { 1, 2 })));
		assertEquals(-1, QfsArrays.indexOf(indexes, new TIntArrayList(new int[] { 2, 1 })));
		assertEquals(2, QfsArrays.indexOf(new int[] { 4, 5, 6 }, 6));
		assertFalse(QfsArrays.contains(new int[] { 4, 5, 6 }, 7));
		final long[] longs = { 1, 2, 3 };
		QfsArrays.reverse(longs);
		assertArrayEquals(new long[] { 3, 2, 1 }, longs);
		assertEquals("a.b.c", QfsArrays.join(".", "a", "b", "c"));
		// Arguments alternate key and value, and the map accepts later puts.
		final Map<String, String> macros = QfsArrays.mutableMap("FROM", "int", "TO", "long");
		assertEquals("long", macros.get("TO"));
		macros.put("ORDER", "2");
		assertEquals(3, macros.size());
		// The array's runtime component type is Set, not Object.
		final Set<?>[] sets = QfsArrays.genericArray(Set.class, 3);
		assertEquals(Set.class, sets.getClass().getComponentType());
		// Indexes 1 up to 3, exclusive, are removed, dropping b and c.
		assertArrayEquals(new String[] { "a", "d" }, QfsArrays.copyButRange(new String[] { "a", "b", "c", "d" }, 1, 3));
		// An array too short for the value of a singleton set is replaced, as Trove sets do
		assertArrayEquals(new int[] { 3 }, new QIntSingletonSet(3).toArray(new int[0]));
	}

	@Test
	public void testFieldNameKeys() {
		// Paths and bare field names reach the same entry, as in the store search
		final Map<String, Integer> fields = new TransformKeyMap<String, String, Integer>(new HashMap<>(), p -> p.substring(p.lastIndexOf('/') + 1), String.class);
		fields.put("ref/price", 1);
		assertEquals(Integer.valueOf(1), fields.get("price"));
		// Any path ending in the same name reaches the same entry.
		assertEquals(Integer.valueOf(1), fields.get("other/ref/price"));
		assertTrue(fields.containsKey("price"));
		// A key that is not a String finds nothing.
		assertNull(fields.get(1));
		// Only the cut key is kept.
		assertEquals(Set.of("price"), fields.keySet());
	}

	@Test
	public void testJoinAllWaitsForEveryTaskThenThrows() {
		// Two threads let the slow task run while the failing one throws.
		final ForkJoinPool pool = new ForkJoinPool(2);
		final AtomicBoolean slowDone = new AtomicBoolean();
		final IllegalStateException failure = new IllegalStateException("first");
		try {
			final ForkJoinTask<?> failing = pool.submit(() -> {
				throw failure;
			});
			final ForkJoinTask<?> slow = pool.submit(() -> {
				try {
					// Keeps the slow task running well after the failure, so a join that stopped
					// at the first failure would see slowDone still false.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				slowDone.set(true);
			});
			QfsConcurrency.joinAll(Arrays.asList(failing, slow));
			fail();
		} catch (IllegalStateException e) {
			// The join rethrows the failure, or a copy of it caused by it
			assertTrue(e == failure || e.getCause() == failure);
			// Shows the join waited for the slow task before it rethrew.
			assertTrue(slowDone.get());
		} finally {
			// Releases the pool threads whether or not the join threw.
			pool.shutdownNow();
		}
	}

	@Test
	public void testCleanDirectory() throws Exception {
		final Path dir = Files.createTempDirectory("swap");
		Files.write(dir.resolve("a.bin"), new byte[] { 1 });
		Files.createDirectories(dir.resolve("sub/deeper"));
		Files.write(dir.resolve("sub/deeper/b.bin"), new byte[] { 2 });
		// Removes the file and the nested subdirectories with their files, but keeps the directory
		// itself.
		QfsFiles.cleanDirectory(dir.toString());
		assertTrue(Files.isDirectory(dir));
		// The directory stream is closed by the try block.
		try (var content = Files.list(dir)) {
			assertEquals(0, content.count());
		}
		// Succeeds only because the directory is empty.
		Files.delete(dir);
		// An absent directory has nothing to clean
		QfsFiles.cleanDirectory(dir.toString());
		// Cleaning the absent directory did not create it.
		assertFalse(Files.exists(dir));
	}

}
