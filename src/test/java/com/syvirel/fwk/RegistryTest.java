/*
 * Checks with JUnit that LiteralType resolves literal type keys, that each literal type names a
 * parser the Registry serves, and that Registry creates implementations of interfaces. The parse
 * helper chains two lookups: from a key to its literal type, then from that type's parser key to a
 * parser that turns text into a value. Unknown keys give null from getType and valueOf, but an
 * exception from checkAndGetType and create.
 */
package com.syvirel.fwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.vector.binding.IVectorBindingCreator;
import com.selsaren.vector.binding.impl.VectorBindingCreator;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.IPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The registry serves the plugins and implementations that the classes of the datastore define:
 * the literal types of field descriptions, the parsers they name, and typed implementations.
 */
@SuppressWarnings("rawtypes")
public class RegistryTest {

	@Test
	public void testLiteralTypesOfFields() {
		final ILiteralType intType = LiteralType.checkAndGetType("int");
		assertEquals(48, intType.getContentType());
		assertTrue(intType.isPrimitive());
		// Variable keys are parsed by the variable literal types
		final ILiteralType dateType = LiteralType.checkAndGetType("date[yyyy-MM-dd]");
		// The parser key of a variable type is the whole key with its bracketed pattern, so each
		// pattern gets its own parser.
		assertEquals("date[yyyy-MM-dd]", dateType.getParser());
		assertEquals(Date.class, dateType.getContentClass());
		assertTrue(LiteralType.checkAndGetType("DOUBLE[3][,]").isArray());
		// The key decimal is one that no literal type defines.
		assertNull(LiteralType.getType("decimal"));
		try {
			LiteralType.checkAndGetType("decimal");
			fail();
		} catch (ConfigurationException e) {
			// The recommended action must mention double[]; it is also the assertion message, so a
			// failure shows its text.
			assertTrue(e.getRecommendedAction(), e.getRecommendedAction().contains("double[]"));
		}
	}

	@Test
	public void testParsersOfLiteralTypes() throws Exception {
		final IPlugin<ILiteralType> literals = Registry.getPlugin(ILiteralType.class);
		final IPlugin<IParser> parsers = Registry.getPlugin(IParser.class);
		// The key's text labels the failure, so a type whose parser is missing is named.
		for (Object key : literals.keys()) {
			assertNotNull(key.toString(), parsers.valueOf(literals.valueOf(key).getParser()));
		}
		// The leading space in " 42" checks that the int parser accepts it and yields an Integer
		// equal to 42.
		assertEquals(42, parse(parsers, "int", " 42"));
		assertEquals(true, parse(parsers, "boolean", "true"));
		assertEquals("a b", parse(parsers, "string", "a b"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-31"), parse(parsers, "date[yyyy-MM-dd]", "2020-01-31"));
		// "1,2.5" splits on the comma into {1, 2.5}, compared with zero tolerance.
		assertArrayEquals(new double[] { 1, 2.5 }, (double[]) parse(parsers, "double[3][,]", "1,2.5"), 0);
		// With no separator given, "1;2" splits on the semicolon into {1, 2}.
		assertArrayEquals(new int[] { 1, 2 }, (int[]) parse(parsers, "int[]", "1;2"));
		// Empty text yields an empty long array, not null.
		assertEquals(0, ((long[]) parse(parsers, "long[]", "")).length);
		assertNull(parsers.valueOf("decimal"));
	}

	protected static Object parse(IPlugin<IParser> parsers, String key, String text) {
		// checkAndGetType throws for an unknown key, so a bad key fails before the parser lookup.
		return parsers.valueOf(LiteralType.checkAndGetType(key).getParser()).parse(text);
	}

	@Test
	public void testCreateTypedImplementation() {
		// create with an empty argument array must give a VectorBindingCreator for its interface.
		assertTrue(Registry.getRegistry().create(IVectorBindingCreator.class, new Object[0]) instanceof VectorBindingCreator);
		try {
			Registry.getRegistry().create(Runnable.class);
			fail();
		} catch (QuartetRuntimeException e) {
			// Nothing implements it
		}
	}

}
