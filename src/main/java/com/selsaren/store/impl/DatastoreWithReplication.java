package com.selsaren.store.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogReplayer;
import com.selsaren.store.log.impl.LogReplayer;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.log.impl.SocketInputLog;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.impl.ReplicationException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IDatastoreWithReplication;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.ReplicaTransactionManager;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation for {@link IDatastoreWithReplication}
 */
public class DatastoreWithReplication extends ReadableDatastore implements IDatastoreWithReplication {
    public static final String TIMER_REPLICATION = "replicate";
    /** Logger */
    protected static final Logger logger = MessagesDatastore.getLogger(DatastoreWithReplication.class);

    /** The schema transaction manager */
    protected final IDatastoreSchemaTransactionManager schemaTransactionManager;

    /** Handler to get logs from the master */
    protected final IReplicaReplicationHandler replicaHandler;

    /** True if {@link #replicate()} has been called */
    protected volatile boolean hasReplicated = false;

    /**
     * Constructor
     *
     * @param schema
     * @param replicaHandler
     */
    public DatastoreWithReplication(IMultiVersionDatastoreSchema schema, IReplicaReplicationHandler replicaHandler) {
        super(schema);

        this.schemaTransactionManager = createSchemaTransactionManager(schema);

        this.replicaHandler = replicaHandler;
    }

    @Override
    public IDatastore replicate() throws ReplicationException {

        try {
            // The timer is started before the once-only check so the finally block always has a
            // matching start to stop, even when the call is rejected.
            StopWatch.get().start(TIMER_REPLICATION);
            // Marks the datastore as replicated before any work starts, so a failed replication
            // still prevents a second call.
            checkAndSetReplicate();

            // Dictionary sizes are captured before replay so they describe the state at start-up,
            // not whatever the replay leaves behind.
            final int numDictionaries = this.schema.getDictionaryBank().getDictionaryCount();
            final int[] dictionarySize = this.schema.getDictionaryBank().getDictionariesSizes();

            try {
                ILogReplayer replayer = createReplayer(this.schemaTransactionManager, this.schema.getEpochManager());

                try {
                    IInputLog inputLog = createInputLog(this.replicaHandler);

                    return createDatastore(replayer, inputLog, this.replicaHandler);
                } catch (IOException e) {
                    // An I/O failure while opening the input log is rethrown as a
                    // ReplicationException so the handler below logs it like a replay failure.
                    throw new ReplicationException("Could not replicate", this.replicaHandler.getSocket(), e);
                }
            } catch (final ReplicationException e) {
                logger.log(Level.SEVERE, "Replay data is corrupted.", e);

                // Report the dictionary sizes when they were not all empty at start up
                if (!Arrays.equals(dictionarySize, new int[numDictionaries]) && logger.isLoggable(Level.SEVERE)) {
                    logger.severe(
                            "This error can be due to dictionaries not being empty at start up. The size of each dictionary is  "
                                    + Arrays.toString(dictionarySize));
                }

                // The original exception is rethrown after logging so callers still see the
                // failure.
                throw e;
            }
        } finally {
            StopWatch.get().stop(TIMER_REPLICATION);
        }
    }

    /**
     * Creates a datastore instance that can be used to replicate on the replica.
     *
     * @param replayer
     * @param inputLog
     * @param replicaHandler
     * @return the datastore
     */
    protected IDatastore createDatastore(ILogReplayer replayer, IInputLog inputLog, IReplicaReplicationHandler replicaHandler) {
        try {
            ITransactionManager transactionManager = createTransactionManager(this.schemaTransactionManager);
            return new ReplicaDatastore(this.schema, transactionManager, replicaHandler, inputLog, replayer, this.schemaTransactionManager);
        } catch (LogWriteException e) {
            // When the transaction manager cannot be created, the failure is handed to the shared
            // start-log handler and null is returned.
            Datastore.handleStartLogException(e);
            return null;
        }
    }

    /**
     * Creates the transaction manager that will be used to process transactions.
     *
     * @param schemaTransactionManager
     * @return the transaction manager instance
     * @throws LogWriteException Not thrown at this point, this is to allow subclasses to throw the exception.
     */
    protected ITransactionManager createTransactionManager(IDatastoreSchemaTransactionManager schemaTransactionManager) throws LogWriteException {
        return new ReplicaTransactionManager(schemaTransactionManager);
    }

    @Override
    public void stop() {
        // Both the handler and the parent are stopped even if the first fails; the first failure
        // is kept as suppressed under the second.
        java.lang.Throwable t = null;
        if (this.replicaHandler != null) {
            try {
                this.replicaHandler.stop();
            } catch (java.lang.Throwable e) {
                t = e;
            }
        }

        try {
            super.stop();
        } catch (java.lang.Throwable e) {
            if (t != null) {
                e.addSuppressed(t);
            }
            t = e;
        }

        if (t != null) {
            // Errors are rethrown as they are; any other throwable is wrapped in an unchecked
            // exception because stop declares none.
            if (t instanceof java.lang.Error) {
                throw (java.lang.Error) t;
            } else {
                throw new QuartetRuntimeException(t);
            }
        }
    }

    /**
     * Creates and returns the log replayer
     *
     * @param schemaTransactionManager
     *
     * @param epochManager
     * @return the log replayer
     */
    protected ILogReplayer createReplayer(IDatastoreSchemaTransactionManager schemaTransactionManager, IAdvancedEpochManager epochManager) {
        return new LogReplayer(schemaTransactionManager, epochManager);
    }

    /**
     * Creates and returns the {@link IInputLog}
     *
     * @param replicaHandler
     * @return the input log
     * @throws IOException
     */
    protected IInputLog createInputLog(IReplicaReplicationHandler replicaHandler) throws IOException {
        return new SocketInputLog(replicaHandler);
    }

    /**
     * Lets you know if the state is correct to call one of the replicate methods
     */
    protected void checkAndSetReplicate() {
        // Check that we have not been already replicated
        if (this.hasReplicated) {
            throw new IllegalStateException("The replicate methods can only be called once.");
        } else {
            this.hasReplicated = true;
        }
    }

    @Override
    public IReplicaReplicationHandler getReplicationHandler() {
        return this.replicaHandler;
    }
}
