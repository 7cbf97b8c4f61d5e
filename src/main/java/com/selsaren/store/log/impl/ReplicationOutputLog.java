package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * {@link FileRotateOutputLog} that tells an {@link IMasterReplicationHandler} which type of message is
 * about to be logged before each logged operation.
 */
public class ReplicationOutputLog extends FileRotateOutputLog {

	/** Node handler against which the log will wait for acknowledgement. */
	protected final IMasterReplicationHandler masterHandler;

	/**
	 * Constructor
	 */
	public ReplicationOutputLog(ILogFileSelector fileChooser, IMasterReplicationHandler masterHandler) {
		super(fileChooser);
		if (masterHandler == null)
			throw new NullPointerException("MasterHandler could not be null");

		this.masterHandler = masterHandler;
	}

	@Override
	public void setSchemaFormat(IDatastoreSchemaFormat schemaFormat) throws LogWriteException {
		masterHandler.expect(16);
		super.setSchemaFormat(schemaFormat);
	}

	@Override
	public void startTransaction(long txId, int[] storeIds) throws LogWriteException {
		flush();
		masterHandler.expect(256);
		super.startTransaction(txId, storeIds);
	}

	@Override
	protected CountingFileOutputLog createNewLogFile(Path target) throws IOException {
		return CountingFileOutputLog.newInstance(target, masterHandler);
	}

	@Override
	public void transactionCommitted(long txId, Epoch epoch) throws LogWriteException {
		super.transactionCommitted(txId, epoch);
	}

	@Override
	public void transactionRolledBack(long txId) throws LogWriteException {
		masterHandler.expect(258);
		super.transactionRolledBack(txId);
	}

	@Override
	public void addRecords(long txId, int storeId, IByteRecordBlock block) throws LogWriteException {
		masterHandler.expect(4096);
		super.addRecords(txId, storeId, block);
	}

	@Override
	public void removeRecords(long txId, int storeId, IByteRecordBlock block) throws LogWriteException {
		masterHandler.expect(4097);
		super.removeRecords(txId, storeId, block);
	}

	@Override
	public void removeWhere(long txId, int storeId, ICondition condition) throws LogWriteException {
		masterHandler.expect(4098);
		super.removeWhere(txId, storeId, condition);
	}

	@Override
	public void updateWhere(long txId, int baseStoreId, List<String> updatedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException {
		masterHandler.expect(4101);
		super.updateWhere(txId, baseStoreId, updatedFields, condition, updateProcedure);
	}

	@Override
	public void registerUpdateWhereTrigger(
			String triggerName,
			int priority,
			boolean insertionTimeTrigger,
			int baseStoreId,
			List<String> updatedFields,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException {
		masterHandler.expect(4102);
		super.registerUpdateWhereTrigger(triggerName, priority, insertionTimeTrigger, baseStoreId, updatedFields, condition, updateProcedure);
	}

	@Override
	public void unregisterUpdateWhereTrigger(
			int storeId,
			String triggerName,
			boolean insertionTimeTrigger) throws LogWriteException {
		masterHandler.expect(4103);
		super.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
	}

	@Override
	public void revertToVersion(long epochId) throws LogWriteException {
		masterHandler.expect(4100);
		super.revertToVersion(epochId);
	}

	@Override
	public void updateDictionary(int dic, int size, IKeysUpdate keysUpdater) throws LogWriteException {
		masterHandler.expect(65536);
		super.updateDictionary(dic, size, keysUpdater);
	}

	@Override
	public void closeLog() throws LogWriteException {
		masterHandler.expect(17);
		super.closeLog();
	}

	@Override
	public void prepareCommit(long txId, ITransactionInformation transactionInformation) throws LogWriteException {
		masterHandler.expect(8192);
		super.prepareCommit(txId, transactionInformation);
	}

	@Override
	public void doCommit(long txId, IEpoch epoch) throws LogWriteException {
		masterHandler.expect(8193);

		super.doCommit(txId, epoch);
	}

	@Override
	public void syncTransactionLog() throws LogWriteException {
		super.syncTransactionLog();
		masterHandler.awaitMessagesAcknowledgment();
	}

	@Override
	public void deleteEpochs(String branchName, long startEpochId, long endEpochId) throws LogWriteException {
		masterHandler.expect(65538);

		super.deleteEpochs(branchName, startEpochId, endEpochId);
	}

	@Override
	public void deleteBranch(String branchName) throws LogWriteException {
		masterHandler.expect(65539);

		super.deleteBranch(branchName);
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Stop the master replication handler even if closing the log failed.
			masterHandler.stop();
		}
	}

	public void createNewLogFileToReplaceMaster() throws LogWriteException {
		Path logFile = fileChooser.startFile();
		if (logFile != null)
			doCreateLogFile(logFile);
	}

}
