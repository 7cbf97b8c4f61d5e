/*
 * Sends every log message to one CountingFileOutputLog at a time and asks the ILogFileSelector
 * whether a fresh file is due. That check happens when a transaction starts, and when a
 * dictionary, branch, epoch-deletion or epoch-mark message arrives while no file is open. Each new
 * file gets the stored schema format first, after the previous file has been closed. Commit and
 * rollback pass the current file's byte count to the selector's endTransaction; for
 * CountingLogFileSelector this releases the rotation block and feeds its size limit.
 */
package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.IOutputLog;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * As the name implies, this implementation handles log file rotation using a given ILogFileSelector.
 * 
 * A log file is open as soon as a metadata message is to be written (assuming one needs to be created
 * for the current time period). The file is closed whenever the log is closed.
 */
public class FileRotateOutputLog implements IOutputLog {

	protected static final Logger logger = MessagesDatastore.getLogger(FileRotateOutputLog.class);	
	protected final ILogFileSelector fileChooser;
	protected IDatastoreSchemaFormat schemaFormat;
	/**
	 * File that currently receives messages. It is null until the selector first returns a path,
	 * and afterwards it is replaced on each rotation but never cleared.
	 */
	protected CountingFileOutputLog currentFile;
	/**
	 * Starts true and turns false only once a file has been opened, so close() skips closeLog when
	 * no file was ever opened or the file is already closed.
	 */
	protected boolean logFileClosed = true;

	public FileRotateOutputLog(ILogFileSelector fileChooser) {
		this.fileChooser = fileChooser;
		if(this.fileChooser == null) {
			throw new NullPointerException("The file chooser cannot be null.");
		}
	}

	@Override
	public void setSchemaFormat(IDatastoreSchemaFormat schemaFormat) throws LogWriteException {
		// Does nothing at this point, will be written in new file later.
		if(this.schemaFormat != null && this.schemaFormat != schemaFormat) {
			throw new LogWriteException("Cannot set twice the schema format.");
		}

		this.schemaFormat = schemaFormat;
	}

	@Override
	public void startTransaction(long id, int[] storeIndexes) throws LogWriteException {
		// Passing true makes the selector count this transaction. CountingLogFileSelector refuses
		// to rotate while that count is non-zero, so the messages of a transaction stay in one
		// file.
		rotateIfNeeded(true);
		currentFile.startTransaction(id, storeIndexes);
	}

	protected void rotateIfNeeded(boolean forTransaction) throws LogWriteException {
		Path logPath = fileChooser.startFileIfNeeded(forTransaction);

		if (logPath != null) {
			doCreateLogFile(logPath);
		}
	}

	protected void doCreateLogFile(Path logPath) throws LogWriteException {
		logger.log(Level.INFO,"Rotating log, starting log file "+logPath.toString());

		// The outgoing file is closed before the new one is created, so at most one file is open
		// at a time.
		if (currentFile != null) {
			currentFile.closeLog();
		}

		try {
			// Refuses any path that already exists on disk instead of leaving that decision to the
			// file factory.
			if (logPath.toFile().exists()){
				throw new LogWriteException("Could not rotate log, the file '" + logPath + "' already exists.");
			}
			else {
				currentFile = createNewLogFile(logPath);
			}
		} catch (IOException e){
			throw new LogWriteException("Could not start log file '" + logPath + "'.",e);
		}

		// Every file must begin with the schema format, so a rotation that happens before
		// setSchemaFormat is refused.
		if(schemaFormat == null) {
			throw new LogWriteException("First message in logs should be the schema format.");
		}

		// Sets the schema format on the new log file.
		currentFile.setSchemaFormat(schemaFormat);
		logFileClosed = false;
	}

	/**
	 * Overridable factory for each rotated file. It is called only after the path has been found
	 * not to exist.
	 */
	protected CountingFileOutputLog createNewLogFile(Path logPath) throws IOException {
		return CountingFileOutputLog.newInstance(logPath);
	}
	
	protected void ensureHasFile() throws LogWriteException {
		if(currentFile != null) {
			return;
		}
		
		// false: opening this file is not tied to a transaction, so the selector's transaction
		// count stays unchanged.
		rotateIfNeeded(false);
	}

	@Override
	public void transactionCommitted(long id, Epoch epoch) throws LogWriteException {
		currentFile.transactionCommitted(id, epoch);
		// Reports the file size after the commit so the selector can compare it with its split
		// limit on the next startFileIfNeeded.
		fileChooser.endTransaction(currentFile.bytesWritten());
		
	}

	@Override
	public void flush() throws LogWriteException {
		if (currentFile != null){
			currentFile.flush();
		}
	}

	@Override
	public void transactionRolledBack(long id) throws LogWriteException {
		currentFile.transactionRolledBack(id);
		fileChooser.endTransaction(currentFile.bytesWritten());
	}

	@Override
	public void addRecords(long id, int storeIndex, IByteRecordBlock records)
			throws LogWriteException {
		// Like the other per-transaction writes, this requires that startTransaction has already
		// set currentFile.
		currentFile.addRecords(id, storeIndex, records);		
	}

	@Override
	public void removeRecords(long id, int storeIndex, IByteRecordBlock records) throws LogWriteException {
		currentFile.removeRecords(id, storeIndex, records);		
	}

	@Override
	public void removeWhere(long id, int storeIndex, ICondition where) throws LogWriteException {
		currentFile.removeWhere(id, storeIndex, where);		
	}

	@Override
	public void updateWhere(long id, int storeIndex, List<String> updatedFields, ICondition where, ITransactionManager.IUpdateWhereProcedure updater) throws LogWriteException {
		currentFile.updateWhere(id, storeIndex, updatedFields, where, updater);
	}

	@Override
	public void registerUpdateWhereTrigger(String triggerName, int triggerOrder, boolean isInsertUpdateTrigger, int baseStoreId, List<String> identifiers,
			ICondition where, ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException {
		currentFile.registerUpdateWhereTrigger(triggerName, triggerOrder, isInsertUpdateTrigger, baseStoreId, identifiers, where, updateProcedure);
	}

	@Override
	public void unregisterUpdateWhereTrigger(int baseStoreId,
			String triggerName, boolean isInsertUpdateTrigger) throws LogWriteException {
		currentFile.unregisterUpdateWhereTrigger(baseStoreId, triggerName, isInsertUpdateTrigger);
	}	

	@Override
	public void revertToVersion(long id) throws LogWriteException {
		currentFile.revertToVersion(id);
	}

	@Override
	public void updateDictionary(int storeIndex, int fromIndex, IKeysUpdate keysUpdate) throws LogWriteException {
		ensureHasFile();
		currentFile.updateDictionary(storeIndex, fromIndex, keysUpdate);
	}

	@Override
	public void deleteEpochs(String branchName, long minEpochId, long maxEpochId) throws LogWriteException {
		ensureHasFile();
		
		// If the selector returned no path, ensureHasFile leaves currentFile null and the message
		// is dropped.
		if(currentFile != null) {
			currentFile.deleteEpochs(branchName, minEpochId, maxEpochId);
		}
	}

	@Override
	public void deleteBranch(String branchName) throws LogWriteException {
		ensureHasFile();
		
		if(currentFile != null) {
			currentFile.deleteBranch(branchName);
		}
	}

	@Override
	public void closeLog() throws LogWriteException {
		if(currentFile != null) {
			currentFile.closeLog();
			// The flag changes only when a file exists; closing with no file leaves it true.
			logFileClosed = true;
		}
	}
	
	@Override
	public void close() throws IOException {
		try {
			if(!logFileClosed) {
				closeLog();
			}
		} catch(LogWriteException e) {
			// Fits the Closeable signature, which allows only IOException, by rethrowing the log
			// failure unchecked.
			throw new RuntimeException("Could not close " + FileRotateOutputLog.class.getName() + "."); 
		}
	}

	@Override
	public void forceWrite() throws LogWriteException {
		if (currentFile != null) {
			currentFile.forceWrite();
		}
	}

	@Override
	public void prepareCommit(long id, ITransactionInformation transactionInfo) throws LogWriteException {
		currentFile.prepareCommit(id, transactionInfo);
	}

	@Override
	public void doCommit(long id, IEpoch epoch) throws LogWriteException {
		currentFile.doCommit(id, epoch);
		// The two-phase commit also ends the selector's transaction, using the file size after the
		// commit record.
		fileChooser.endTransaction(currentFile.bytesWritten());	
	}

	@Override
	public void syncTransactionLog() throws LogWriteException {
		if(currentFile != null) {
			currentFile.syncTransactionLog();
		}		
	}

	@Override
	public void markEpoch(long epoch) throws LogWriteException {
	    ensureHasFile();
	    currentFile.markEpoch(epoch); 
	}

    @Override
    public void unmarkEpoch(long epoch) throws LogWriteException {
        ensureHasFile();
        currentFile.unmarkEpoch(epoch);
    }
}
