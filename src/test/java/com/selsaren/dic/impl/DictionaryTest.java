/*
 * Tests the dictionaries that map field values to dense positions and back. It covers single-value
 * dictionaries, a permuted view over a dictionary of int points, and clearing. It also covers the
 * sharing of dictionaries the manager sets up across a reference, and the raw hash table with its
 * growth. Positions are handed out from 0 in order of first mapping, and mapping a known value
 * again returns its existing position.
 */
package com.selsaren.dic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.AbstractHash.HashTable;
import com.selsaren.literal.ILiteralType;
import com.selsaren.store.Types;
import com.selsaren.store.impl.DictionaryManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The dictionaries of the fields: what a value maps to and back, and which fields share them.
 */
public class DictionaryTest {

	@SuppressWarnings("unchecked")
	@Test
	public void testMapAndReadBack() {
		// Cast to the writable interface so values can be mapped; the nullable string type lets
		// null be a value of its own.
		final IWritableDictionary<Object> strings = (IWritableDictionary<Object>) new DictionaryFactory().createSingle(Types.TYPE_STRING_NULLABLE, null);
		final int a = strings.map("a");
		final int b = strings.map("b");
		// null gets a position like any other value, so two strings and null give a size of 3.
		final int none = strings.map(null);
		assertEquals(a, strings.map("a"));
		assertEquals(3, strings.size());
		assertEquals("b", strings.read(b));
		assertNull(strings.read(none));
		assertEquals(b, strings.getPosition("b"));
		// A value that was never mapped has no position and reads as -1.
		assertEquals(-1, strings.getPosition("c"));

		final IWritableDictionary<Object> ints = (IWritableDictionary<Object>) new DictionaryFactory().createSingle(Types.TYPE_INT, null);
		for (int i = 0; i < 1000; i++) {
			// Positions follow the order of first mapping: i*7 gets position i, so 700 sits at
			// position 100 and read(100) gives 700.
			assertEquals(i, ints.map(i * 7));
		}
		assertEquals(700, ints.read(100));
		assertEquals(100, ints.getPosition(700));
	}

	/** A permuted view maps a key alike through each mapping method, and transfers a filtered part of a point. */
	@Test
	public void testPermutationViewMapsKeysAlike() {
		// A view over a dictionary of three-coordinate points with the permutation {1, 2, 0}; the
		// three mapping methods below must agree on one position for the same key and store it
		// only once.
		final IntegerArrayPermutationDictionary view = new IntegerArrayPermutationDictionary(new BucketedIntegerArrayDictionary(3), new int[] { 1, 2, 0 });
		final int position = view.map(new int[] { 10, 20, 30 });
		assertEquals(position, (int) view.mapWithFlags(new int[] { 10, 20, 30 }));
		assertEquals(position, (int) view.mapAndHash(new int[] { 10, 20, 30 }));
		assertEquals(1, view.size());
		final int[] coordinate = new int[1];
		// Copies the coordinate at index 0 of the stored point into the one-slot output array,
		// which must match readCoordinate for the same index.
		view.transferCoordinates(position, new int[] { 0 }, coordinate);
		assertEquals(view.readCoordinate(position, 0), coordinate[0]);
	}

	/** Clearing a dictionary of points starts its positions over. */
	@Test
	public void testClearedPointsStartOver() {
		// Points of two ints each; five distinct points fill positions 0 to 4 before the clear.
		final IntegerArrayDictionaryWithHash points = new IntegerArrayDictionaryWithHash(2);
		for (int i = 0; i < 5; i++) {
			points.map(new int[] { i, i });
		}
		points.clear();
		assertEquals(0, points.size());
		// After the clear, the next new point gets position 0 again, not 5.
		assertEquals(0, points.map(new int[] { 7, 7 }));
		assertEquals(1, points.size());
	}

	@Test
	public void testReferenceEndsShareTheirDictionary() {
		final IStoreDescription target = new StoreDescriptionBuilder().withStoreName("Target")
				.withField("id", ILiteralType.INT).asKeyField()
				.withField("name", ILiteralType.STRING)
				.build();
		final IStoreDescription owner = new StoreDescriptionBuilder().withStoreName("Owner")
				.withField("ref", ILiteralType.INT).withField("label", ILiteralType.STRING).withField("qty", ILiteralType.INT)
				.withKeyFields("ref", "label")
				.withIndexOn("label", "qty")
				.build();
		final IReferenceDescription reference = ReferenceDescription.builder().fromStore("Owner").toStore("Target")
				.withName("toTarget").withMapping("ref", "id").build();

		final DictionaryManager manager = new DictionaryManager(new DictionaryFactory());
		manager.setup(Arrays.asList(owner, target), Collections.singletonList(reference));

		// Both ends of the reference, and the target key, use one dictionary
		final IWritableDictionary<?> ref = manager.getFieldDictionary("Owner", "ref");
		assertNotNull(ref);
		// The same instance rather than two equal dictionaries, so a ref value and the id it
		// points to get one position.
		assertSame(ref, manager.getFieldDictionary("Target", "id"));
		// The fields of the index and of the key get dictionaries, grouped
		assertNotNull(manager.getFieldDictionary("Owner", "qty"));
		assertNotNull(manager.getGroupDictionaryFactory("Owner", new String[] { "label", "qty" }));
		// Group factories are looked up by field names in the order the index and the key declared
		// them.
		assertNotNull(manager.getGroupDictionaryFactory("Owner", new String[] { "ref", "label" }));
		// A plain field keeps its values
		assertNull(manager.getFieldDictionary("Target", "name"));
	}

	@Test
	public void testHashTableSlotsHoldWhatIsWritten() {
		// The check of AbstractHash.main, on a sample table: 2^31 slots take 8 GiB
		final Dictionary<String> dictionary = new Dictionary<>();
		// 2^20 slots, small enough to allocate within a test.
		final HashTable table = dictionary.createHashTable(1 << 20);
		assertEquals(1 << 20, table.length());
		// Writes the slot index into every seventh slot from first(); the other slots are left
		// unwritten.
		for (int i = table.first(); i <= table.last(); i += 7) {
			table.write(i, i);
		}
		for (int i = table.first(); i <= table.last(); i++) {
			// Unwritten slots read -1, so the expected value is either i or -1, depending on i %
			// 7.
			assertEquals(i % 7 == 0 ? i : -1, table.read(i));
		}
		// 3 << 30 is 3,221,225,472 and 1 << 33 is 8,589,934,592, both above 2^31 slots; each must
		// be refused with a message naming the capacity.
		for (long capacity : new long[] { 3L << 30, 1L << 33 }) {
			try {
				dictionary.createHashTable(capacity);
				fail("No table of " + capacity + " slots");
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains("capacity"));
			}
		}
		// Growing rehashes every key to a slot where it is found again
		for (int i = 0; i < 5000; i++) {
			// Each new key gets the next position, 0 to 4999, whatever growth happens along the
			// way.
			assertEquals(i, dictionary.map("k" + i));
		}
		for (int i = 0; i < 5000; i++) {
			// Keys are looked up only after all of them are in, so each one must be found in the
			// final table.
			assertEquals(i, dictionary.getPosition("k" + i));
		}
	}

}
