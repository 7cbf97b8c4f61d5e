package com.selsaren.store.replication.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.impl.DatastoreSchemaFormat;
import com.selsaren.store.impl.ReplicaDatastore;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.log.impl.CountingLogFileSelector;
import com.selsaren.store.log.impl.FileInputLog;
import com.selsaren.store.log.impl.LogConfiguration;
import com.selsaren.store.log.impl.LogMessageRecorder;
import com.selsaren.store.log.impl.LogQueue;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.log.impl.ReplicationOutputLog;
import com.selsaren.store.log.impl.SocketInputLog;
import com.selsaren.store.Types;
import com.selsaren.store.replication.IReplicaView;
import com.selsaren.store.replication.IReplicationConfiguration.IBuildableReplicaReplicationConfiguration;
import com.selsaren.store.replication.IReplicationConfiguration.IReplicaReplicationConfiguration;
import com.selsaren.store.record.impl.RecordFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;
import org.junit.Test;

/**
 * A master's log crosses the wire, over loopback, to a replica that reads it back and keeps its own
 * copy; once the master stops, the replica replaces it and serves a second replica.
 */
public class ReplicationLoopbackTest {

	/** Format of the logged schema */
	static final DatastoreSchemaFormat FORMAT = new DatastoreSchemaFormat(new StoreFormat("s", null, new RecordFormat(new String[] {"id"}, Types.TYPE_INT)));

	@Test(timeout = 60_000L)
	public void testMasterLogReachesReplica() throws Exception {
		final Path masterFolder = Files.createTempDirectory("master");
		final Path replicaFolder = Files.createTempDirectory("replica");
		try {
			// Each test asks for a free port for its master.
			final int port = ReplicationUtil.getAvailablePort(40000);
			final LogMessageRecorder received = new LogMessageRecorder();
			// The writer's messages go from the master to the replica, which records them and
			// keeps its own log.
			final ReplicaReplicationHandler replica = replicate(port, masterFolder, replicaConfiguration(port, replicaFolder).build(), received, log -> {
				log.startTransaction(1L, new int[] {0});
				log.transactionCommitted(1L, new Epoch(3L, "master", false, 10L));
				log.deleteBranch("b1");
			});
			// The replica receives the messages in the order the master logged them.
			final List<Integer> expected = List.of(0x10, 0x100, 0x101, 0x10003, 0x11);
			assertEquals(expected, types(received.getMessages()));

			// and the copy that it logged itself replays the same messages
			final LogMessageRecorder copied = new LogMessageRecorder();
			// The first replay file of the replica's folder holds the copy it logged.
			try (FileInputLog copy = new FileInputLog(new CountingLogFileSelector(new LogConfiguration(replicaFolder.toString())).getReplayPaths().get(0))) {
				copy.readAll(copied);
			}
			assertEquals(expected, types(copied.getMessages()));
			replica.stop();
		} finally {
			// The folders go even when an assertion fails.
			delete(masterFolder, replicaFolder);
		}
	}

	@Test(timeout = 60_000L)
	public void testPromotedReplicaServesAnotherReplica() throws Exception {
		final Path masterFolder = Files.createTempDirectory("master");
		final Path replicaFolder = Files.createTempDirectory("replica");
		final Path secondFolder = Files.createTempDirectory("replica2");
		try {
			final int port = ReplicationUtil.getAvailablePort(40000);
			// Searching from port + 1 keeps the promoted master off the first master's port.
			final int promotedPort = ReplicationUtil.getAvailablePort(port + 1);
			// The replica carries its own master configuration, on the second port and over its
			// own log folder, so that it can be promoted.
			final ReplicaReplicationHandler replica = replicate(port, masterFolder, replicaConfiguration(port, replicaFolder)
					.withMasterReplicationConfiguration(MasterReplicationConfiguration.builder().withPort(promotedPort)
							.withLogConfiguration(new LogConfiguration(replicaFolder.toString())).build()).build(),
					new LogMessageRecorder(), log -> {
						// Four transactions, ids 1 to 4, all committed.
						for (long id = 1L; id <= 4L; id++) {
							log.startTransaction(id, new int[] {0});
							log.transactionCommitted(id, new Epoch(id, "master", false, 10L));
						}
					});
			// The master stopped: the replica replaces it, and a second replica connects to it
			assertTrue(replica.canBecomeMaster());
			final ILogHandler promoted = ReplicaDatastore.startMasterLog(replica, FORMAT);
			final ReplicaReplicationHandler second = ReplicaReplicationHandler.newInstance(replicaConfiguration(promotedPort, secondFolder).build());
			// One count per 0x101 message in the expected list below: four from the first master's
			// log and one from the new master.
			final CountDownLatch commits = new CountDownLatch(5);
			// The reader thread appends to this recorder while the test thread reads it, so both
			// sides lock it.
			final LogMessageRecorder received = new LogMessageRecorder() {
				@Override
				protected synchronized void handle(ILogMessage msg) {
					super.handle(msg);
					if (msg.getType() == 0x101) {
						commits.countDown();
					}
				}
			};
			final Thread reader = read(second, received);

			// The new master commits a transaction, which reaches the second replica after the log of the first master
			promoted.startTransaction(5L, new int[] {0});
			promoted.transactionCommitted(5L, new Epoch(5L, "master", false, 10L));
			// Sync sends the commit to the second replica; the latch waits for it.
			promoted.syncTransactionLog();
			assertTrue(commits.await(20, TimeUnit.SECONDS));
			// The first master's log in full, from its first message to its last, then the new
			// master's own messages.
			final List<Integer> expected = List.of(0x10, 0x100, 0x101, 0x100, 0x101, 0x100, 0x101, 0x100, 0x101, 0x11, 0x10, 0x100, 0x101);
			synchronized (received) {
				assertEquals(expected, types(received.getMessages()));
			}
			// Closing the log of the new master stops it
			promoted.closeLog();
			// The reader ends once the promoted master stops; the join is bounded.
			reader.join(20_000L);
			second.stop();
			replica.stop();
		} finally {
			delete(masterFolder, replicaFolder, secondFolder);
		}
	}

	/** Logs operations */
	interface ILogWriter {
		/** @param log the log to write to */
		void write(ILogHandler log) throws LogWriteException;
	}

	/**
	 * A master on the port logs, as the datastore builder joins it for replication, what the writer logs, to
	 * a replica that records what it receives, then closes its log and stops.
	 *
	 * @return the replica
	 */
	static ReplicaReplicationHandler replicate(int port, Path masterFolder, IReplicaReplicationConfiguration replicaConfiguration,
			ILogHandler received, ILogWriter writer) throws Exception {
		// Released by the master's listener once a replica connects.
		final CountDownLatch connected = new CountDownLatch(1);
		final LogConfiguration masterLog = new LogConfiguration(masterFolder.toString());
		final MasterReplicationHandler master = MasterReplicationHandler.newInstance(MasterReplicationConfiguration.builder()
				.withPort(port).withLogConfiguration(masterLog).withListener(new MasterReplicationListener() {
					@Override
					public void onReplicaConnected() {
						connected.countDown();
					}
				}).build());
		master.start();
		final ReplicaReplicationHandler replica = ReplicaReplicationHandler.newInstance(replicaConfiguration);
		connected.await(10, TimeUnit.SECONDS);
		// Waits for the fast forward of the new replica to end on the master's folder, still empty
		while (master.replicaView == null || ((ThreadPoolExecutor) ((ReplicaView) master.replicaView).executor).getCompletedTaskCount() == 0) {
			Thread.sleep(1L);
		}
		final Thread reader = read(replica, received);

		// The master's log goes through a queue, which its own thread drains into the replication
		// output.
		final LogQueue queue = new LogQueue(new ReplicationOutputLog(new CountingLogFileSelector(masterLog), master) {
			@Override
			public void close() throws IOException {
				// Closing stops the master, which resets the connection: the replica first acknowledges the whole log
				final IReplicaView view = master.replicaView;
				// A missing view or a failed replica ends the wait, so close cannot block on a
				// replica that will never acknowledge.
				while (view != null && !view.isReplicaFailed() && !view.hasReplicaReceivedAllTransactionLog()) {
					LockSupport.parkNanos(1_000_000L);
				}
				super.close();
			}
		});
		final Thread consumer = new Thread(queue);
		consumer.start();
		// The schema format is set before any message is written.
		queue.setSchemaFormat(FORMAT);
		writer.write(queue);
		// Closing the queue lets the consumer thread end, and the log's close stops the master.
		queue.closeLog();
		consumer.join(10_000L);
		// The reader ends when the master stops; both joins are bounded.
		reader.join(20_000L);
		return replica;
	}

	/** @return the configuration of a replica of the master on the port, logging in the folder */
	static IBuildableReplicaReplicationConfiguration replicaConfiguration(int port, Path folder) {
		// The replica reaches the master over loopback and times out after 5 seconds.
		return ReplicaReplicationConfiguration.builder().withMasterHostname(InetAddress.getLoopbackAddress().getHostAddress())
				.withPort(port).withMasterTimeout(5_000L).withLogConfiguration(new LogConfiguration(folder.toString()));
	}

	/** @return the started thread in which the replica reads what crosses the wire, until its master stops */
	static Thread read(ReplicaReplicationHandler replica, ILogHandler received) throws IOException {
		final SocketInputLog in = new SocketInputLog(replica);
		final Thread reader = new Thread(() -> {
			try {
				// Reads until the stream ends; the error raised when the master resets the
				// connection ends the thread.
				in.readAll(received);
			} catch (IOException | LogWriteException | RuntimeException e) {
				// The master stopped after closing its log
			}
		});
		reader.start();
		return reader;
	}

	/** Deletes the folders and their files */
	static void delete(Path... folders) throws IOException {
		for (Path folder : folders) {
			// Only the files directly in each folder are deleted; Files.delete throws if anything
			// else is left.
			try (Stream<Path> files = Files.list(folder)) {
				files.forEach(f -> f.toFile().delete());
			}
			Files.delete(folder);
		}
	}

	static List<Integer> types(List<ILogMessage> messages) {
		final List<Integer> types = new ArrayList<>();
		for (ILogMessage m : messages) {
			types.add(m.getType());
		}
		return types;
	}
}
