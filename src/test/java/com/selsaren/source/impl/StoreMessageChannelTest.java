/*
 * Hands CSV lines to StoreMessageChannel, which turns each line into a tuple with column parsers
 * and gives the tuples to a publisher that copies each list into published. The helpers build line
 * readers, position-bound column parsers and translators, the same way the CSV channel factory
 * does. The tests check the parsed values and the errors for bad values or unknown fields. They
 * also check when each message publishes: chunk by chunk, or all at once on send when the channel
 * accumulates. A composite channel hands every line to each of its channels.
 */
package com.selsaren.source.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.impl.CSVColumnParser;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * CSV lines handed through store message channels: parsed into tuples and published.
 */
public class StoreMessageChannelTest {

	/** Each list of tuples handed to the publisher */
	protected final List<List<Object[]>> published = new ArrayList<>();

	/** The publisher keeping them */
	protected final ITuplePublisher<String> publisher = (message, tuples) -> published.add(new ArrayList<>(tuples));

	/** @return a line reader of the columns of a CSV line */
	static ILineReader line(String text) {
		// The limit -1 keeps trailing empty columns, and any index past the end reads as null.
		final String[] columns = text.split(",", -1);
		return i -> i < columns.length ? columns[i] : null;
	}

	/** @return a calculator parsing column {@code position} as the CSV channel factory builds it */
	static CSVColumnParser column(String name, String parser, int position) {
		final CSVColumnParser columnParser = new CSVColumnParser(name, Registry.getPlugin(IParser.class).valueOf(parser));
		// Set explicitly here, as the factory does from a source's column mapping.
		columnParser.setSourcePosition(position);
		return columnParser;
	}

	/** @return a translator of CSV lines by the given calculators */
	static TupleTranslator<ILineReader> translator(IColumnCalculator<ILineReader>... columns) {
		final TupleTranslator<ILineReader> translator = new TupleTranslator<>();
		translator.setColumnCalculators(Arrays.asList(columns));
		return translator;
	}

	@Test
	public void testCsvFileLinesArePublishedAsParsedTuples() throws Exception {
		final File file = File.createTempFile("trades", ".csv");
		file.deleteOnExit();
		// The second line lacks its third column, and the third has a price that is not a number.
		Files.write(file.toPath(), Arrays.asList("1,2.5,a", "2,3", "3,x,c"));
		final List<ILineReader> lines = new ArrayList<>();
		for (String text : Files.readAllLines(file.toPath())) {
			lines.add(line(text));
		}
		final StoreMessageChannel<String, ILineReader> channel = new StoreMessageChannel<>("trades",
				translator(column("id", "int", 0), column("price", "double", 1), column("label", "string", 2)), publisher);

		// Both lines go in one message, which gives one published list of two tuples.
		channel.sendMessage(file.getName(), lines.subList(0, 2));
		assertEquals(1, published.size());
		assertArrayEquals(new Object[] { 1, 2.5, "a" }, published.get(0).get(0));
		// A line without the column gives no value
		assertArrayEquals(new Object[] { 2, 3.0, null }, published.get(0).get(1));

		final IStoreMessage<String, ILineReader> message = channel.newMessage("m");
		// Reads by field name from the tuple: price is at slot 1, giving 2.5; an unknown name
		// fails and is named.
		assertEquals(2.5, message.read("price", published.get(0).get(0)));
		try {
			message.read("volume", published.get(0).get(0));
			fail();
		} catch (QuartetRuntimeException e) {
			assertTrue(e.getMessage().contains("volume"));
		}

		try {
			channel.sendMessage(file.getName(), lines.subList(2, 3));
			fail();
		} catch (QuartetRuntimeException e) {
			// The message names both the field and the quoted value that failed to parse.
			assertTrue(e.getMessage(), e.getMessage().contains("price") && e.getMessage().contains("'x'"));
		}
	}

	@Test
	public void testOnlyAccumulatingMessagesWaitForTheSend() {
		final StoreMessageChannel<String, ILineReader> channel = new StoreMessageChannel<>("t",
				translator(column("id", "long", 0)), publisher);
		for (boolean accumulate : new boolean[] { false, true }) {
			published.clear();
			// A plain message publishes each chunk as it is appended, so two lists exist before
			// the send; an accumulating one publishes nothing until the send, then one list of
			// both tuples.
			final IStoreMessage<String, ILineReader> message = accumulate ? channel.accumulate().newMessage("m")
					: channel.newMessage("m");
			for (String text : new String[] { "1", "2" }) {
				final TupleMessageChunk<ILineReader> chunk = (TupleMessageChunk<ILineReader>) message.newChunk();
				chunk.append(line(text));
				message.append(chunk);
			}
			assertEquals(accumulate ? 0 : 2, published.size());
			channel.send(message);
			assertEquals(accumulate ? 1 : 2, published.size());
			// Either way the two lines give two tuples in all.
			assertEquals(2, published.stream().mapToInt(List::size).sum());
		}
	}

	@Test
	public void testCompositeChannelHandsEachLineToEveryChannel() {
		final List<List<Object[]>> other = new ArrayList<>();
		final List<IMessageChannel<String, ILineReader>> channels = Arrays.asList(
				new StoreMessageChannel<>("t", translator(column("id", "int", 0)), publisher),
				new StoreMessageChannel<String, ILineReader>("t", translator(column("label", "string", 1)),
						(m, tuples) -> other.add(tuples)));
		final CompositeStoreMessageChannel<String, ILineReader> composite = new CompositeStoreMessageChannel<>(channels);
		// Every channel has topic "t", which the composite reports.
		assertEquals("t", composite.getTopic());

		final com.selsaren.msg.IMessage<String, ILineReader> message = composite.accumulate().newMessage("m");
		final com.selsaren.msg.IMessageChunk<ILineReader> chunk = message.newChunk();
		assertTrue(chunk.append(line("7,a")));
		chunk.append(line("8,b"));
		message.append(chunk);
		// The composite accumulates, so neither publisher has received anything before the send.
		assertTrue(published.isEmpty() && other.isEmpty());
		composite.send(message);
		// Each channel got both lines; the second tuple holds 8 for the first channel and "b" for
		// the second.
		assertArrayEquals(new Object[] { 8 }, published.get(0).get(1));
		assertArrayEquals(new Object[] { "b" }, other.get(0).get(1));
	}

}
