/*
 * Checks records made with the format that StoreFactory derives from a store description. It
 * covers field positions, dictionarized values, the null flag of a nullable field and type checks
 * on reads. It also checks the defaults and a dump-and-fetch round trip through object streams.
 * The dictionary manager is set up from the description before the store format is created with
 * it, so the desk field reads and writes through the same dictionary. A second test checks that
 * record blocks compare by content, arrays included, and that a single-row writable block holds
 * one record.
 */
package com.selsaren.store.record.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.Types;
import com.selsaren.store.impl.DictionaryManager;
import com.selsaren.store.impl.StoreFactory;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Records are written and read through the record format that the store factory derives from a
 * store description.
 */
public class RecordFormatTest {

	/**
	 * Field order sets the indexes: id 0, desk 1, price 2, qty 3, book 4, live 5; qty gets the
	 * declared default 5 and price is declared nullable.
	 */
	protected static final IStoreDescription TRADES = new StoreDescriptionBuilder().withStoreName("Trade")
			.withField("id", "int").asKeyField()
			.withField("desk", "string").dictionarized()
			.withNullableField("price", "double")
			.withField("qty", "long", 5L)
			.withField("book", "string")
			.withField("live", "boolean")
			.build();

	@Test
	public void testWriteAndRead() throws Exception {
		final DictionaryManager dictionaries = new DictionaryManager(new DictionaryFactory());
		dictionaries.setup(Collections.singletonList(TRADES), Collections.emptyList());
		final IStoreFormat storeFormat = new StoreFactory().createStoreFormat(0, TRADES, dictionaries);
		assertArrayEquals(new int[] { 0 }, storeFormat.getKeyFields());
		final RecordFormat format = (RecordFormat) storeFormat.getRecordFormat();
		assertEquals(2, format.getFieldIndex("price"));

		// A dictionarized field holds the position of its value
		@SuppressWarnings("unchecked")
		final IWritableDictionary<Object> desks = (IWritableDictionary<Object>) dictionaries.getFieldDictionary("Trade", "desk");
		// EQ is mapped first so that FX is not the first value of the dictionary, and reading desk
		// back through the dictionary shows that the record holds a position, not the string.
		desks.map("EQ");
		final int fx = desks.map("FX");
		// Values follow field order: 7 for id, the position of FX for desk, then price, qty, book
		// and live.
		final Record r = format.newRecord(7, fx, 1.5d, 3L, "B1", true);
		assertEquals(7, r.readInt(0));
		assertEquals("FX", desks.read(r.readInt(1)));
		assertEquals(1.5d, r.readDouble(2), 0d);
		assertEquals(3L, r.readLong(3));
		assertEquals("B1", r.read("book"));
		assertTrue(r.readBoolean(5));

		// Nullable primitives keep a null flag beside their value
		r.write(2, null);
		assertTrue(r.isNull(2));
		assertNull(r.read(2));
		r.writeDouble(2, 2.5d);
		assertFalse(r.isNull(2));
		assertEquals(2.5d, r.read(2));
		// Field 5 is the boolean live, so reading it as a long throws ClassCastException.
		try {
			r.readLong(5);
			fail("A boolean is no long");
		} catch (ClassCastException expected) {
			// expected
		}

		// Defaults: the one given, or the global default of the type
		final Record d = format.newRecord();
		// Each field of a fresh record gets its default: qty the declared 5, price null, book the
		// global default string, and desk the dictionary position of that same string.
		for (int f = 0; f < format.getFieldCount(); ++f) {
			format.writeDefault(d, f);
		}
		assertEquals(5L, d.read(3));
		assertNull(d.read(2));
		assertEquals(IRecordFormat.GLOBAL_DEFAULT_STRING, d.read(4));
		assertEquals(desks.getPosition(IRecordFormat.GLOBAL_DEFAULT_STRING), d.readInt(1));

		// Dumped and fetched back
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			format.dump(r, out);
			format.dump(d, out);
		}
		// Records come back in the order they were dumped, r first and then d, from one stream.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			final Record back = format.fetch(in);
			assertTrue(Records.sameContent(r, back));
			assertEquals(Records.hashCode(r), Records.hashCode(back));
			assertTrue(Records.sameContent(d, format.fetch(in)));
		}
		// r holds qty 3 while d holds 5, so sameContent can tell records apart.
		assertFalse(Records.sameContent(r, d));
	}

	@Test
	public void testBlocks() {
		// v is typed as an object so that it can hold an int array, which the block comparison has
		// to compare by content.
		final RecordFormat format = new RecordFormat(new String[] { "k", "v" }, Types.TYPE_INT, Types.TYPE_OBJECT);
		final RecordBlock a = new RecordBlock(format, Arrays.asList(format.newRecord(1, "x"), format.newRecord(2, new int[] { 1, 2 })));
		final RecordBlock b = new RecordBlock(format, Arrays.asList(format.newRecord(1, "x")));
		assertNotEquals(a, b);
		final RecordBlock c = new RecordBlock(format, Arrays.asList(format.newRecord(1, "x"), format.newRecord(2, new int[] { 1, 2 })));
		// Blocks compare by content, arrays included
		assertEquals(a, c);
		assertEquals(a.hashCode(), c.hashCode());

		// The single row block writes and reads its one record
		final SingleRowWritableRecordBlock single = new SingleRowWritableRecordBlock(format);
		single.writeInt(0, 0, 1);
		single.write(0, 1, "x");
		assertEquals(1, single.size());
		final IRecordReader only = single.iterator().next();
		assertTrue(Records.sameContent(a.iterator().next(), only));
		assertEquals(Arrays.asList(1, "x"), Arrays.asList(Records.toTuple(only, null)));
		try {
			// The block has room for a single row, so asking for a capacity of 2 throws
			// IllegalArgumentException.
			single.ensureCapacity(2);
			fail("One row only");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

}
