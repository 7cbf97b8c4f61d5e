package com.selsaren.store.log.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/**
 * {@link ILogHandler} forwarding all the queries to a delegate but skipping the record additions,
 * removals and remove-where messages related to the specified stores.
 *
 *
 */
public class SkipStoresLogHandler implements ILogHandler {

	/** The log to which messages are forwarded. */
	protected final ILogHandler delegate;

	/** Names of the store to skip. */
	protected final List<String> storesToSkip;

	/** IDs of the store to skip. */
	protected final TIntSet storeIdsToSkip;

	/**
	 * Constructor.
	 *
	 * @param delegate The log to which messages are forwarded.
	 * @param storesToSkip Names of the stores to skip.
	 */
	public SkipStoresLogHandler(ILogHandler delegate, List<String> storesToSkip) {
		this.delegate = delegate;
		this.storesToSkip = storesToSkip;
		this.storeIdsToSkip = new TIntHashSet();
	}

	@Override
	public void setSchemaFormat(IDatastoreSchemaFormat schemaFormat) throws LogWriteException {
		delegate.setSchemaFormat(schemaFormat);

		if (storesToSkip != null) {
			for (int i = 0; i < schemaFormat.getStoreCount(); ++i) {
				final String storeName = schemaFormat.getStoreFormat(i).getStoreName();
				if (storesToSkip.contains(storeName)) {
					storeIdsToSkip.add(i);
				}
			}
		}

	}

	@Override
	public void addRecords(long txId, int storeId, IByteRecordBlock block) throws LogWriteException {
		if (!storeIdsToSkip.contains(storeId)) {
			delegate.addRecords(txId, storeId, block);
		}
	}

	@Override
	public void removeRecords(long txId, int storeId, IByteRecordBlock block) throws LogWriteException {
		if (!storeIdsToSkip.contains(storeId)) {
			delegate.removeRecords(txId, storeId, block);
		}
	}

	@Override
	public void removeWhere(long txId, int storeId, ICondition condition) throws LogWriteException {
		if (!storeIdsToSkip.contains(storeId)) {
			delegate.removeWhere(txId, storeId, condition);
		}
	}

	@Override
	public void transactionCommitted(long txId, Epoch epoch) throws LogWriteException {
		delegate.transactionCommitted(txId, epoch);
	}

	@Override
	public void transactionRolledBack(long txId) throws LogWriteException {
		delegate.transactionRolledBack(txId);

	}

	@Override
	public void updateDictionary(int dic, int size, IKeysUpdate keysUpdater) throws LogWriteException {
		delegate.updateDictionary(dic, size, keysUpdater);
	}

	@Override
	public void closeLog() throws LogWriteException {
		delegate.closeLog();
	}

	@Override
	public void flush() throws LogWriteException {
		delegate.flush();
	}

	@Override
	public void deleteEpochs(String branch, long startId, long endId) throws LogWriteException {
		delegate.deleteEpochs(branch, startId, endId);
	}

	@Override
	public void deleteBranch(String branch) throws LogWriteException {
		delegate.deleteBranch(branch);
	}

	@Override
	public void startTransaction(long txId, final int[] storeIds) throws LogWriteException {
		delegate.startTransaction(txId, storeIds);
	}

	@Override
	public void revertToVersion(long epochId) throws LogWriteException {
		delegate.revertToVersion(epochId);
	}

	@Override
	public void updateWhere(long txId, int baseStoreId, List<String> updatedFields, ICondition condition, ITransactionManager.IUpdateWhereProcedure updateProcedure) throws LogWriteException {
		delegate.updateWhere(txId, baseStoreId, updatedFields, condition, updateProcedure);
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
		delegate.registerUpdateWhereTrigger(triggerName, priority, insertionTimeTrigger, baseStoreId, updatedFields, condition, updateProcedure);
	}

	@Override
	public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) throws LogWriteException {
		delegate.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
	}

	@Override
	public void prepareCommit(long txId, ITransactionInformation transactionInformation) throws LogWriteException {
		delegate.prepareCommit(txId, transactionInformation);
	}

	@Override
	public void doCommit(long txId, IEpoch epoch) throws LogWriteException {
		delegate.doCommit(txId, epoch);
	}

	@Override
	public void syncTransactionLog() throws LogWriteException {
		delegate.syncTransactionLog();
	}

	@Override
	public void markEpoch(long epochId) throws LogWriteException {
		delegate.markEpoch(epochId);
	}

	@Override
	public void unmarkEpoch(long epochId) throws LogWriteException {
		delegate.unmarkEpoch(epochId);
	}
}
