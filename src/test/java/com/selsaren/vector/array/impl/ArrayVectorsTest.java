/*
 * Checks the vectors that wrap Java arrays: typed reads and writes, sub-vector views that share
 * the array, quantiles and top or bottom k selections, and whole-vector sort, scale and
 * statistics. Type refusals go through assertRefused.
 */
package com.selsaren.vector.array.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IVector;

import java.util.Arrays;

import org.junit.Test;

/**
 * Element access, views and rankings of the vectors backed by Java arrays.
 */
public class ArrayVectorsTest {

	@Test
	public void testTypedAccessWidensWithinTheFamilyAndRefusesTheRest() {
		// A float reads as a double, but a double cannot be written into it, and a long read from
		// the other family is refused; the int vector below mirrors this within its own family.
		final ArrayFloatVector f = new ArrayFloatVector(new float[] { 1.5f, 2f });
		assertEquals(1.5d, f.readDouble(0), 0d);
		assertRefused(() -> f.writeDouble(0, 1d));
		assertRefused(() -> f.readLong(0));

		final ArrayIntegerVector i = new ArrayIntegerVector(new int[] { 7 });
		assertEquals(7L, i.readLong(0));
		assertRefused(() -> i.writeLong(0, 1L));
		assertRefused(() -> i.readDouble(0));

		final ArrayDoubleVector d = new ArrayDoubleVector(new double[2]);
		d.writeFloat(0, 0.25f);
		d.write(1, 3);
		// The assertion shows that this non-numeric write leaves the 3 in place, so the add gives
		// 3 + 0.5 = 3.5.
		d.write(1, "not a number");
		d.addDouble(1, 0.5);
		assertArrayEquals(new double[] { 0.25, 3.5 }, d.getUnderlying(), 0d);
		assertEquals(Double.valueOf(3.5), d.read(1));
	}

	@Test
	public void testSubVectorIsAViewOverTheArray() {
		final ArrayDoubleVector d = new ArrayDoubleVector(new double[] { 1, 2, 3, 4 });
		// Offset 1 and length 2 select {2, 3}. Writing index 0 of the view changes index 1 of the
		// array, so the view holds {10, 3} and sums to 13.
		final IVector s = d.subVector(1, 2);
		s.writeDouble(0, 10);
		assertEquals(10d, d.readDouble(1), 0d);
		assertEquals(13d, s.sumDouble(), 0d);
		assertEquals(new ArrayDoubleVector(new double[] { 10, 3 }), s);
		assertEquals(Arrays.hashCode(new double[] { 10, 3 }), s.hashCode());
		try {
			s.readDouble(2);
			fail("The view must not reach past its range");
		} catch (IndexOutOfBoundsException expected) {
			// expected
		}

		final ArrayLongVector l = new ArrayLongVector(new long[] { 1, 2, 3 });
		final IVector ls = l.subVector(1, 2);
		ls.scale(3L);
		assertArrayEquals(new long[] { 1, 6, 9 }, l.getUnderlying());
		assertEquals(9L, ls.quantileLong(1d));
		assertEquals(0, l.subVector(3, 0).size());
	}

	@Test
	public void testRankings() {
		final ArrayIntegerVector v = new ArrayIntegerVector(new int[] { 5, 1, 4, 2, 3 });
		// The sorted values are 1 to 5. Orders 0.5, 0.2 and 0.6 give the 3rd, 1st and 3rd
		// smallest, and the value 3 sits at index 4.
		assertEquals(3, v.quantileInt(0.5));
		assertEquals(5L, v.quantileLong(1d));
		assertEquals(1, v.quantileInt(0.2));
		assertEquals(4, v.quantileIndex(0.6));
		assertArrayEquals(new int[] { 2, 0 }, v.topKIndices(2));
		assertArrayEquals(new int[] { 1, 3 }, v.bottomKIndices(2));
		try {
			v.quantileInt(0);
			fail("An order of 0 must be refused");
		} catch (UnsupportedOperationException expected) {
			// expected
		}
		try {
			v.topK(6);
			fail("k must not exceed the size");
		} catch (IndexOutOfBoundsException expected) {
			// expected
		}

		final ArrayDoubleVector d = new ArrayDoubleVector(new double[] { 5, 1, 4, 2, 3 });
		final IPrimitiveIterator top = d.topK(2);
		assertEquals(4d, top.nextDouble(), 0d);
		assertEquals(5d, top.nextDouble(), 0d);
		final IPrimitiveIterator bottom = d.bottomK(2);
		assertEquals(2d, bottom.nextDouble(), 0d);
		assertEquals(1d, bottom.nextDouble(), 0d);
		assertTrue(!d.topK(0).hasNext());

		final ArrayFloatVector f = new ArrayFloatVector(new float[] { 2f, -1f, 0.5f });
		assertEquals(0.5f, f.quantileFloat(0.5), 0f);
		assertEquals(-1d, f.quantileDouble(0.1), 0d);
	}

	@Test
	public void testWholeVectorOperations() {
		final ArrayFloatVector f = new ArrayFloatVector(new float[] { 3f, 1f, 2f });
		final IVector sorted = f.sort();
		assertArrayEquals(new float[] { 1f, 2f, 3f }, sorted.toFloatArray(), 0f);
		assertArrayEquals(new float[] { 3f, 1f, 2f }, f.getUnderlying(), 0f);
		// Reversing gives {2, 1, 3}. Scaling by 2f and then by 2L gives {4, 2, 6} and then {8, 4,
		// 12}, so a float vector accepts a long factor.
		f.reverse();
		f.scale(2f);
		f.scale(2L);
		assertArrayEquals(new float[] { 8f, 4f, 12f }, f.getUnderlying(), 0f);

		final ArrayIntegerVector i = new ArrayIntegerVector(new int[] { 1, 2, 3 });
		assertEquals(2d, i.average(), 0d);
		// The variance over {1, 2, 3} is (1 + 0 + 1) / 3 = 2/3, divided by the count and not by
		// the count minus one.
		assertEquals(2d / 3, i.variance(), 1e-12);
		assertRefused(() -> i.scale(1.5));
		assertNotEquals(i, new ArrayLongVector(new long[] { 1, 2, 3 }));
	}

	/**
	 * Runs an operation that the vector must refuse.
	 */
	static void assertRefused(final Runnable operation) {
		// Only UnsupportedOperationException is caught; the AssertionError from fail and any other
		// exception still fail the test.
		try {
			operation.run();
			fail("The operation must be refused");
		} catch (UnsupportedOperationException expected) {
			// expected
		}
	}

}
