package com.selsaren.store.transaction;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionaryBank;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;
import com.syvirel.fwk.impl.Pair;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract Transaction manager that has the capacity to write logs using {@link ILogHandler}.
 * Defines multiple utility methods that will simplify the life of transaction managers with logs,
 * particularly encapsulating their interaction with the log handler object (null safety, exception
 * safety, forwarding, etc.)
 *
 */
public abstract class ATransactionManagerWithLog implements ITransactionManager {

	/**
	 * The log handler to which the dictionary updates, transactions and records will be written.
	 */
	protected ILogHandler logHandler;

	/**
	 * Set to true once the manager has been stopped.
	 */
	protected volatile boolean stopped = false;

	/**
	 * Constructor
	 *
	 * @param logHandler
	 * @throws LogWriteException
	 */
	public ATransactionManagerWithLog(final ILogHandler logHandler) throws LogWriteException {
		this.logHandler = logHandler;
	}

	/**
	 * Log the creation of the transaction manager.
	 */
	protected LogWriteException logTransactionManagerCreated(IMultiVersionDatastoreSchema mvSchema) {
		// Every log method skips logging when there is no handler and returns null, so a manager
		// without a log handler runs with no logging.
		if (this.getLogHandler() != null) {
			try {
				// is done mainly to initialize the format version in the log handler
				this.getLogHandler().setSchemaFormat(mvSchema.getMetadata().getDatastoreSchemaFormat());
			} catch (final LogWriteException e) {
				// Failures are returned rather than thrown; callers must check the result. Null
				// means success or no handler.
				return new LogWriteException("Could not create transaction manager.", e);
			}

			// is done to log dictionaries at beginning so that they are present at the very beginning of the transactional log file.
			final LogWriteException logWriteException = this.logDictionary(mvSchema);
			if (logWriteException != null) {
				return logWriteException;
			}

			try {
				// Flush the dictionary updates to disc.
				this.getLogHandler().flush();
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not create transaction manager.", e);
			}
		}
		return null;
	}

	/**
	 * Log the {@link #startTransaction(Properties, String...)} operation.
	 */
	protected LogWriteException logStartTransaction(DatastoreSchemaTransactionInformation transaction) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().startTransaction(transaction.getId(), transaction.getWritableStoreIds());
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log transaction start.", e);
			}
		}
		return null;
	}

	/**
	 * Log the prepare commit operation of a transaction.
	 */
	protected LogWriteException logPrepareCommit(DatastoreSchemaTransactionInformation transaction) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().prepareCommit(transaction.getId(), transaction);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log prepare commit.", e);
			}
		}
		return null;
	}

	/**
	 * Sync the transaction log corresponding to the passed {@link DatastoreSchemaTransactionInformation transaction}.
	 * @param transaction the transaction for which to sync the log
	 */
	protected void syncTransactionLog(DatastoreSchemaTransactionInformation transaction) {
		if (this.getLogHandler() != null) {
			try {
				// Sync failures are thrown unchecked here, since this method returns no result,
				// unlike every other log method.
				this.getLogHandler().syncTransactionLog();
			} catch (final LogWriteException e) {
				throw new IllegalStateException("Could not sync transaction log.", e);
			}
		}
	}

	/**
	 * Log all the dictionary operations.
	 */
	protected LogWriteException logDictionary(IMultiVersionDatastoreSchema mvSchema) {
		if (this.getLogHandler() != null) {
			final IDictionaryBank dictBank = mvSchema.getDictionaryBank();
			// Each dictionary's index is passed along with its updates; a null pair means that
			// dictionary has nothing to log and it is skipped. The first write failure returns at
			// once, leaving later dictionaries unlogged.
			for (int dicIndex = 0; dicIndex < dictBank.getDictionaryCount(); dicIndex++) {
				final Pair<Integer, IKeysUpdate> res = dictBank.getDictionaryUpdates(dicIndex);
				if (res != null) {
					try {
						this.getLogHandler().updateDictionary(dicIndex, res.getLeft(), res.getRight());
					} catch (final LogWriteException e) {
						return new LogWriteException("Could not log dictionary updates.", e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Commit transaction.
	 */
	protected LogWriteException logCommitTransaction(DatastoreSchemaTransactionInformation transaction, IEpoch newEpoch) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().doCommit(transaction.getId(), newEpoch);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log transaction commit", e);
			}
		}
		return null;
	}

	/**
	 * Rollback.
	 */
	protected LogWriteException logRollbackTransaction(DatastoreSchemaTransactionInformation transaction) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().transactionRolledBack(transaction.getId());
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log transaction rollback", e);
			}
		}
		return null;
	}

	/** Log the addition of records. */
	protected LogWriteException logAddRecords(int storeId, long storeTransactionId, IByteRecordBlock addRecords) {
		if (this.getLogHandler() != null) {
			try {
				// Argument order differs between the two methods: this method takes the store
				// before the transaction id, while the handler call takes the transaction id
				// first. logRemoveRecords takes them the other way round.
				this.getLogHandler().addRecords(storeTransactionId, storeId, addRecords);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log record addition.", e);
			}
		}
		return null;
	}

	/** Log a removeWhere. */
	protected LogWriteException logRemoveWhere(int storeId, long storeTransactionId, ICondition condition) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().removeWhere(storeTransactionId, storeId, condition);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log remove where.", e);
			}
		}
		return null;
	}

	/**
	 * Log a {@link ITransactionManager#updateWhere(ISelection, ICondition, IUpdateWhereProcedure)}.
	 */
	protected LogWriteException logUpdateWhere(
			IDatastoreSchemaTransactionManager datastoreSchemaTransaction,
			int baseStoreId,
			List<String> selectedFieldsExpressions,
			ICondition condition,
			IUpdateWhereProcedure updateWhereProcedure) {
		if (this.getLogHandler() != null) {
			try {
				// The store transaction id is read from the schema transaction manager at logging
				// time, so it reflects the current id for the base store.
				this.getLogHandler().updateWhere(datastoreSchemaTransaction.getStoreTransactionId(baseStoreId),
						baseStoreId,
						selectedFieldsExpressions,
						condition,
						updateWhereProcedure);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log changes by UWP.", e);
			}
		}
		return null;
	}

	/**
	 * Log an insertion time update where trigger, or a commit time one.
	 */
	protected LogWriteException logRegisterUpdateWhereTrigger(
			String name,
			int priority,
			boolean insertionTime,
			int baseStoreId,
			List<String> selectedFieldsExpressions,
			ICondition condition,
			IUpdateWhereProcedure updateWhereProcedure) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().registerUpdateWhereTrigger(
						name,
						priority,
						insertionTime,
						baseStoreId,
						selectedFieldsExpressions,
						condition,
						updateWhereProcedure);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log register update where trigger.", e);
			}
		}
		return null;
	}

	/**
	 * Log an unregister of an insertion time update where trigger, or a commit time one.
	 */
	protected LogWriteException logUnregisterUpdateWhereTrigger(int storeId, String name, boolean insertionTimeTrigger) {
		if (this.getLogHandler() != null) {
			try {
				// This reads the field directly instead of calling getLogHandler, so an override
				// of the getter is checked but not used for the call itself.
				this.logHandler.unregisterUpdateWhereTrigger(storeId, name, insertionTimeTrigger);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log unregister update where trigger.", e);
			}
		}
		return null;
	}

	/**
	 * Log a {@link ITransactionManager#revertToVersion(IDatastoreVersion)} operation.
	 */
	protected LogWriteException logRevertToVersion(IVersion targetVersion) {
		if (this.getLogHandler() != null) {
			try {
				// Only the epoch id of the target version is logged.
				this.getLogHandler().revertToVersion(targetVersion.getEpoch().getId());
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log revertToVersion.", e);
			}
		}
		return null;
	}

	/** Log removal of records. */
	protected LogWriteException logRemoveRecords(long storeTransactionId, int storeId, IByteRecordBlock records) {
		if (this.getLogHandler() != null) {
			try {
				this.getLogHandler().removeRecords(storeTransactionId, storeId, records);
			} catch (final LogWriteException e) {
				return new LogWriteException("Could not log record removal.", e);
			}

		}
		return null;
	}

	/**
	 * Submits, as a maintenance operation, the flushing and closing of the log handler, then marks this manager as stopped.
	 * Any failure while writing the log is stored in the given reference.
	 */
	protected void stop(final AtomicReference<LogWriteException> stopLogException) {
		// The flush and close run through performMaintenanceOperation and are not done inline. A
		// log failure is reported through the reference, not thrown. The stopped flag is set even
		// when flush or close fails.
		this.performMaintenanceOperation(new Runnable() {
			/**
			 * Flushes and closes the log handler.
			 */
			@Override
			public void run() {
				final ILogHandler logHandler = ATransactionManagerWithLog.this.getLogHandler();
				if (logHandler != null) {
					try {
						logHandler.flush();
						logHandler.closeLog();
					} catch (final LogWriteException ex) {
						// If flush throws, closeLog is not attempted.
						stopLogException.set(ex);
					}
				}
				ATransactionManagerWithLog.this.stopped = true;
			}
		});
	}

	/**
	 * Ask implementing classes to exposed their logHandler in this way.
	 *
	 * @return the {@link ILogHandler} used to record operations in the log files.
	 */
	protected ILogHandler getLogHandler() {
		return this.logHandler;
	}

	@Override
	public void enableTransactions(final ILogHandler logHandler) throws IllegalStateException, UnsupportedOperationException, LogWriteException {
		// This always throws, whatever the handler passed in.
		throw new UnsupportedOperationException("This method should only be called when transforming a replica to master.");
	}

}
