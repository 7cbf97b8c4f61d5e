/*
 * Drives the CSV, POJO, key-value and JDBC channel factories against a datastore built only from
 * reflection proxies. For each call that does not just read metadata, the proxied transaction
 * manager appends the method name and its arguments to calls. The tests then compare that list
 * with the expected start, addAll and commit or rollback sequence. Other tests publish straight to
 * a lambda and check each tuple, whose values follow the store's field order id, price, label,
 * extra. The CSV and JDBC sources send each of their lines or rows in one message of one chunk on
 * each channel.
 */
package com.selsaren.source.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.impl.QfsResultSetRow;
import com.selsaren.msg.jdbc.impl.AJDBCSource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The channel factories of the sources, over a datastore whose single store "trades" holds the fields
 * id (int), price (double), label (string) and extra (string), and whose transaction manager records
 * the calls it gets.
 */
public class MessageChannelFactoryTest {

	/** The calls to the transaction manager, with their store and tuples */
	protected final List<String> calls = new ArrayList<>();

	/** The datastore */
	protected final IDatastore datastore;

	/** Builds the datastore */
	public MessageChannelFactoryTest() {
		// The field order here sets the slot of each value in every published tuple.
		final RecordFormat format = new RecordFormat(new String[] { "id", "price", "label", "extra" },
				Types.createType(Types.CONTENT_INT, false, false, false, true), Types.createType(Types.CONTENT_DOUBLE, false, false, false, true),
				Types.createType(Types.CONTENT_STRING, false, true, false, false),
				Types.createType(Types.CONTENT_STRING, false, true, false, false));
		// Parser plugin names per field, handed out by the store metadata's getParserPlugins.
		final Map<String, String> parsers = new HashMap<>();
		parsers.put("id", "int");
		parsers.put("price", "double");
		parsers.put("label", "string");
		parsers.put("extra", "string");
		final IStoreFormat storeFormat = stub(IStoreFormat.class, (m, a) -> format);
		// Answers getStoreFormat and getParserPlugins; any other call gets null.
		final IStoreMetadata store = stub(IStoreMetadata.class,
				(m, a) -> m.equals("getStoreFormat") ? storeFormat : m.equals("getParserPlugins") ? parsers : null);
		// getStoreMetadata gets the store; any other call gets the single store name "trades".
		final IDatastoreSchemaMetadata schema = stub(IDatastoreSchemaMetadata.class,
				(m, a) -> m.equals("getStoreMetadata") ? store : Collections.singletonList("trades"));
		// An array, so the handler can return the proxy itself for asTransactionManager: the proxy
		// only exists once the lambda has been created.
		final ITransactionManager[] tm = new ITransactionManager[1];
		tm[0] = stub(ITransactionManager.class, (m, a) -> {
			if (m.equals("getMetadata")) {
				return schema;
			} else if (m.equals("asTransactionManager")) {
				return tm[0];
			}
			// Collections of tuples are shown as Arrays.toString of each Object[] and arrays as
			// lists, which gives entries such as "addAll[trades, [[1, 2.5, a, null]]]".
			calls.add(m + (a == null ? "" : Arrays.stream(a).map(x -> x instanceof Collection
					? ((Collection<?>) x).stream().map(t -> Arrays.toString((Object[]) t)).collect(Collectors.toList())
					: x instanceof Object[] ? Arrays.asList((Object[]) x) : x).collect(Collectors.toList())));
			// Every method ending in "Transaction" except commitTransaction, such as
			// startTransaction or rollbackTransaction, returns 1L; the rest return null.
			return m.endsWith("Transaction") && !m.equals("commitTransaction") ? 1L : null;
		});
		// getTransactionManager gets the manager; any other call gets the schema metadata.
		datastore = stub(IDatastore.class, (m, a) -> m.equals("getTransactionManager") ? tm[0] : schema);
	}

	/** @return a proxy of the interface answering each call by the method's name and arguments */
	@SuppressWarnings("unchecked")
	static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// toString is answered with the interface's simple name and never reaches the answer
		// function; every other method, equals and hashCode included, goes to it by name.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getName().equals("toString") ? type.getSimpleName()
						: answer.apply(method.getName(), args));
	}

	/** Sends the inputs on the channel in a message of one chunk, as a source does */
	static <I, E> void send(IMessageChannel<I, E> channel, I identifier, List<? extends E> inputs) {
		final IMessage<I, E> message = channel.newMessage(identifier);
		final IMessageChunk<E> chunk = message.newChunk();
		for (E input : inputs) {
			chunk.append(input);
		}
		message.append(chunk);
		channel.send(message);
	}

	/** A CSV source whose topic "trades" holds the lines label,id,price of one file */
	static class Source implements ICSVSource<String> {

		final List<String> lines;

		Source(String... lines) {
			this.lines = Arrays.asList(lines);
		}

		@Override
		public String getName() {
			return "csv";
		}

		@Override
		public Map<Integer, String> getColumnsMapping(String topic) {
			// Line columns 0, 1 and 2 go to label, id and price; extra is never mapped, so it
			// stays null.
			final Map<Integer, String> mapping = new HashMap<>();
			mapping.put(0, "label");
			mapping.put(1, "id");
			mapping.put(2, "price");
			return mapping;
		}

		@Override
		public void fetch(List<? extends IMessageChannel<IFileInfo<String>, ILineReader>> channels) {
			final List<ILineReader> readers = new ArrayList<>();
			for (String line : lines) {
				// The same readers are sent on every channel.
				readers.add(StoreMessageChannelTest.line(line));
			}
			for (IMessageChannel<IFileInfo<String>, ILineReader> channel : channels) {
				send(channel, new IFileInfo<String>() {}, readers);
			}
		}

		@Override
		public void listen(IMessageChannel<IFileInfo<String>, ILineReader> channel) {
			fetch(Collections.singletonList(channel));
		}
	}

	@Test
	public void testCsvFetchCommitsParsedLinesOrRollsBack() throws Exception {
		// The factory's own source has no lines and gives only the column mapping; the fetched
		// source brings the lines.
		final CSVMessageChannelFactory<String> factory = new CSVMessageChannelFactory<>(new Source(), datastore);
		new Fetch<>(factory, Collections.singletonList("trades")).fetch(new Source("a,1,2.5", "b,2,3"));
		// "b,2,3" gives price 3.0 because the price column's parser is "double"; extra is null in
		// both tuples.
		assertEquals(Arrays.asList("startTransaction[[trades]]", "addAll[trades, [[1, 2.5, a, null], [2, 3.0, b, null]]]",
				"commitTransaction"), calls);

		calls.clear();
		try {
			// "x" can't be parsed for price, so the transaction is rolled back and no addAll is
			// made.
			new Fetch<>(factory, Collections.singletonList("trades")).fetch(new Source("a,1,x"));
			fail();
		} catch (QuartetRuntimeException e) {
			assertEquals(Arrays.asList("startTransaction[[trades]]", "rollbackTransaction"), calls);
		}
	}

	@Test
	public void testListenWrapsTheCallersPublisherOfTheTopicStore() throws Exception {
		final CSVMessageChannelFactory<String> factory = new CSVMessageChannelFactory<>(new Source(), datastore);
		new Listen<>(factory, Collections.singletonList("trades"),
				Collections.singletonMap("trades", new TuplePublisher<>(datastore, "trades"))).listen(new Source("a,1,2.5"));
		assertEquals(Arrays.asList("startTransaction[[trades]]", "addAll[trades, [[1, 2.5, a, null]]]", "commitTransaction"), calls);
		try {
			// A publisher of store "other" can't serve topic "trades"; the message names the
			// store.
			new AutoCommitTuplePublisher<>(new TuplePublisher<>(datastore, "other"), datastore.getTransactionManager(), "trades");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("other"));
		}
	}

	@Test
	public void testCsvCalculatedColumnsFindTheirSourcePosition() {
		final CSVMessageChannelFactory<String> factory = new CSVMessageChannelFactory<>(new Source(), datastore);
		final IParser<?> text = Registry.getPlugin(IParser.class).valueOf("string");
		final List<IColumnCalculator<ILineReader>> columns = new ArrayList<>();
		// Price parsed with the string parser stays as the text "2.50".
		columns.add(new CSVColumnParser("price", text));
		columns.add(new CSVColumnParser("extra", text));
		((CSVColumnParser) columns.get(1)).setSourcePosition(1);
		final List<List<Object[]>> published = new ArrayList<>();
		send(factory.createChannel("trades", "trades", (m, tuples) -> published.add(tuples), columns), null,
				Arrays.asList(StoreMessageChannelTest.line("a,1,2.50")));
		assertArrayEquals(new Object[] { 1, "2.50", "a", "1" }, published.get(0).get(0));

		// volume is neither a field of the store nor in the source's column mapping.
		factory.setCalculatedColumns("other", "trades", Arrays.asList(new CSVColumnParser("volume", text)));
		try {
			factory.getTranslator("other", "trades");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("volume"));
		}
		try {
			// The same price calculator twice is refused, and the message names price.
			factory.setCalculatedColumns("trades", Arrays.asList(columns.get(0), columns.get(0)));
			fail();
		} catch (QuartetRuntimeException e) {
			assertTrue(e.getMessage().contains("price"));
		}
	}

	/** A priced object, whose price only a field holds */
	public static class Priced {
		/**
		 * Private and without a getter, yet 2.5 is published, so the field is read directly,
		 * inherited fields included.
		 */
		private double price = 2.5;
	}

	/** A trade as a plain Java object */
	public static class Trade extends Priced {
		private final int id;
		public String label = "b";
		public Trade(int id) {
			this.id = id;
		}
		public int getId() {
			return id;
		}
		public Object getExtra() {
			return null;
		}
	}

	@Test
	public void testPojoAndKeyValueFactoriesReadFieldsByName() {
		final List<List<Object[]>> published = new ArrayList<>();
		send(new POJOMessageChannelFactory(datastore).createChannel("trades", "trades", (m, tuples) -> published.add(tuples)),
				null, Arrays.asList(new Trade(4)));
		assertArrayEquals(new Object[] { 4, 2.5, "b", null }, published.get(0).get(0));
		try {
			// A plain String has none of the fields, and the failure names id, the first of them.
			send(new POJOMessageChannelFactory(datastore).createChannel("trades"), null, Arrays.asList("x"));
			fail();
		} catch (QuartetRuntimeException e) {
			assertTrue(e.getMessage().contains("id"));
		}

		final Map<String, Object> values = new HashMap<>();
		values.put("id", 5);
		values.put("extra", "e");
		// Only id and extra are present; price and label come out null.
		send(new KeyValueMessageChannelFactory(datastore).createChannel("trades", "trades",
				(m, tuples) -> published.add(tuples)), null, Arrays.asList(new KeyValueEntry<>(values)));
		assertArrayEquals(new Object[] { 5, null, null, "e" }, published.get(1).get(0));
	}

	@Test
	public void testJdbcFetchReadsTheQueryColumnsByNameAndChecksTypes() throws Exception {
		final String[] labels = { "PRICE", "ID" };
		// Upper-case labels, in the order PRICE then ID, which is not the store's field order.
		final int[] types = { java.sql.Types.DECIMAL, java.sql.Types.SMALLINT };
		final List<QfsResultSetRow> rows = new ArrayList<>();
		for (Object[] row : new Object[][] { { new BigDecimal("1.25"), (short) 6 }, { new BigDecimal("2"), (short) 7 } }) {
			// The proxied ResultSet answers any getter with row[index - 1], since JDBC column
			// indexes start at 1.
			rows.add(new QfsResultSetRow(stub(ResultSet.class, (m, a) -> row[(int) a[0] - 1]), row.length));
		}
		final AJDBCSource<QfsResultSetRow> source = new AJDBCSource<QfsResultSetRow>() {
			@Override
			public String getName() {
				return "db";
			}

			@Override
			public LinkedHashMap<String, Integer> getMetaData(String topic) {
				final LinkedHashMap<String, Integer> columns = new LinkedHashMap<>();
				for (int i = 0; i < labels.length; i++) {
					columns.put(labels[i], types[i]);
				}
				return columns;
			}

			@Override
			public void fetch(List<? extends IMessageChannel<String, QfsResultSetRow>> channels) {
				for (IMessageChannel<String, QfsResultSetRow> channel : channels) {
					send(channel, channel.getTopic(), rows);
				}
			}

			@Override
			public void listen(IMessageChannel<String, QfsResultSetRow> channel) {
				fetch(Collections.singletonList(channel));
			}
		};
		final JDBCMessageChannelFactory factory = new JDBCMessageChannelFactory(source, datastore);
		new Fetch<>(factory, Collections.singletonList("trades")).fetch(source);
		// The SMALLINT 6 becomes the int id and the DECIMAL 1.25 the double price, matched by name
		// whatever the query order.
		assertEquals(Arrays.asList("startTransaction[[trades]]", "addAll[trades, [[6, 1.25, null, null], [7, 2.0, null, null]]]",
				"commitTransaction"), calls);

		// A caller's mapping in lower case is read under the same upper-cased names
		calls.clear();
		final JDBCMessageChannelFactory mapped = new JDBCMessageChannelFactory(source, datastore);
		mapped.setSourceColumn("trades", "trades", Collections.singletonMap("id", 1));
		new Fetch<>(mapped, Collections.singletonList("trades")).fetch(source);
		// Under the caller's mapping only id is filled; price, though present in the query, stays
		// null.
		assertEquals(Arrays.asList("startTransaction[[trades]]", "addAll[trades, [[6, null, null, null], [7, null, null, null]]]",
				"commitTransaction"), calls);

		// getMetaData reads this array on each call, so the next translator sees ID as VARCHAR,
		// which doesn't fit the int field id.
		types[1] = java.sql.Types.VARCHAR;
		try {
			factory.getTranslator("trades", "trades");
			fail();
		} catch (QuartetRuntimeException e) {
			assertTrue(e.getMessage().contains("id"));
		}
	}

}
