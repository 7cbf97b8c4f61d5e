package com.selsaren.store.replication.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.impl.DatastoreSchemaFormat;
import com.selsaren.store.impl.StoreFormat;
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
 * copy.
 */
public class ReplicationLoopbackTest {

	@Test(timeout = 60_000L)
	public void testMasterLogReachesReplica() throws Exception {
		final Path masterFolder = Files.createTempDirectory("master");
		final Path replicaFolder = Files.createTempDirectory("replica");
		try {
			final int port = ReplicationUtil.getAvailablePort(40000);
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
			final ReplicaReplicationHandler replica = ReplicaReplicationHandler.newInstance(ReplicaReplicationConfiguration.builder()
					.withMasterHostname(InetAddress.getLoopbackAddress().getHostAddress()).withPort(port).withMasterTimeout(5_000L)
					.withLogConfiguration(new LogConfiguration(replicaFolder.toString())).build());
			connected.await(10, TimeUnit.SECONDS);
			// Waits for the fast forward of the new replica to end on the master's folder, still empty
			while (master.replicaView == null || ((ThreadPoolExecutor) ((ReplicaView) master.replicaView).executor).getCompletedTaskCount() == 0) {
				Thread.sleep(1L);
			}

			// The replica reads what crosses the wire, until the master stops
			final LogMessageRecorder received = new LogMessageRecorder();
			final SocketInputLog in = new SocketInputLog(replica);
			final Thread reader = new Thread(() -> {
				try {
					in.readAll(received);
				} catch (IOException | LogWriteException e) {
					// The master stopped after closing its log
				}
			});
			reader.start();

			// The master logs as the datastore builder joins it for replication
			final LogQueue queue = new LogQueue(new ReplicationOutputLog(new CountingLogFileSelector(masterLog), master) {
				@Override
				public void close() throws IOException {
					// Closing stops the master, which resets the connection: the replica first acknowledges the whole log
					final IReplicaView view = master.replicaView;
					while (view != null && !view.isReplicaFailed() && !view.hasReplicaReceivedAllTransactionLog()) {
						LockSupport.parkNanos(1_000_000L);
					}
					super.close();
				}
			});
			final Thread consumer = new Thread(queue);
			consumer.start();
			final RecordFormat recordFormat = new RecordFormat(new String[] {"id"}, Types.TYPE_INT);
			queue.setSchemaFormat(new DatastoreSchemaFormat(new StoreFormat("s", null, recordFormat)));
			queue.startTransaction(1L, new int[] {0});
			queue.transactionCommitted(1L, new Epoch(3L, "master", false, 10L));
			queue.deleteBranch("b1");
			queue.closeLog();
			consumer.join(10_000L);
			reader.join(20_000L);
			final List<Integer> expected = List.of(0x10, 0x100, 0x101, 0x10003, 0x11);
			assertEquals(expected, types(received.getMessages()));

			// and the copy that it logged itself replays the same messages
			final LogMessageRecorder copied = new LogMessageRecorder();
			try (FileInputLog copy = new FileInputLog(new CountingLogFileSelector(new LogConfiguration(replicaFolder.toString())).getReplayPaths().get(0))) {
				copy.readAll(copied);
			}
			assertEquals(expected, types(copied.getMessages()));
			replica.stop();
		} finally {
			for (Path folder : new Path[] {masterFolder, replicaFolder}) {
				try (Stream<Path> files = Files.list(folder)) {
					files.forEach(f -> f.toFile().delete());
				}
				Files.delete(folder);
			}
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
