package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.impl.AKeysUpdate;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.impl.DatastoreSchemaFormat;
import com.selsaren.store.impl.StoreFormat;
import com.selsaren.store.log.IInputLog;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ILogMessage;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.DatastoreSchemaTransactionInformation;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple log event reader, does not support rewinding.
 */
public class InputLog implements IInputLog, Closeable {

	/** Logger */
	private static final Logger LOGGER = MessagesDatastore.getLogger(InputLog.class);

	/** Name of the input log read time */
	public static final String TIMER_INPUTLOG_READ = "inputlog-read";

	/** Timer measuring transaction input log read times */
	protected final ITimer readTimer;

    /**
     * Stream every event is read from. It is closed by close() and also when a close-log event is
     * read.
     */
    protected ObjectInputStream ois;

    /**
     * Schema from the last schema event read. It stays null until one is read, and until then
     * record, remove-where, revert and trigger events are rejected.
     */
    protected DatastoreSchemaFormat format;

    public InputLog(ObjectInputStream ois) {
        this.ois = ois;
        this.readTimer = StopWatch.get().getTimer(TIMER_INPUTLOG_READ);
    }

    /**
     * Read the next log event
     * @return {@link ILogMessage} read
     * @throws IOException if a low level IO exception occurs preventing the log from being read
     * @throws LogWriteException if any other type of exception is thrown reading the log
     */
    @Override
    public ILogMessage read() throws IOException, LogWriteException {
        // Only EOFException leaves this method as an IOException. Every other exception, including
        // other IOExceptions, LogWriteException and runtime exceptions from parsing, is wrapped in
        // a new LogWriteException.
        try {
            return read(getOis());
        } catch(EOFException e) {
            // A premature end of file means the log file is corrupted: warn and rethrow
            LOGGER.log(Level.WARNING,
                    "Log file is corrupted, premature end of file.", e);
            throw e;
        } catch(Exception e) {
            throw new LogWriteException("Could not read log.", e);
        }
    }

    /**
     * Gets the object input stream
     * @return the object input stream
     * @throws IOException if an I/O exception occurs (rare)
     */
    protected ObjectInputStream getOis() throws IOException {
        return this.ois;
    }

    /**
     * Read the next log event (with a given stream)
     * @param ois input stream to the log
     * @return {@link ILogMessage} read
     * @throws IOException if an I/O exception occurs (rare)
     * @throws LogWriteException if the log version or the event type is not supported
     */
	protected ILogMessage read(ObjectInputStream ois) throws IOException, LogWriteException {

		ILogMessage msg = null;

		// The timer is started inside the try so that the finally stops it even when parsing
		// throws.
		try {

			// Time the read until we're done
			readTimer.start();

			// Every event starts with an int type code. The fields after it must be read in
			// exactly the order the writer wrote them, or every later event in the stream is
			// misread.
			final int msgType = ois.readInt();

			switch (msgType) {

			case 16: { //check log format version

				final int logVersion = ois.readInt();
				// Only log format version 2 is accepted. Any other version fails before the schema
				// is read.
				if (2 != logVersion) {
					throw new LogWriteException("Trying to read a transaction log whose version is " + logVersion + ". Expected " + 2);
				}

				try {
					// The field is assigned only after readExternal succeeds, so a failed schema
					// read leaves the previous schema in place.
					final DatastoreSchemaFormat format = new DatastoreSchemaFormat();
					format.readExternal(ois);

					// Keep track of the format used
					this.format = format;
					msg = new MessageDefineSchema(format);

					logMessage(msg);
				} catch (ClassNotFoundException e) {
					throw new IOException("Error reading log event.", e);
				}

				break;
			}

			// Close log event
			case 17: {
				// The stream is closed before the message is returned, so no further event can be
				// read through this instance.
				close();

				msg = new MessageCloseLog();
				break;
			}

			// Transaction start event
			case 256: {
				final long transactionId = ois.readLong();
				final int storeCount = ois.readInt();
				// The count is followed by one int per store; for example, a count of 3 is
				// followed by three ints. A count of zero gives an empty array.
				final int[] storeIds = new int[storeCount];
				for (int i = 0; i < storeCount; i++) {
					storeIds[i] = ois.readInt();
				}

				msg = new MessageTransactionStarted(transactionId, storeIds);
				logMessage(msg);
				break;
			}

			// Transaction commit event
			case 257: {
				final long transactionId = ois.readLong();
				final long epochId = ois.readLong();
				final long timestamp = ois.readLong();
				final String branch = ois.readUTF();
				final boolean shadow = ois.readBoolean();
				final Epoch epoch = new Epoch(epochId, branch, shadow, timestamp);
				msg = new MessageTransactionCommitted(transactionId, epoch);

				logMessage(msg);
				break;
			}

			// Transaction rollback event
			case 258: {
				final long transactionId = ois.readLong();
				msg = new MessageTransactionRolledback(transactionId);

				logMessage(msg);
				break;
			}

			// Record add event
			case 4096: {
				formatRequired();

				final long transactionId = ois.readLong();
				final int storeId = ois.readInt();

				// Records are decoded with the record format of the referenced store, so the store
				// id must exist in the current schema.
				final StoreFormat storeFormat = this.format.getStoreFormat(storeId);
				if (storeFormat == null) {
					throw new IllegalStateException("Log event references a store that does not exist: " + storeId);
				}

				try
				{
					IByteRecordBlock records = storeFormat.getRecordFormat().fetchBlock(ois);
					msg = new MessageRecordAdded(transactionId, storeId, records);

					logMessage(msg);
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch record from data stream.", e);
				}

				break;
			}

			// Record remove event
			case 4097: {
				formatRequired();

				final long transactionId = ois.readLong();
				final int storeId = ois.readInt();

				final StoreFormat storeFormat = this.format.getStoreFormat(storeId);
				if (storeFormat == null) {
					throw new IllegalStateException("Log event references a store that does not exist: " + storeId);
				}

				try
				{
					IByteRecordBlock records = storeFormat.getRecordFormat().fetchBlock(ois);
					msg = new MessageRecordRemoved(transactionId, storeId, records);

					logMessage(msg);
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch record from data stream.", e);
				}

				break;
			}

			// RemoveWhere event
			case 4098: {
				formatRequired();

				final long transactionId = ois.readLong();
				final int storeId = ois.readInt();

				try {
					// No store format is looked up here, so the store id is not checked against
					// the schema.
					ICondition where = (ICondition) ois.readObject();
					msg = new MessageRemoveWhere(transactionId, storeId, where);

					logMessage(msg);
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch condition from data stream.", e);
				}

				break;
			}

			// UpdateDictionary event
			case 65536: {
				final int dictionaryIndex = ois.readInt();
				final int from = ois.readInt();

				final IKeysUpdate newKeys = AKeysUpdate.read(ois);
				msg = new MessageUpdateDictionary(dictionaryIndex, from, newKeys);
				logMessage(msg);
				break;
			}

			// Prepare commit event
			case 8192: {
				final long transactionId = ois.readLong();
				final String branch = ois.readUTF();
				final boolean shadow = ois.readBoolean();
				final DatastoreSchemaTransactionInformation transactionInfo =
						// Information not stored in the log is left null
						new DatastoreSchemaTransactionInformation(null, transactionId, branch, shadow, null, null);
				msg = new MessagePrepareCommit(transactionId, transactionInfo);
				logMessage(msg);
				break;
			}
			// Do commit event
			case 8193: {
				final long txId = ois.readLong();
				final long epochId = ois.readLong();
				final long timestamp = ois.readLong();
				final String epbrName = ois.readUTF();
				final boolean epochShadow = ois.readBoolean();
				final Epoch epoch = new Epoch(epochId, epbrName, epochShadow, timestamp);
				msg = new MessageDoCommit(txId, epoch);
				logMessage(msg);
				break;
			}

			// Revert to version event
			case 4100: {
				// Only an epoch id is read, but a schema must still have been defined.
				formatRequired();

				final long epochId = ois.readLong();
				msg = new MessageRevertToVersion(epochId);

				logMessage(msg);
				break;
			}

			// Register update where trigger event
			case 4102: {
				formatRequired();

				// Fields are read in this order: name, priority, periodic flag, base store id,
				// selection fields, condition, procedure. Each readObject has its own catch only
				// to give a specific message.
				try {
					final String name = (String) ois.readObject();
					final int priority = ois.readInt();
					final boolean periodicTriggerFlag = ois.readBoolean();
					final int baseStoreId = ois.readInt();
					try {
						@SuppressWarnings("unchecked")
						final List<String> selectionFields = (List<String>) ois.readObject();
						try {
							final ICondition initialCondition = (ICondition) ois.readObject();
							try {
								final ITransactionManager.IUpdateWhereProcedure procedure = (ITransactionManager.IUpdateWhereProcedure) ois.readObject();
								msg = new MessageRegisterUpdateWhereTrigger(name, priority, periodicTriggerFlag, baseStoreId, selectionFields, initialCondition, procedure);

								logMessage(msg);
							} catch (ClassNotFoundException e) {
								throw new IOException("Could not fetch update where procedure from data stream.", e);
							}
						} catch (ClassNotFoundException e) {
							throw new IOException("Could not fetch condition from data stream.", e);
						}
					} catch (ClassNotFoundException e) {
						throw new IOException("Could not fetch selection class from data stream.", e);
					}
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch trigger name from data stream.", e);
				}

				break;
			}

			// Unregister update where trigger event
			case 4103: {
				formatRequired();

				try {
					final int baseStoreId = ois.readInt();
					final String name = (String) ois.readObject();
					final boolean periodicTriggerFlag = ois.readBoolean();
					msg = new MessageUnregisterUpdateWhereTrigger(baseStoreId, name, periodicTriggerFlag);

					logMessage(msg);
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch trigger name from data stream.", e);
				}

				break;
			}

			// Updatewhere event
			case 4101: {
				formatRequired();

				final long epoch = ois.readLong();

				final int baseStoreId = ois.readInt();
				try {
					@SuppressWarnings("unchecked")
					final List<String> selectionFields = (List<String>) ois.readObject();
					try {
						final ICondition initialCondition = (ICondition) ois.readObject();
						try {
							final ITransactionManager.IUpdateWhereProcedure procedure = (ITransactionManager.IUpdateWhereProcedure) ois.readObject();
							msg = new MessageUpdateWhere(epoch, baseStoreId, selectionFields, initialCondition, procedure);

							logMessage(msg);
						} catch (ClassNotFoundException e) {
							throw new IOException("Could not fetch update where procedure from data stream.", e);
						}
					} catch (ClassNotFoundException e) {
						throw new IOException("Could not fetch condition from data stream.", e);
					}
				} catch (ClassNotFoundException e) {
					throw new IOException("Could not fetch selection class from data stream.", e);
				}

				break;
			}

			// Epochs deleted event
			case 65538: {
				String branch = null;
				// A leading boolean says whether a branch name follows. When it is false, the
				// branch stays null.
				if (ois.readBoolean()) {
					branch = ois.readUTF();
				}
				final long fromEpoch = ois.readLong();
				final long toEpoch = ois.readLong();
				msg = new MessageEpochsDeleted(branch, fromEpoch, toEpoch);

				logMessage(msg);
				break;
			}

			// Delete branch event
			case 65539: {
				final String branch = ois.readUTF();
				msg = new MessageBranchDeleted(branch);

				logMessage(msg);
				break;
			}

			// Mark epoch event
			case 65540: {
				final long epochId = ois.readLong();
				msg = new MessageEpochMarked(epochId);

				logMessage(msg);
				break;
			}

			// Unmark epoch event
			case 65541: {
				final long epochId = ois.readLong();
				msg = new MessageEpochUnmarked(epochId);

				logMessage(msg);
				break;
			}

			default:
				throw new LogWriteException("Log event type not supported: " + msgType);
			}

			// msg is never null here, because every case either sets it or throws.
			return msg;

		} finally {
			readTimer.stop();
		}
	}

	/**
	 * Reads and forwards a single log entry
	 * @param ois input stream
	 * @param handler log event handler
	 * @throws IOException if an IO exception occurs
	 * @throws LogWriteException if a log read exception occurs
	 */
	protected void read(ObjectInputStream ois, ILogHandler handler) throws IOException, LogWriteException {
		// This calls read(ois) directly, so its exceptions, including EOFException, reach the
		// caller unwrapped.
		final ILogMessage msg = read(ois);
		msg.forward(handler);
	}

	@Override
	public void readAll(ILogHandler handler) throws IOException, LogWriteException {
		// Fetch all messages...
		try {
			// The loop ends only by an exception. End-of-file is treated as the normal end of the
			// log; any other exception propagates.
			while (true) {
				read(getOis(), handler);
			}
		} catch(EOFException e) {
			// ...and gently handle end-of-file exceptions
		}
	}

	/** Logs the message */
	protected void logMessage(ILogMessage msg) throws IOException {
		// Slow operation, only when the FINEST level is enabled
		if (LOGGER.isLoggable(Level.FINEST)) {
			// getOis() is the reason this method declares IOException.
			LOGGER.log(Level.FINEST, "Log message read from data stream " + getOis() + "\n" + msg);
		}
	}

	/** Makes sure that the schema was defined */
	protected void formatRequired() {
		// If we have not seen the format yet...
		if (this.format == null) {
			throw new IllegalStateException("Received log event before the schema has been defined.");
		}
	}

	@Override
	public void close() throws IOException {
		// Close the stream
		if(this.ois != null) {
			// Nothing is closed when no stream was given.
			this.ois.close();
		}
	}

	@Override
	public void rewind() throws IOException {
		throw new UnsupportedOperationException("This input log implementation does not support rewinding.");
	}
}
