package com.selsaren.store.impl;

import com.selsaren.dic.IDictionaryBank;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogReplayer;
import com.selsaren.store.log.ReplayException;
import com.selsaren.store.log.impl.FileInputLog;
import com.selsaren.store.log.impl.LogReplayer;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IDatastoreWithReplay;
import com.selsaren.store.transaction.ILogAction;
import com.selsaren.store.transaction.impl.MoveLogAction;
import com.selsaren.store.transaction.impl.ReadOnlyTransactionManager;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.TLongCollection;
import gnu.trove.procedure.TLongProcedure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extension to {@link ReadableDatastore} that supports replay and log recording.
 */
public class DatastoreWithReplay extends ReadableDatastore implements IDatastoreWithReplay {

	/** The Name of the replay timer */
	public static final String TIMER_REPLAY = "replay";

	/** Class logger */
	protected static final Logger logger = MessagesDatastore.getLogger(DatastoreWithReplay.class);

	/** The schema transaction manager. */
	protected final IDatastoreSchemaTransactionManager schemaTransactionManager;

    /** The file selector that choose which log to read on replay */
    protected final ILogFileSelector logFileChooser;
    
    /** The log handler (write-ahead logging) */
    protected final ILogHandler logHandler;

    /**
     * Set to true once replay has been done/skipped, because we can only replay once.
     */
    protected volatile boolean hasReplayed = false;

	/**
	 * Constructor
	 *
	 * @param schema the underlying schema
	 * @param logFileChooser the file selector that choose which log to read on replay
	 * @param logHandler the log handler, or null if no log is written
	 */
	public DatastoreWithReplay(final IMultiVersionDatastoreSchema schema, final ILogFileSelector logFileChooser, ILogHandler logHandler) {
		super(schema);
		this.schemaTransactionManager = createSchemaTransactionManager(schema);
        this.logFileChooser = logFileChooser;
        this.logHandler = logHandler;
	}

	@Override
	public IDatastore replay() throws ReplayException {
		// This is called first, so even a failed replay uses up the one allowed replay or skip.
		checkAndSetReplay();

		// Remember dictionaries size to report them if needed
		final IDictionaryBank dictionaryBank = schema.getDictionaryBank();
		final int numDictionaries = dictionaryBank.getDictionaryCount();
		// The sizes are taken before the replay so that a failure can report whether the
		// dictionaries were already filled at start-up.
		final int[] dictionarySize = dictionaryBank.getDictionariesSizes();
		// Get latest epoch manager
		try {
			final IAdvancedEpochManager epochManager = schema.getEpochManager();
			// Replay from log
			epochManager.startReplayMode();
			replay(schemaTransactionManager, epochManager, logFileChooser);
			epochManager.stopReplayMode();
            // Record that all dictionary entries created during this replay are already logged.
            dictionaryBank.markCurrentLogged();
		} catch (ReplayException e) {
			logger.log(Level.SEVERE, "Replay data is corrupted.", e);
			// A size array of all zeros means every dictionary was empty, so the extra hint is
			// logged only when some dictionary already held entries.
			if (!Arrays.equals(dictionarySize, new int[numDictionaries])) {
				logger.log(Level.SEVERE, "This error can be due to dictionaries not being empty at start up. The size of each dictionary is  " + Arrays.toString(dictionarySize));
			}
			throw e;
		}
        // The writable datastore is created only after the whole log has been replayed.
        return createDatastore();
	}

    /**
     * Replays the log files found by the {@link ILogFileSelector#getReplayPaths()}
     * method on this datastore.
     *
     * @param epochManager
     * 		The {@link IAdvancedEpochManager} used during the replay, used to finish a transaction replay.
     * @param schemaTransactionManager
     * 		The writeTransactionManager to use to replay data on the datastore.
     * @param logFileChooser
     * 		The selector that choose which log to read on replay
     *
     * @throws ReplayException A replay exception is thrown if there is an abnormal
     * exception in the replay of the datastore.
     */
    protected void replay(final IDatastoreSchemaTransactionManager schemaTransactionManager, final IAdvancedEpochManager epochManager, final ILogFileSelector logFileChooser) throws ReplayException {
        try {
            // The timer is stopped in the finally block, so it is stopped even when the replay
            // fails.
            StopWatch.get().start(TIMER_REPLAY);
            final ILogReplayer replayer = createReplayer(schemaTransactionManager, epochManager);

            // Ensures that the datastore is locked in read-only mode in case of exception during the replay.
            for (final Path pathToReplay : logFileChooser.getReplayPaths()) {
                // The files are read in the order the selector returns them. Each file is marked
                // as finished only after it has been read completely.
                try (final IInputLog inputLog = createInputLog(pathToReplay)) {
                    inputLog.readAll(replayer);
                    logFileChooser.finishedReplay(pathToReplay);
                } catch (final IOException | LogWriteException ex) {
                    try {
                        // The exception carries a datastore whose transaction manager is read-only
                        // and built from the cause, so a caller can still read the data that was
                        // replayed.
                        throw new ReplayException(
                                "Could not replay '" + pathToReplay + "'.",
                                new Datastore(schema, new ReadOnlyTransactionManager(schema.getMetadata(), ex)),
                                ex
                        );
                    } catch (final LogWriteException e) {
                        // Building that read-only datastore can itself throw a LogWriteException,
                        // which is then turned into a runtime failure.
                        throw new QuartetRuntimeException("Could not create read only datastore.", e);
                    }
                }
            }
            
            // Abort all transactions that were not finished during the replay.
            final TLongCollection runningTransactionsIds = replayer.getRunningTransactions();
            if (!runningTransactionsIds.isEmpty()) {
            	// A transaction left open at the end of the log is rolled back, so a partly
            	// written transaction is never made visible.
            	onIncompleteReplayTransactions(runningTransactionsIds, schemaTransactionManager);
            }
        } finally {
            StopWatch.get().stop(TIMER_REPLAY);
        }
    }

    protected void onIncompleteReplayTransactions(final TLongCollection transactionIds, final IDatastoreSchemaTransactionManager schemaTransactionManager) {
        logger.log(Level.WARNING, "The replay ended with open transactions with ids " + transactionIds + ", they will be rolled back.");
        transactionIds.forEach(new TLongProcedure() {

            @Override
            public boolean execute(long transactionId) {
                schemaTransactionManager.rollbackTransaction(transactionId);
                // Returning true keeps the iteration going, so every open transaction is rolled
                // back.
                return true;
            }
        });
    }
    
    protected IInputLog createInputLog(Path pathToReplay) throws IOException {
    	return new FileInputLog(pathToReplay);
    }

    protected ILogReplayer createReplayer(IDatastoreSchemaTransactionManager schemaTransactionManager, IAdvancedEpochManager epochManager) {
        return new LogReplayer(schemaTransactionManager, epochManager);
    }

	/**
	 * Deletes the log files found by the {@link ILogFileSelector#getReplayPaths()} method.
	 *
	 * @param logFileChooser
	 * 		The selector that chooses which log to read on replay.
	 */
	public static void deleteExistingLogs(final ILogFileSelector logFileChooser) {
		// Delete existing log files.
		try {
			for (final Path pathToDelete : logFileChooser.getReplayPaths()) {
				try {
					// The first file that cannot be deleted stops the loop, and the remaining
					// files are left in place.
					Files.delete(pathToDelete);
				} catch (final IOException e) {
					throw new ReplayException("Could not delete '" + pathToDelete + "'.", e);
				}
			}
		} catch (final ReplayException e) {
			throw new QuartetRuntimeException("Could not delete logs from previous run, datastore start aborted.", e);
		}
	}

    /**
     * Returns a new writable {@link IDatastore}.
     * 
     * @return A new writable {@link IDatastore}.
     */
    protected IDatastore createDatastore() {
        try {
            return new Datastore(schema, createTransactionManager(schemaTransactionManager, logHandler));
        } catch(LogWriteException e) {
            // If handleStartLogException returns normally, the caller receives null.
            Datastore.handleStartLogException(e);
            return null;
        }
    }

    /**
     * Returns the default {@link ILogAction} used if none is given to the
     * {@link #skipAndRunOnLogFiles(ILogAction)} method.
     *
     * @return The default {@link ILogAction} used if none is given to the
     *         {@link #skipAndRunOnLogFiles(ILogAction)} method.
     */
    protected ILogAction createDefaultLogAction() {
        return new MoveLogAction();
    }

    @Override
    public IDatastore skipAndDeleteReplay() {
        checkAndSetReplay();

        // We delete the existing logs
        deleteExistingLogs(logFileChooser);
        
        // We create the datastore and the log file
        return createDatastore();
    }

    @Override
    public IDatastore skipReplay() {
        checkAndSetReplay();

        // If we need to write in the log for the applied transaction, then the existing log files need to be
        // removed first, so we throw an exception to ask the user to either delete or run a pre-existing log
        // action.
        if (this.logHandler != null) {
            throw new IllegalStateException("You cannot simply skip a replay if you are going to log another one afterwards. You should either delete it using " +
                            "skipAndDeleteReplay or archive it using skipAndArchiveReplay.");
        }

        return createDatastore();
    }

    @Override
    public IDatastore skipAndRunOnLogFiles(ILogAction archiver) {
        checkAndSetReplay();

        // If the archiver isn't specified, we use the default one
        if (archiver == null) {
            // When no archiver is given, the default MoveLogAction is used.
            archiver = createDefaultLogAction();
        }

        // We execute the archiver on the log replay paths
        final List<Path> replayPaths;
        try {
            replayPaths = this.logFileChooser.getReplayPaths();
        } catch (ReplayException e) {
            throw new QuartetRuntimeException("We were unable to retrieve the replay paths for this application.", e);
        }
        archiver.runOnLogFiles(replayPaths);

        if (logHandler != null) {
            // We check that the replay log files do not exist anymore else we denied further transactions.
            for (Path path : replayPaths) {
                // With a log handler, the action must have removed every replay file; any file
                // still present stops startup before a datastore is created.
                if (Files.exists(path)) {
                    throw new IllegalStateException("A log handler is defined, so no log file can remain once the log action is called. "
                            + "They would otherwise conflict with the new log files. The file " + path + " is still present.");
                }
            }
        }

        // We return the datastore
        return createDatastore();
    }

    @Override
    public boolean hasReplays() throws ReplayException {
        return !this.logFileChooser.getReplayPaths().isEmpty();
    }

    @Override
    public void stop() {
        if (logHandler != null) {
            try{
                // The log is flushed before it is closed so that buffered entries are written, and
                // both happen before the parent stop.
                logHandler.flush();
                logHandler.closeLog();
            } catch(LogWriteException ex){
                throw new QuartetRuntimeException(ex);
            }
        }
        super.stop();
    }

    /**
     * This protected method is called in the public replay methods in order to assert that we can actually do
     * the replay. This method also records the fact that the process actually took place or will take place.
     *
     * @throws IllegalStateException If a replay process was already done or skipped.
     */
    protected void checkAndSetReplay() {
        // This check and the assignment after it are two separate steps, so concurrent callers are
        // not excluded from each other; the flag only blocks later calls.
        if (this.hasReplayed) {
            throw new IllegalStateException("The replay/skipReplay methods can only be called once.");
        }
        this.hasReplayed = true;
    }
}
