package com.selsaren.store.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.Types;
import com.selsaren.store.impl.DatastoreSchemaFormat;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.impl.ImmutableRecordList;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.stream.Stream;
import org.junit.Test;

/**
 * Messages queued by a {@link LogQueue}, written by a {@link FileRotateOutputLog} and read back by a
 * {@link FileInputLog}, and the read errors of {@link InputLog}; the slices of a
 * {@link ChunkedMappedByteBuffer} and an interrupted offer to a full {@link LogQueue}.
 */
public class LogRoundTripTest {

	static final RecordFormat RECORD_FORMAT = new RecordFormat(new String[] {"id", "name"}, Types.TYPE_INT_DIC, Types.TYPE_STRING);
	static final DatastoreSchemaFormat SCHEMA = new DatastoreSchemaFormat(new StoreFormat("s", new int[] {0}, RECORD_FORMAT));

	static IByteRecordBlock block() {
		return new ImmutableRecordList(new IByteRecord[] {RECORD_FORMAT.newRecord(1, "a"), RECORD_FORMAT.newRecord(2, "b")});
	}

	@Test
	public void testQueuedMessagesReplayFromLogFiles() throws Exception {
		final Path folder = Files.createTempDirectory("log");
		try {
			// Joined as the datastore builder joins them: a queue drained by a rotating file log
			final LogConfiguration configuration = new LogConfiguration(folder.toString());
			final LogQueue queue = new LogQueue(new FileRotateOutputLog(new CountingLogFileSelector(configuration)));
			final Thread consumer = new Thread(queue);
			consumer.start();
			final Epoch epoch = new Epoch(5L, "master", false, 123L);
			final Epoch epoch2 = new Epoch(6L, "b1", true, 456L);
			// The schema is queued before any transaction, because record events and transaction
			// starts need it.
			queue.setSchemaFormat(SCHEMA);
			queue.startTransaction(1L, new int[] {0});
			queue.addRecords(1L, 0, block());
			queue.transactionCommitted(1L, epoch);
			queue.startTransaction(2L, new int[0]);
			queue.prepareCommit(2L, new DatastoreSchemaTransactionInformation(null, 2L, "b1", true, null, null));
			queue.doCommit(2L, epoch2);
			queue.deleteEpochs(null, 1L, 4L);
			queue.deleteBranch("b1");
			queue.closeLog();
			// The files are read only once the consumer thread has ended, or after 10 seconds.
			consumer.join(10_000L);

			// Read back as the replay reads the files that the selector finds
			final LogMessageRecorder recorder = new LogMessageRecorder();
			// Messages may span several rotated files, and these are read in the order the
			// selector returns them.
			for (Path path : new CountingLogFileSelector(configuration).getReplayPaths()) {
				try (FileInputLog in = new FileInputLog(path)) {
					in.readAll(recorder);
				}
			}
			final List<ILogMessage> read = recorder.getMessages();
			final List<Integer> types = new ArrayList<>();
			for (ILogMessage m : read) {
				types.add(m.getType());
			}
			// Each type is matched against the message class asserted at the same index below. The
			// tenth message is checked by its type only.
			assertEquals(List.of(0x10, 0x100, 0x1000, 0x101, 0x100, 0x2000, 0x2001, 0x10002, 0x10003, 0x11), types);
			assertEquals(SCHEMA, ((MessageDefineSchema) read.get(0)).format);
			assertEquals(new MessageTransactionStarted(1L, new int[] {0}), read.get(1));
			assertEquals(new MessageRecordAdded(1L, 0, block()), read.get(2));
			assertEquals(new MessageTransactionCommitted(1L, epoch), read.get(3));
			assertEquals(new MessageTransactionStarted(2L, new int[0]), read.get(4));
			final MessagePrepareCommit prepare = (MessagePrepareCommit) read.get(5);
			assertEquals(2L, prepare.transactionId);
			assertEquals("b1", prepare.transactionInfo.getBranch());
			assertTrue(prepare.transactionInfo.isShadow());
			assertEquals(new MessageDoCommit(2L, epoch2), read.get(6));
			final MessageEpochsDeleted deleted = (MessageEpochsDeleted) read.get(7);
			assertNull(deleted.branch);
			assertEquals(1L, deleted.epochFrom);
			assertEquals(4L, deleted.epochTo);
			assertEquals("b1", ((MessageBranchDeleted) read.get(8)).branch);
		} finally {
			try (Stream<Path> files = Files.list(folder)) {
				files.forEach(f -> f.toFile().delete());
			}
			Files.delete(folder);
		}
	}

	/** An input log over the given ints and longs, after the schema if asked */
	static InputLog log(boolean withSchema, Object... values) throws IOException, LogWriteException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(bytes);
		if (withSchema) {
			// The schema message goes onto the same stream, ahead of the raw values.
			new OutputLog(oos).setSchemaFormat(SCHEMA);
		}
		for (Object v : values) {
			if (v instanceof Long) {
				oos.writeLong((Long) v);
			} else {
				oos.writeInt((Integer) v);
			}
		}
		// Closing flushes the buffered object stream before its bytes are read back.
		oos.close();
		return new InputLog(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void testReadErrors() throws Exception {
		// Unknown version, unknown type, a record event before any schema, and a record event of a
		// store that the schema does not hold are refused
		final InputLog unknownStore = log(true, 0x1000, 7L, 3);
		// This first read consumes the schema message, so the loop reaches the record event.
		unknownStore.read();
		for (InputLog in : new InputLog[] {log(false, 0x10, 1), log(false, 0x7777), log(false, 0x1000, 7L, 0), unknownStore}) {
			try {
				in.read();
				fail();
			} catch (LogWriteException e) {
				// expected
			}
		}
		// A truncated transaction start, whose store count is missing, ends the read
		final InputLog truncated = log(true, 0x100, 7L);
		truncated.read();
		try {
			truncated.read();
			fail();
		} catch (EOFException e) {
			// expected
		}
	}

	/** A slice ending on a chunk boundary leaves the writing chunk to force and to the next put */
	@Test
	public void testSliceOnChunkBoundary() throws Exception {
		final Path file = Files.createTempFile("log", ".bin");
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
			// Chunks are 4 bytes, so the four bytes put first fill exactly one chunk.
			final ChunkedMappedByteBuffer buffer = new ChunkedMappedByteBuffer(channel, 4);
			buffer.put(new byte[] {1, 2, 3, 4}, 0, 4);
			assertEquals(4, buffer.slice().remaining());
			buffer.force();
			// After the force, this byte starts the next chunk, and the next slice holds only it.
			buffer.put((byte) 5);
			final ByteBuffer next = buffer.slice();
			assertEquals(1, next.remaining());
			assertEquals(5, next.get());
			buffer.close();
		} finally {
			Files.delete(file);
		}
	}

	/** A producer interrupted while the queue is full gets an exception and keeps its interrupt */
	@Test
	public void testInterruptedOfferFails() throws Exception {
		// With capacity 1 and no consumer, the first deleteBranch fills the queue and the second
		// offer has to wait.
		final LogQueue queue = new LogQueue(new LogMessageRecorder(), new ArrayBlockingQueue<ILogMessage>(1));
		queue.deleteBranch("a");
		// The interrupt is set before the waiting offer, so that offer fails at once.
		Thread.currentThread().interrupt();
		try {
			queue.deleteBranch("b");
			fail();
		} catch (LogWriteException e) {
			// Thread.interrupted also clears the flag, so it does not leak into later tests.
			assertTrue(Thread.interrupted());
		}
	}

	@Test(expected = IllegalStateException.class)
	public void testOutputRefusesEventBeforeSchema() throws Exception {
		// No schema was set, so starting a transaction is refused.
		new OutputLog(new ObjectOutputStream(new ByteArrayOutputStream())).startTransaction(1L, new int[0]);
	}
}
