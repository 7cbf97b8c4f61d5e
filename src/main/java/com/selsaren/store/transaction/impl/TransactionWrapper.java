package com.selsaren.store.transaction.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.record.impl.AppendOnlyRecordBlock;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDrainedRecordBatch;
import com.selsaren.store.transaction.IRecordBatch;
import com.selsaren.store.transaction.IRecordHandler;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.ITransactionWrapper;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.AAtomicAgent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransactionWrapper extends AAtomicAgent implements ITransactionWrapper {

	private static final long serialVersionUID = 1L;

	protected static final Logger logger = MessagesDatastore.getLogger(TransactionWrapper.class);

	/**
	 * Guards both queues and the three conditions; batchTransactionLock is held for the whole
	 * drain and commit of a batch.
	 */
	protected final ReentrantLock lock = new ReentrantLock();

	protected final ReentrantLock batchTransactionLock = new ReentrantLock();

	protected final Condition notFull = lock.newCondition();

	protected final Condition notEmpty = lock.newCondition();

	protected final Condition isEmpty = lock.newCondition();

	protected static final AtomicInteger instanceCount = new AtomicInteger();

	protected static final IDrainedRecordBatch EMPTY = new EmptyDrainedRecordBatch();

	protected static final IRecordHandler DEFAULT_HANDLER = new NoopTupleHandler();

	/**
	 * Volatile so a switch of mode is seen by caller threads at once.
	 */
	protected volatile boolean synchronousModeEnabled = false;

	/**
	 * Limit on the number of records queued for each store and each side; see the wait rules in
	 * addAll and send.
	 */
	protected int queueSizeLimit = 100000;

	/**
	 * Minimum time in milliseconds between the starts of two batches; 0 means no pause between
	 * them.
	 */
	protected long batchFrequency = 0;

	protected Thread asyncSenderThread;

	protected final IRecordBatch insertBatch;

	protected final IRecordBatch removeBatch;

	protected volatile boolean asyncThreadRunning = true;

	protected final int storesCount;

	protected final ITransactionManager transactionManager;

	public TransactionWrapper(ITransactionManager transactionManager) {
		this(transactionManager, true);
	}

	public TransactionWrapper(ITransactionManager transactionManager, boolean start) {
		super();
		this.transactionManager = transactionManager;
		this.storesCount = transactionManager.getMetadata().getStoreCount();
		this.insertBatch = createBatch(transactionManager);
		this.removeBatch = createBatch(transactionManager);

		// With start false the caller must call init and start later, or asynchronous
		// contributions stay queued and never commit.
		if (start) {
			try {
				init(null);
				start();
			} catch (AgentException e) {
				onAgentStartFailed(e);
			}
		}
	}

	/**
	 * Stops any sender thread already begun, so a failed start leaves no thread running.
	 */
	protected void onAgentStartFailed(AgentException ex) {
		logger.log(Level.SEVERE, "Cannot start the asynchronous transaction processing thread");

		stopDaemonThread();
	}

	/**
	 * A {@link ITransactionWrapper} cannot be used to manage the
	 * transaction boundaries of the wrapped {@link TransactionManager}
	 * so this method throws {@link UnsupportedOperationException}.
	 */
	@Override
	public ITransactionManager asTransactionManager() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("A transaction wrapper automatically manages the boundaries of transactions"
				+ " and cannot be controlled directly as a " + ITransactionManager.class.getName());
	}

	public String getType() {
		return TransactionWrapper.class.getSimpleName();
	}

	// Configuration

	@Override
	public void setQueueSizeLimit(int queueSizeLimit) {
		this.queueSizeLimit = queueSizeLimit;
	}

	@Override
	public void setSynchronousModeEnabled(boolean enabled) {
		this.synchronousModeEnabled = enabled;
	}

	@Override
	public void setBatchFrequency(long frequency) {
		this.batchFrequency = frequency;
	}

	// ITransactionWrapper

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return transactionManager.getMetadata();
	}

	@Override
	public void add(String storeName, Object... tuple) {
		add(transactionManager.getMetadata().getStoreId(storeName), tuple);
	}

	@Override
	public void add(final int storeId, Object[] tuple) {
		// A null tuple is ignored, as is a null or empty collection in addAll.
		if (tuple == null) {
			return; // do nothing
		}

		addAll(storeId, Collections.singleton(tuple));
	}

	@Override
	public void addAll(String storeName, Collection<Object[]> tuples) {
		addAll(transactionManager.getMetadata().getStoreId(storeName), tuples);
	}

	@Override
	public void addAll(final int storeId, Collection<Object[]> objectsToAdd) {
		if (objectsToAdd == null || objectsToAdd.isEmpty()) {
			return; // do nothing
		}

		final IWritableByteRecordBlock records = transformToRecords(storeId, objectsToAdd, false);

		// In synchronous mode the records are committed in the caller's thread at once and the
		// queues are bypassed.
		if (synchronousModeEnabled) {
			doTransaction(new SingleStoreDrainedRecordBatch(storeId, records), EMPTY);
		} else {
			// objectsToAdd cannot be null here, because null was rejected above.
			final int toAddSize = objectsToAdd == null ? 0 : objectsToAdd.size();
			if (toAddSize > queueSizeLimit) {
				logger.log(Level.WARNING, "Received batch contribution of size " + toAddSize
						+ " that is over the configured batch size of " + queueSizeLimit);
			}

			lock.lock();
			try {
				// A batch that finds this store's queue empty is always accepted, even if it
				// exceeds queueSizeLimit on its own, so an oversized batch cannot wait forever.
				// For example, with a limit of 100000, 90000 queued and 20000 arriving, the caller
				// waits for the next drain.
				while ((!insertBatch.isEmpty(storeId)) && queueSizeLimit < insertBatch.size(storeId) + toAddSize) {
					notFull.await();
				}
				addToBatches(storeId, records, null);

				// Wakes the sender thread waiting in drainAndCommitOrders.
				notEmpty.signalAll();
			} catch (InterruptedException e) {
				throw new QuartetRuntimeException("Contribution interrupted.", e);
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void remove(String storeName, Object... key) throws DatastoreTransactionException {
		remove(transactionManager.getMetadata().getStoreId(storeName), key);
	}

	@Override
	public void remove(final int storeId, final Object[] objectToRemove) {
		if (objectToRemove == null) {
			return; // do nothing
		}

		removeAll(storeId, Collections.singleton(objectToRemove));
	}

	@Override
	public void removeAll(String storeName, Collection<Object[]> keys)
			throws DatastoreTransactionException {
		removeAll(transactionManager.getMetadata().getStoreId(storeName), keys);
	}

	@Override
	public void removeAll(final int storeId, Collection<Object[]> objectsToRemove) {
		if (objectsToRemove == null || objectsToRemove.isEmpty()) {
			return; // do nothing
		}

		final IWritableByteRecordBlock records = transformToRecords(storeId, objectsToRemove, true);

		if (synchronousModeEnabled) {
			doTransaction(
					EMPTY,
					new SingleStoreDrainedRecordBatch(storeId, records));
		} else {
			final int toRemoveSize = objectsToRemove == null ? 0 : objectsToRemove.size();
			if (toRemoveSize > queueSizeLimit) {
				logger.log(Level.WARNING, "The batch of size " + toRemoveSize + " exceeds the maximum size of the queue " + queueSizeLimit);
			}

			lock.lock();
			try {
				// Same rule as for inserts: an empty removal queue always accepts the batch,
				// whatever its size.
				while ((!removeBatch.isEmpty(storeId)) && queueSizeLimit < removeBatch.size(storeId) + toRemoveSize) {
					notFull.await();
				}
				addToBatches(storeId, null, records);
				notEmpty.signalAll();
			} catch (InterruptedException e) {
				throw new QuartetRuntimeException("Removal interrupted.", e);
			} finally {
				lock.unlock();
			}

		}
	}

	@Override
	public void send(String storeName, List<Object[]> tuplesToAdd, List<Object[]> tuplesToRemove) {
		send(transactionManager.getMetadata().getStoreId(storeName), tuplesToAdd, tuplesToRemove);
	}

	public void send(int storeId, List<Object[]> tuplesToAdd, List<Object[]> tuplesToRemove) {

		final IWritableByteRecordBlock recordsToAdd = transformToRecords(storeId, tuplesToAdd, false);
		final IWritableByteRecordBlock recordsToRemove = transformToRecords(storeId, tuplesToRemove, true);

		if (synchronousModeEnabled) {

			// A null block for either side is replaced by EMPTY; nothing is committed if both
			// lists are null or empty.
			if ((tuplesToAdd != null && !tuplesToAdd.isEmpty())
					|| (tuplesToRemove != null && !tuplesToRemove.isEmpty())) {
				doTransaction(
						recordsToAdd != null ? new SingleStoreDrainedRecordBatch(storeId, recordsToAdd) : EMPTY,
						recordsToRemove != null ? new SingleStoreDrainedRecordBatch(storeId, recordsToRemove) : EMPTY);
			}
		} else {
			final int objectsToAddSize = tuplesToAdd == null ? 0 : tuplesToAdd.size();
			final int objectsToRemoveSize = tuplesToRemove == null ? 0 : tuplesToRemove.size();

			if (objectsToAddSize > queueSizeLimit) {
				logger.log(Level.WARNING, "The batch of size " + tuplesToAdd.size() + " exceeds the maximum size of the queue " + queueSizeLimit);
			}

			if (objectsToRemoveSize > queueSizeLimit) {
				logger.log(Level.WARNING, "The batch of size " + tuplesToRemove.size() + " exceeds the maximum size of the queue " + queueSizeLimit);
			}

			lock.lock();
			try {
				// Waits while either queue is over the limit, so the adds and removals of one call
				// are queued together and end up in the same drain.
				while (((!insertBatch.isEmpty(storeId)) && queueSizeLimit < insertBatch.size(storeId) + objectsToAddSize)
						|| (!removeBatch.isEmpty(storeId) && queueSizeLimit < removeBatch.size(storeId) + objectsToRemoveSize)) {
					notFull.await();
				}

				addToBatches(storeId, recordsToAdd, recordsToRemove);
				notEmpty.signalAll();
			} catch (InterruptedException e) {
				throw new QuartetRuntimeException("Removal interrupted.", e);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Drains both queues and commits them in the calling thread, holding both locks so no
	 * contribution or batch transaction interleaves.
	 */
	protected void flush() {
		try {
			lock.lock();
			batchTransactionLock.lock();

			final IDrainedRecordBatch batchedInserts = insertBatch.drain();
			final IDrainedRecordBatch batchedRemovals = removeBatch.drain();
			// Drained queues are empty, so producers and waitForEmptyQueue can go on.
			isEmpty.signalAll();
			notFull.signalAll();

			if (!batchedInserts.isEmpty() || !batchedRemovals.isEmpty()) {
				// Do the transaction for the batch contribution.
				doTransaction(batchedInserts, batchedRemovals);
			}

		} finally {
			lock.unlock();
			batchTransactionLock.unlock();
		}
	}

	@Override
	public void doSynchronousTransaction(String storeName, List<Object[]> objectsToAdd, List<Object[]> objectsToRemove) {
		doSynchronousTransaction(transactionManager.getMetadata().getStoreId(storeName), objectsToAdd, objectsToRemove);
	}

	/**
	 * Drains and commits whatever is queued before applying the given records, so they are applied
	 * after every earlier contribution. Both locks stay held throughout, so no contribution or
	 * batch transaction can interleave.
	 */
	public void doSynchronousTransaction(int storeId, List<Object[]> objectsToAdd, List<Object[]> objectsToRemove) {
		final IWritableByteRecordBlock recordsToAdd = transformToRecords(storeId, objectsToAdd, false);
		final IWritableByteRecordBlock recordsToRemove = transformToRecords(storeId, objectsToRemove, true);

		try {
			// prevent contribution and batch transaction
			lock.lock();
			batchTransactionLock.lock();

			// next batch has to wait
			final IDrainedRecordBatch batchedInserts = insertBatch.drain();
			final IDrainedRecordBatch batchedRemovals = removeBatch.drain();

			isEmpty.signalAll();
			notFull.signalAll();

			if (!batchedInserts.isEmpty() || !batchedRemovals.isEmpty()) {
				// there is something to process, then process it
				doTransaction(batchedInserts, batchedRemovals);
			}

			// process the provided records
			doTransaction(
					recordsToAdd != null ? new SingleStoreDrainedRecordBatch(storeId, recordsToAdd) : EMPTY,
					recordsToRemove != null ? new SingleStoreDrainedRecordBatch(storeId, recordsToRemove) : EMPTY);
		} finally {
			// release lock
			lock.unlock();
			batchTransactionLock.unlock();
		}
	}

	/**
	 * Either block may be null, in which case that queue is left unchanged.
	 */
	protected void addToBatches(int storeId, IWritableByteRecordBlock recordsToAdd, IWritableByteRecordBlock recordsToRemove) {
		if (recordsToAdd != null) {
			insertBatch.addAll(storeId, recordsToAdd);
		}
		if (recordsToRemove != null) {
			removeBatch.addAll(storeId, recordsToRemove);
		}
	}

	protected IWritableByteRecordBlock transformToRecords(
			int storeId, Collection<? extends Object[]> tuples, boolean onlyKeyFields) {
		// Null or empty input gives null rather than an empty block; callers check for null.
		final int numTuples = tuples == null ? 0 : tuples.size();
		final IWritableByteRecordBlock records;
		if (numTuples == 0) {
			records = null;
		} else {
			IStoreFormat storeFormat = transactionManager.getMetadata().getStoreMetadata(storeId).getStoreFormat();
			records = new AppendOnlyRecordBlock(numTuples, storeFormat.getRecordFormat());
			transactionManager.transformToRecords(
					storeFormat,
					onlyKeyFields,
					tuples,
					records,
					0);
		}
		return records;
	}

	protected IRecordBatch createBatch(ITransactionManager transactionManager) {
		return new RecordBatch(transactionManager);
	}

	/**
	 * Returns once both queues are empty and any transaction already draining has finished. Taking
	 * and releasing batchTransactionLock blocks until the sender thread's current doTransaction
	 * completes.
	 */
	protected void waitForEmptyQueue() throws InterruptedException {
		lock.lock();
		try {
			while (!insertBatch.isEmpty() || !removeBatch.isEmpty()) {
				isEmpty.await();
			}
			try {
				batchTransactionLock.lock();
			} finally {
				batchTransactionLock.unlock();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the sorted union of two store id arrays, with duplicates removed; a null side
	 * returns the other array unchanged. Every id must lie in [0, maxId). For example, lid {2,0},
	 * rid {0,3} and maxId 4 give {0,2,3}.
	 */
	protected static int[] mergeIds(int maxId, int[] lid, int[] rid) {
		if (rid == null) {
			return lid;
		} else if (lid == null) {
			return rid;
		}

		final boolean[] b = new boolean[maxId];
		int size = 0;

		for (int i : lid) {
			if (!b[i]) {
				size++;
				b[i] = true;
			}
		}

		for (int i : rid) {
			if (!b[i]) {
				size++;
				b[i] = true;
			}
		}

		final int[] result = new int[size];

		for (int i = 0, k = 0; i < maxId; i++) {
			if (b[i]) {
				result[k++] = i;
			}
		}

		return result;
	}

	/**
	 * Applies the input add and removal batches to the wrapped {@link TransactionManager}
	 * within a single transactional operation.
	 *
	 * @param batchAdd the insertion batch to add
	 * @param batchRemove the removal batch to add
	 */
	protected void doTransaction(IDrainedRecordBatch batchAdd, IDrainedRecordBatch batchRemove) {
		final ITransactionManager transactionManager = this.transactionManager;
		// A null result means neither batch names a store, so the transaction is started without
		// restricting it to particular stores.
		final int[] storeIds = mergeIds(storesCount, batchAdd.getStoreIds(), batchRemove.getStoreIds());

		try {
			if (storeIds == null) {
				transactionManager.startTransaction();
			} else {
				transactionManager.startTransaction(storeIds);
			}
		} catch (DatastoreTransactionException e) {
			// On failure no transaction is open, so the records of both batches are dropped and
			// nothing is rolled back.
			onStartTransactionFailure(storeIds, batchAdd, batchRemove, e);

			// Leave the transaction
			return;
		}

		// Applies the record handler on the drained batches
		// Only apply the record handler on modified stores
		if (storeIds != null) {
			// The handler may return several blocks, or none, for each side; only its output is
			// written to the store, not the raw drained records.
			for (final int storeId : storeIds) {
				try {
					final IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> afterHandler = getWithinTransactionHandler().process(batchAdd.get(storeId), batchRemove.get(storeId));

					if (afterHandler.getLeft() != null) {
						for (IByteRecordBlock records : afterHandler.getLeft()) {
							transactionManager.addRecords(storeId, records);
						}
					}

					if (afterHandler.getRight() != null) {
						for (IByteRecordBlock records : afterHandler.getRight()) {
							transactionManager.removeRecords(storeId, records);
						}
					}

				} catch (Exception e) {
					// A false result means the transaction was rolled back or abandoned, so it
					// must not be committed.
					if (!onStoreModificationFailure(storeId, batchAdd, batchRemove, e)) {
						return; // Leave the transaction
					}
				}
			}
		}

		// Commit and generate the transaction information
		try {
			final IDatastoreSchemaTransactionInformation info = transactionManager.commitTransaction();

			afterTransactionCommit(info);
		} catch (DatastoreTransactionException e) {
			onCommitFailure(storeIds, batchAdd, batchRemove, e);
		}
	}

	/**
	 * Called when the wrapped {@link TransactionManager} could not start the transaction
	 *
	 * @param storeIds the indices of the stores the transaction was started on
	 * @param batchAdd the add record batch
	 * @param batchRemove the remove record batch
	 * @param ex the exception thrown while starting the transaction
	 */
	protected void onStartTransactionFailure(
			int[] storeIds, IDrainedRecordBatch batchAdd, IDrainedRecordBatch batchRemove,
			DatastoreTransactionException ex) {
		logger.log(Level.SEVERE, "Could not start transaction.", ex);
	}

	/**
	 * Called when an exception is thrown at store <code>storeId</code> while handling <code>batchAdd</code>
	 * and <code>batchRemove</code>.<br/>
	 * <br/>
	 * Rollback the transaction and return <code>false</code>, causing the
	 * {@link TransactionWrapper} to leave the transaction.
	 *
	 * @param storeId the index of the store
	 * @param batchAdd the add record batch
	 * @param batchRemove the remove record batch
	 * @param e the exception thrown while modifying store
	 * @return <code>false</code> if the transaction should be ignored,
	 *         <code>true</code> if it should be committed anyway
	 */
	protected boolean onStoreModificationFailure(int storeId, IDrainedRecordBatch batchAdd, IDrainedRecordBatch batchRemove, Exception e) {
		try {
			// A failed rollback leaves the manager in an unknown state, so the sender thread is
			// stopped and no further batches are processed.
			logger.log(Level.WARNING, "Exception while modifying store " + storeId + ", rollbacking.", e);
			transactionManager.rollbackTransaction();
			return false;
		} catch (DatastoreTransactionException te) {
			logger.log(Level.WARNING, "Could not rollback last transaction, stoping transaction wrapper.");
			asyncThreadRunning = false;
			final Thread sender = asyncSenderThread;
			if (sender != null) {
				sender.interrupt();
			}
			return false;
		}
	}

	/**
	 * Called when the wrapped {@link TransactionManager} fails to commit the current transaction.<br/>
	 * <br/>
	 * If the thrown exception is not an instance of {@link DatastoreTransactionException} a new one will
	 * be created.<br/>
	 * The thrown exception is then forwarded to the {@link #onTransactionFailed(DatastoreTransactionException)}
	 * callback.
	 *
	 * @param storeIds the indices of the stores modified by the transaction
	 * @param batchAdd the add record batch
	 * @param batchRemove the remove record batch
	 * @param ex the exception thrown while committing the transaction
	 */
	protected void onCommitFailure(int[] storeIds, IDrainedRecordBatch batchAdd, IDrainedRecordBatch batchRemove, Exception ex) {
		// Wraps other exception types so onTransactionFailed always gets a
		// DatastoreTransactionException.
		DatastoreTransactionException tex = (ex instanceof DatastoreTransactionException)
				? (DatastoreTransactionException) ex
				: new DatastoreTransactionException(ex);

		onTransactionFailed(tex);
	}

	protected void doStart(IAgent.State previousState) throws AgentException {
		startDaemonThread();
	}

	protected void doPause(IAgent.State previousState) throws AgentException {
		stopDaemonThread();
	}

	/**
	 * Resume initializes again and starts a new sender thread, because pausing stopped the old
	 * one.
	 */
	protected void doResume(IAgent.State previousState) throws AgentException {
		doInit(previousState, properties);
		doStart(IAgent.State.INIT);
	}

	protected void doStop(IAgent.State previousState) throws AgentException {
		stopDaemonThread();
	}

	/**
	 * The thread is a daemon, so it does not keep the JVM alive; each instance gets a distinct
	 * thread name from the shared counter.
	 */
	protected void startDaemonThread() {
		asyncSenderThread = new Thread(
				new SendObjectsTask(),
				"pivot-transactions-wrapper-" + instanceCount.getAndIncrement());
		asyncThreadRunning = true;
		asyncSenderThread.setDaemon(true);
		asyncSenderThread.start();
	}

	/**
	 * Repeats the flag clear and the interrupt until the thread has exited, because an interrupt
	 * can be consumed inside a transaction; this blocks the caller until it dies. It must not be
	 * called from the sender thread itself, or it would wait forever.
	 */
	protected void stopDaemonThread() {
		// Stop the thread as soon as possible
		while ((asyncSenderThread != null) && asyncSenderThread.isAlive()) {
			asyncThreadRunning = false;
			asyncSenderThread.interrupt();
			Thread.yield();
		}

		asyncSenderThread = null;
	}

	protected class SendObjectsTask implements Runnable {

		protected long batchElapsedTime;

		@Override
		public void run() {
			try {
				while (true) {
					// Thread.interrupted clears the flag, so the loop exits at once without the
					// interrupt status being checked again.
					if (Thread.interrupted() || (TransactionWrapper.this.asyncThreadRunning == false)) {
						break; // Exit the nominal execution loop
					}
					drainAndCommitOrders();

					// Sleeps only for the part of the period the last batch did not use. For
					// example, with batchFrequency 500 and a 200 ms batch, it sleeps 300 ms; a
					// batch of 500 ms or more is followed by no pause.
					if (batchFrequency > batchElapsedTime) {
						Thread.sleep(batchFrequency - batchElapsedTime);
					}
				}
			} catch (InterruptedException e) {
				// During a deliberate stop the interrupt is expected, so it is logged only when
				// the stop was not requested.
				if (asyncThreadRunning) {
					logger.log(Level.WARNING, "Transaction wrapper was interrupted.", e);
				}
			} catch (Exception e) {
				// Any other exception ends the sender thread, so queued contributions are no
				// longer drained.
				logger.log(Level.SEVERE,
						"An unexpected Exception was thrown during a transaction, Transaction wrapper is stopping", e);
			}
			if (!asyncThreadRunning) {
				logger.log(Level.INFO, "Transaction wrapper has been stopped");
			}
		}

		/**
		 * Waits until something is queued, then drains both batches under lock, so inserts and
		 * removals queued together go into the same transaction. The drain lock is released before
		 * the transaction runs so producers can refill the queues, while batchTransactionLock
		 * stays held until the commit ends. The finally block releases whichever locks are still
		 * held when an exception or interrupt escapes.
		 */
		private void drainAndCommitOrders() throws InterruptedException {
			try {
				lock.lock();
				while (insertBatch.isEmpty() && removeBatch.isEmpty()) {
					notEmpty.await();
				}
				batchTransactionLock.lock();
				final long batchStartTime = System.currentTimeMillis();
				final IDrainedRecordBatch objectsToAdd = insertBatch.drain();
				final IDrainedRecordBatch keysToRemove = removeBatch.drain();
				isEmpty.signalAll();
				notFull.signalAll();
				lock.unlock();

				if ((objectsToAdd != null && !objectsToAdd.isEmpty())
						|| (keysToRemove != null && !keysToRemove.isEmpty())) {
					// Do the transaction for the batch contribution.
					doTransaction(objectsToAdd, keysToRemove);
				}

				batchTransactionLock.unlock();
				batchElapsedTime = System.currentTimeMillis() - batchStartTime;

			} finally {

				// Reached holding lock only when the wait or the drain threw; waiters are woken
				// again if the queues are empty so they are not left blocked.
				if (lock.isHeldByCurrentThread()) {
					if (insertBatch.isEmpty() && removeBatch.isEmpty()) {
						isEmpty.signalAll();
						notFull.signalAll();
					}
					lock.unlock();

				}
				if (batchTransactionLock.isHeldByCurrentThread()) {
					batchTransactionLock.unlock();
				}
			}
		}

	}

	/**
	 * Called after a successful transaction commit
	 *
	 * @param transactionInfo the information of the commited transaction
	 */
	protected void afterTransactionCommit(IDatastoreSchemaTransactionInformation transactionInfo) {
		// Let subclasses handle
	}

	/**
	 * Called if the transaction could not be committed.<br/>
	 * Default implementation just ignores the exception.
	 *
	 * @param ex the exception thrown when committing the transaction
	 */
	protected void onTransactionFailed(DatastoreTransactionException ex) {
		// Let subclasses override
	}

	/**
	 * Returns the record handler used to modify the {@link TransactionManager} within
	 * the transactional operation.
	 *
	 * @return the {@link IRecordHandler} to use.
	 */
	protected IRecordHandler getWithinTransactionHandler() {
		return DEFAULT_HANDLER;
	}

}
