/*
 * Builds monitoring statistics and checks the attribute that each kind of value becomes. Scalars,
 * strings, arrays, varargs and lists each map to a typed attribute with its own as* accessor. A
 * build is a snapshot, and later builder calls do not reach it. Reading an attribute as a type it
 * does not hold throws UnsupportedOperationException. When a parser and formatter are given, they
 * are stored with the value, and asText renders it.
 */
package com.selsaren.monitoring.statistic.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.IStatisticAttribute;
import com.selsaren.store.Types;
import com.syvirel.fwk.format.IFormatter;

/**
 * Tests the attributes that {@link MonitoringStatisticBuilder} makes of each kind of value, and the
 * statistic it builds.
 */
public class MonitoringStatisticBuilderTest {

	@Test
	public void testBuildKeepsChildrenAndTypedAttributes() {
		// The child is a statistic of its own with a single long attribute, read back later
		// through the parent.
		final IMonitoringStatistic child = new MonitoringStatisticBuilder().withAttribute("rows", 12L).build();
		final MonitoringStatisticBuilder builder = new MonitoringStatisticBuilder()
				.withChild(child)
				.withAttribute("size", 3)
				.withAttribute("ratio", 0.5d)
				.withAttribute("transient", true)
				.withAttribute("name", "store")
				.withAttribute("keys", new int[] { 1, 2 })
				.withAttribute("fields", "a", "b")
				.withAttribute("list", Arrays.asList("x", 2));
		final IMonitoringStatistic stat = builder.build();
		// These calls change the builder after build. The asserts below find one child and seven
		// attributes, without "later", so the built statistic did not take them.
		builder.withAttribute("later", 1).withChild(child);

		assertEquals("the built statistic no longer follows the builder", 1, stat.getChildren().size());
		final Map<String, ? extends IStatisticAttribute> attributes = stat.getAttributes();
		// The seven are size, ratio, transient, name, keys, fields and list. The varargs strings
		// become a string array, and the list becomes an object array.
		assertEquals(7, attributes.size());
		assertEquals(12L, stat.getChildren().iterator().next().getAttributes().get("rows").asLong());
		assertEquals(3, attributes.get("size").asInt());
		assertEquals(Types.TYPE_INT, attributes.get("size").getType());
		assertEquals(int.class, attributes.get("size").getContentClass());
		assertEquals(0.5d, attributes.get("ratio").asDouble(), 0d);
		assertTrue(attributes.get("transient").asBoolean());
		assertEquals("store", attributes.get("name").asObject());
		assertEquals(Types.TYPE_STRING, attributes.get("name").getType());
		assertArrayEquals(new int[] { 1, 2 }, attributes.get("keys").asIntArray());
		assertTrue(attributes.get("keys").isArray());
		assertArrayEquals(new String[] { "a", "b" }, attributes.get("fields").asStringArray());
		assertArrayEquals(new Object[] { "x", 2 }, attributes.get("list").asObjectArray());
	}

	@Test
	public void testAttributeReadAsAnotherTypeFails() {
		// A long attribute refuses asInt instead of narrowing, and an int array attribute refuses
		// the scalar read.
		final IStatisticAttribute attribute = new LongStatisticAttribute(7L);
		try {
			attribute.asInt();
			fail("a long attribute is no int attribute");
		} catch (UnsupportedOperationException e) {
			// expected
		}
		try {
			new IntegerArrayStatisticAttribute(new int[] { 7 }).asInt();
			fail("an int array attribute is no int attribute");
		} catch (UnsupportedOperationException e) {
			// expected
		}
	}

	@Test
	public void testTextParserAndFormatterTravelWithTheValue() {
		// The formatter wraps a value in angle brackets. The asserts below show that asText does
		// not apply it, since the date text comes back unwrapped.
		final IFormatter formatter = value -> "<" + value + ">";
		final Map<String, ? extends IStatisticAttribute> attributes = new MonitoringStatisticBuilder()
				.withAttribute("date", "date[yyyy-MM-dd]", formatter, (Object) "2020-01-02")
				.withAttribute("values", "double[]", formatter, 1.5d, 2d)
				.withAttribute("counts", new long[] { 4L, 5L })
				.withAttribute("flag", false)
				.withAttribute("weight", 2.5f)
				.build()
				.getAttributes();

		// The parser and the formatter are returned as given. asText yields the stored string
		// itself.
		assertEquals("date[yyyy-MM-dd]", attributes.get("date").getParser());
		assertSame(formatter, attributes.get("date").getFormatter());
		assertEquals("2020-01-02", attributes.get("date").asText());
		assertEquals("[1.5, 2.0]", attributes.get("values").asText());
		assertEquals("double[]", attributes.get("values").getParser());
		// An array given without a parser still reports one, "long[]" here. Its text lists the
		// elements in brackets, like the double values.
		assertEquals("[4, 5]", attributes.get("counts").asText());
		assertEquals("long[]", attributes.get("counts").getParser());
		assertEquals("false", attributes.get("flag").asText());
		assertEquals("2.5", attributes.get("weight").asText());
		assertEquals(2.5f, attributes.get("weight").asFloat(), 0f);
	}

}
