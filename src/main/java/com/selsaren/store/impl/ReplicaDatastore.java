package com.selsaren.store.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogReplayer;
import com.selsaren.store.log.impl.LogQueue;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.log.impl.ReplicationOutputLog;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.IReplicationConfiguration.IMasterReplicationConfiguration;
import com.selsaren.store.replication.IReplicationConfiguration.IReplicaReplicationConfiguration;
import com.selsaren.store.replication.impl.MasterReplicationHandler;
import com.selsaren.store.replication.impl.ReplicationUtil;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Datastore of a replica: a thread replays on the schema the log sent by the master, while the datastore
 * can be read. Transactions are refused until the master fails: once the log ends, the replica becomes
 * the master if its handler allows it, and then accepts transactions written to its own log files.
 */
public class ReplicaDatastore extends Datastore {

	/** Class logger */
	protected static final Logger logger = MessagesDatastore.getLogger(ReplicaDatastore.class);

	/** Handler receiving the log from the master */
	protected final IReplicaReplicationHandler replicaHandler;

	/** The log sent by the master */
	protected final IInputLog inputLog;

	/** Replays the log on the schema */
	protected final ILogReplayer replayer;

	/** Transaction manager of the schema, used by the replayer */
	protected final IDatastoreSchemaTransactionManager schemaTransactionManager;

	/** Thread replaying the log */
	protected final Thread replicationThread;

	/** Set once the datastore is stopped */
	protected volatile boolean stopped = false;

	/**
	 * Constructor: starts the replay of the log sent by the master.
	 *
	 * @param schema the replicated schema
	 * @param transactionManager the transaction manager of the datastore, refusing transactions until the
	 *        replica becomes the master
	 * @param replicaHandler the handler receiving the log from the master
	 * @param inputLog the log sent by the master
	 * @param replayer replays the log on the schema
	 * @param schemaTransactionManager the transaction manager of the schema, used by the replayer
	 * @throws LogWriteException if the transaction manager cannot log
	 */
	public ReplicaDatastore(
			IMultiVersionDatastoreSchema schema,
			ITransactionManager transactionManager,
			IReplicaReplicationHandler replicaHandler,
			IInputLog inputLog,
			ILogReplayer replayer,
			IDatastoreSchemaTransactionManager schemaTransactionManager) throws LogWriteException {
		super(schema, transactionManager);
		this.replicaHandler = replicaHandler;
		this.inputLog = inputLog;
		this.replayer = replayer;
		this.schemaTransactionManager = schemaTransactionManager;

		// The epochs replayed are already logged by the replica handler
		getEpochManager().startReplayMode();
		// The thread is created only after replay mode is on, so no epoch is replayed outside it;
		// replicate() leaves replay mode when the replay ends.
		this.replicationThread = new Thread(this::replicate, "Replication of " + schema.getMetadata());
		// A daemon thread does not keep the JVM alive when stop() is never called.
		this.replicationThread.setDaemon(true);
		// Started last, once every field above is set, because replicate() reads inputLog,
		// replayer and replicaHandler.
		this.replicationThread.start();
	}

	/**
	 * Replays the log of the master until it ends, then tries to become the master.
	 */
	protected void replicate() {
		try {
			// Blocks until the log of the master ends or its connection is closed.
			inputLog.readAll(replayer);
		} catch (IOException | LogWriteException | RuntimeException e) {
			// stop() closes the input log, which makes readAll fail; that failure was asked for,
			// so it is not logged.
			if (!stopped) {
				logger.log(Level.WARNING, "The replication of the log of the master stopped.", e);
			}
		} finally {
			// In the finally block, replay mode is left however the replay ended, and always
			// before becomeMaster() enables transactions.
			getEpochManager().stopReplayMode();
			// A stopped datastore never becomes the master, even when the handler would allow it.
			if (!stopped && replicaHandler.canBecomeMaster()) {
				becomeMaster();
			}
		}
	}

	/**
	 * Rolls back the transactions the master left open, then accepts transactions logged in the log files
	 * of the replica, which it sends to its own replicas.
	 */
	protected void becomeMaster() {
		try {
			// The master may have left transactions whose commit never arrived; they are rolled
			// back before new transactions are accepted. The lambda returns true to go on to the
			// next transaction.
			replayer.getRunningTransactions().forEach(transactionId -> {
				schemaTransactionManager.rollbackTransaction(transactionId);
				return true;
			});
			// Reached only when every rollback succeeded; if any step throws, transactions stay
			// refused and the failure is reported instead.
			transactionManager.enableTransactions(startMasterLog(replicaHandler, getSchemaMetadata().getDatastoreSchemaFormat()));
			replicaHandler.fireBecomeMasterSuccess();
		} catch (Exception e) {
			// Any exception, including an IOException from listening to replicas, ends up here and
			// is passed on to the handler.
			replicaHandler.fireBecomeMasterFailure(e);
		}
	}

	/**
	 * Starts the replication handler of a replica that becomes the master, from its master settings, and
	 * the log of the new master, joined as the datastore builder joins a master's: a new file, after those
	 * copied from the previous master, begins with the schema format, and closing the log stops the
	 * handler.
	 *
	 * @param replicaHandler the handler that received the log of the previous master
	 * @param schemaFormat the format of the replicated schema
	 * @return the log of the new master
	 * @throws IOException if the handler cannot listen to replicas
	 * @throws LogWriteException if the new log file cannot be started
	 */
	public static ILogHandler startMasterLog(IReplicaReplicationHandler replicaHandler, IDatastoreSchemaFormat schemaFormat)
			throws IOException, LogWriteException {
		final IReplicaReplicationConfiguration configuration = replicaHandler.getReplicationConfiguration();
		final IMasterReplicationConfiguration masterConfiguration = configuration.getMasterConfig();
		// Replicas connecting to the new master are fast forwarded through the files already in its log
		final MasterReplicationHandler masterHandler = MasterReplicationHandler.newInstance(masterConfiguration,
				ReplicationUtil.getBytesOnTransactionLog(masterConfiguration.getLogConfiguration()));
		// The selector of the replica goes on after the files it copied
		final ReplicationOutputLog log = new ReplicationOutputLog(configuration.getLogFileSelector(), masterHandler);
		// The format is set before the new file is created, so the file begins with it.
		log.setSchemaFormat(schemaFormat);
		log.createNewLogFileToReplaceMaster();
		final LogQueue logQueue = new LogQueue(log);
		// Writes are queued in logQueue and written to the log by this thread; the queue, not the
		// log, is returned as the log handler.
		new Thread(logQueue, "qfs-log-writer").start();
		// The handler starts listening to replicas only once the new log file and its writer
		// exist.
		masterHandler.start();
		return logQueue;
	}

	@Override
	public void stop() {
		// Set first, so the replay failure caused by the closing below is neither logged nor
		// followed by an attempt to become the master.
		stopped = true;
		// Stopping the handler closes the connection to the master, which ends the replay
		try {
			replicaHandler.stop();
		} finally {
			try {
				// The nested finally blocks close the input log and stop the datastore even when
				// stopping the handler throws.
				inputLog.close();
			} catch (IOException e) {
				// A failed close is only logged, so super.stop() still runs.
				logger.log(Level.WARNING, "Could not close the log of the master.", e);
			}
			super.stop();
		}
	}

}
