/*
 * Checks memory statistic trees: an IntegerDictionary reporting its key array, builder totals that
 * add each child's footprint to the node's own, default names and later appends. It also checks
 * the array size helpers. In withMemoryFootPrint the first argument is off-heap and the second is
 * on-heap, as the totals below show.
 */
package com.selsaren.monitoring.statistic.memory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.selsaren.dic.impl.IntegerDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.Types;

/**
 * Tests the memory statistic trees: footprints in the order the callers pass them, totals over the
 * children, names and the array sizes.
 */
public class MemoryStatisticBuilderTest {

	@Test
	public void testDictionaryReportsItsKeysOnHeap() {
		final IntegerDictionary dictionary = new IntegerDictionary();
		for (int i = 0; i < 100; i++) {
			// This maps 100 keys, 0, 7, up to 693. The expected keys footprint uses keyCapacity
			// rather than the count of 100.
			dictionary.mapInt(i * 7);
		}
		final IMemoryStatistic stat = dictionary.getMemoryStatistic();
		IMemoryStatistic keys = null;
		for (IMemoryStatistic child : stat.getChildren()) {
			if ("keys".equals(child.getName())) {
				keys = child;
			}
		}
		// The keys child is found by its name. The whole dictionary is on-heap, and its on-heap
		// total equals the sum of its children.
		assertEquals(AMemoryStatistic.arrayHeapFootPrint(int.class, dictionary.keyCapacity()), keys.getOnHeapFootPrint());
		assertEquals(0L, stat.getOffHeapFootPrint());
		long children = 0;
		for (IMemoryStatistic child : stat.getChildren()) {
			children += child.getOnHeapFootPrint();
		}
		assertEquals(children, stat.getOnHeapFootPrint());
	}

	@Test
	public void testTotalsAddTheChildren() {
		// Worked totals: on-heap is 40 from chunk, 24 from keys and 16 of its own, giving 80.
		// Off-heap is 1000 plus 0 plus 8, giving 1008. Appending 8 more on-heap gives 88.
		final IMemoryStatistic chunk = new MemoryStatisticBuilder().withMemoryFootPrint(1000L, 40L).withName("chunk").build();
		final IMemoryStatistic keys = new MemoryStatisticBuilder().withMemoryFootPrint(0L, 24L).build();
		final MemoryStatisticBuilder builder = new MemoryStatisticBuilder();
		builder.withChildren(chunk, keys).withMemoryFootPrint(8L, 16L).withCreatorClass(IntegerDictionary.class);
		final IMemoryStatistic column = builder.build();

		assertEquals(80L, column.getOnHeapFootPrint());
		assertEquals(1008L, column.getOffHeapFootPrint());
		assertEquals("named after its creator by default", "IntegerDictionary", column.getName());
		assertEquals(IntegerDictionary.class.getName(), column.getAttributes().get(MemoryStatisticBuilder.CREATOR_CLASS).asObject());
		assertEquals("chunk", chunk.getName());
		assertNull(keys.getName());

		builder.withChild(chunk);
		assertEquals("the built statistic no longer follows the builder", 2, column.getChildren().size());
		column.append(new MemoryStatisticBuilder().withMemoryFootPrint(0L, 8L).build());
		assertEquals(88L, column.getOnHeapFootPrint());
	}

	@Test
	public void testArrayFootPrints() {
		// The expected heap sizes fit a 16-byte header plus element bytes, rounded up to 8. For
		// example, int[10] is 16+40=56, byte[3] rounds 19 up to 24, two references take 32, and an
		// empty long array takes 16. Direct sizes have no header: ten doubles take 80 bytes and
		// ten ints take 40.
		assertEquals(56L, AMemoryStatistic.arrayHeapFootPrint(int.class, 10));
		assertEquals("aligned on 8 bytes", 24L, AMemoryStatistic.arrayHeapFootPrint(byte.class, 3));
		assertEquals(32L, AMemoryStatistic.arrayHeapFootPrint(Object.class, 2));
		assertEquals(16L, AMemoryStatistic.arrayHeapFootPrint(long.class, 0));
		assertEquals(80L, AMemoryStatistic.arrayDirectFootPrint(Types.TYPE_DOUBLE, 10));
		assertEquals(40L, AMemoryStatistic.arrayDirectFootPrint(Types.TYPE_INT, 10));
	}

}
