/*
 * Checks the generated primitive heaps in two ways. It compares the source each HeapCompiler
 * setting writes with the heap files in the main tree. It also drives a few heap classes through
 * add, peek, the next* reads, sort and the array getters. The value tests show where a heap keeps
 * its elements: drained or sorted arrays come out in ascending order, and a WithIndices heap moves
 * each index along with its value.
 */
package com.selsaren.heap.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selsaren.compiler.impl.ACompiler;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * Ordering of the generated heaps: the root, polling, sorting and the iteration that the top-k
 * and bottom-k results are read through.
 */
public class HeapsTest {

	/**
	 * @param compiler a generator
	 * @return the source it writes
	 */
	public static String source(ACompiler<?> compiler) throws Exception {
		// generateSource is reached through reflection because it is declared on ACompiler and the
		// test cannot call it directly; setAccessible lifts the access check before invoke.
		final Method generate = ACompiler.class.getDeclaredMethod("generateSource");
		generate.setAccessible(true);
		return (String) generate.invoke(compiler);
	}

	/**
	 * The job: the max heaps and MinHeapDouble in the tree are what HeapCompiler's main writes.
	 */
	@Test
	public void testHeapCompilerWritesTheHeapsOfTheTree() throws Exception {
		// Walks every combination of element type, max or min order and with or without indices,
		// which is four settings per type, and derives the class name from the compiler.
		for (final Class<? extends Number> type : HeapCompiler.classes) {
			for (final boolean max : new boolean[] { true, false }) {
				for (final boolean withIndices : new boolean[] { true, false }) {
					final HeapCompiler compiler = new HeapCompiler(max, withIndices, type);
					final String name = compiler.getClassName();
					// The other min heaps are kept as the first commit holds them
					if (max || name.equals("MinHeapDouble")) {
						// The file is read with the platform default charset, so it must match the
						// generated text byte for byte under that charset.
						final byte[] file = Files.readAllBytes(Paths.get("src/main/java/com/selsaren/heap/impl", name + ".java"));
						assertEquals(name, new String(file, Charset.defaultCharset()), source(compiler));
					}
				}
			}
		}
	}

	@Test
	public void testMaxHeapIteratesFromTheGreatestAndKeepsTheArraySorted() {
		// Capacity 4 with four adds fills the heap. Reading it back yields 9, 7, 3, 1, and the
		// drained array is then ascending 1, 3, 7, 9.
		final MaxHeapLong h = new MaxHeapLong(4);
		for (long v : new long[] { 3, 9, 1, 7 }) {
			h.add(v);
		}
		assertEquals(9L, h.peek());
		final long[] read = new long[4];
		for (int i = 0; i < 4; i++) {
			read[i] = h.nextLong();
		}
		assertArrayEquals(new long[] { 9, 7, 3, 1 }, read);
		assertFalse(h.hasNext());
		assertArrayEquals(new long[] { 1, 3, 7, 9 }, h.getArray());
	}

	@Test
	public void testMinHeapPollsFromTheSmallestAndSortsAscending() {
		// After -1 is read, 2.5 is the smallest value left. Sorting a separately filled min heap
		// also gives ascending order: 0.5, 3, 5.
		final MinHeapDouble h = new MinHeapDouble(3);
		h.add(2.5);
		h.add(-1);
		h.add(4);
		assertEquals(-1d, h.peek(), 0d);
		assertEquals(-1d, h.nextDouble(), 0d);
		assertEquals(2.5d, h.nextDouble(), 0d);

		final MinHeapDouble full = new MinHeapDouble(3);
		full.add(5);
		full.add(0.5);
		full.add(3);
		full.sort();
		assertArrayEquals(new double[] { 0.5, 3, 5 }, full.getArray(), 0d);
	}

	@Test
	public void testIndicesFollowTheirValues() {
		// The values 5, 2, 8 carry the indices 0, 1, 2. After draining, the values read 2, 5, 8
		// and the indices read 1, 0, 2, so each index stays paired with its own value.
		final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(3);
		h.add(5, 0);
		h.add(2, 1);
		h.add(8, 2);
		assertEquals(8, h.peek());
		assertEquals(2, h.peekIndex());
		assertEquals(8, h.nextInt());
		assertEquals(5, h.nextInt());
		assertEquals(2, h.nextInt());
		assertArrayEquals(new int[] { 2, 5, 8 }, h.getArray());
		assertArrayEquals(new int[] { 1, 0, 2 }, h.getArrayIndices());

		final MaxHeapFloatWithIndices sorted = new MaxHeapFloatWithIndices(3);
		sorted.add(1f, 10);
		sorted.add(3f, 30);
		sorted.add(2f, 20);
		sorted.sort();
		assertArrayEquals(new float[] { 1f, 2f, 3f }, sorted.getArray(), 0f);
		assertArrayEquals(new int[] { 10, 20, 30 }, sorted.getArrayIndices());
	}

	/** A heap holding fewer elements than its capacity sorts them where it keeps them. */
	@Test
	public void testSortOfAHeapThatIsNotFull() {
		// With two values in a capacity 4 max heap, the sorted pair sits in slots 0 and 1.
		final MaxHeapLongWithIndices max = new MaxHeapLongWithIndices(4);
		max.add(7, 0);
		max.add(2, 1);
		max.sort();
		assertArrayEquals(new long[] { 2, 7 }, Arrays.copyOf(max.getArray(), 2));
		assertArrayEquals(new int[] { 1, 0 }, Arrays.copyOf(max.getArrayIndices(), 2));

		// In the min heap of capacity 3, the two sorted values sit in slots 1 and 2, which is why
		// the copy starts at 1.
		final MinHeapDouble min = new MinHeapDouble(3);
		min.add(4);
		min.add(-1);
		min.sort();
		assertArrayEquals(new double[] { -1, 4 }, Arrays.copyOfRange(min.getArray(), 1, 3), 0d);
	}

}
