/*
 * Wraps one StoreBase, built from the constructor arguments, and delegates metadata, partition
 * lookup, trigger registration and dictionary access to it. Work on every partition is expressed
 * as StoreBase.IPartitionAction objects and handed to the base's doForEachPartition or
 * submitForEachPartition. The submit form also takes a CountedCompleter that the caller supplies
 * or, in destroy, creates. A new StoreVersion is assembled from each partition's most recent
 * version at the given epoch. Before a transaction's commit is prepared, the superclass hook runs
 * first and then the base's prepareCommit.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.impl.Chunks;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.dic.IDictionary;
import com.selsaren.index.IIndexBank;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.pool.impl.ThreadPoolProvider;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.NumaNodeUtil;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.util.impl.CompletionSync;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * Main implementation of the multiversioned {@link IMultiVersionStore}.
 */
public class MultiVersionStore extends AAsyncTransactionalMultiVersion<StoreBase, StoreTransaction, StoreVersion> implements
        IMultiVersionStore, ICompressibleMultiVersion {

    /** Class logger. */
    protected static final Logger logger = MessagesDatastore.getLogger(MultiVersionStore.class);

    /**
     * Uses the default collaborators: an empty parser map and a keyed index bank over the format.
     * Records go into row record sets with the default chunk size, and partitioning is constant
     * with an identity NUMA selector. Commit-time update is off, the default duplicate-key and
     * unknown-key listeners apply, the dictionary provider is null and the properties are empty.
     */
    public MultiVersionStore(int id, final IStoreFormat storeFormat) {
        this(id, storeFormat, Collections.emptyMap(), new KeyedStoreIndexBank(storeFormat),
                new RowStoreRecordSetFactory(storeFormat.getRecordFormat(), Chunks.DEFAULT_CHUNK_SIZE, null),
                ConstantPartitioning.INSTANCE,
                new ThreadPoolProvider.StoreThreadPoolFactory(new NumaNodeUtil.IdentityNumaNodeSelector(ConstantPartitioning.INSTANCE)),
                false,
                StoreDescriptionBuilder.ADuplicateKeyWithinTransactionListener.DEFAULT_DUPLICATE_KEY_LISTENER,
                StoreDescriptionBuilder.ARemoveUnknowKeyListener.DEFAULT_REMOVE_UNKNOWN_KEY_LISTENER,
                null,
                new Properties());
    }

    /**
     * Constructor
     *
     * @param id                      ID of the store
     * @param storeFormat             shape of the data in the store
     * @param parserByNullValue       parsers of the store
     * @param indexBank               index bank definition
     * @param factory                 generator of record sets that store the data of the store
     * @param partitioning            partitioning strategy of the store
     * @param poolFactory             generator of thread pools
     * @param commitTimeUpdate        true to update records only if the new values differ from the existing ones
     * @param duplicateInTransaction  listener behavior on detection of duplicate entries in a single transaction
     * @param removeUnknowKeyListener listener behavior on detection of trying to removing non-existing keys
     * @param dictionaryProvider      provider of dictionaries for columns of data that are backed by dictionaries
     * @param prop                    properties of the store.
     */
    public MultiVersionStore(
            final int id,
            final IStoreFormat storeFormat,
            final Map<String, String> parserByNullValue,
            final IIndexBank indexBank,
            final IPartitionContentFactory<IMultiVersionRecordSet> factory,
            final IPartitioning partitioning,
            final IPartitionThreadPoolFactory poolFactory,
            final boolean commitTimeUpdate,
            final IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateInTransaction,
            final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknowKeyListener,
            final Records.IDictionaryProvider dictionaryProvider,
            final Properties prop) {
        // The freshly built StoreBase is handed to the superclass, and later code reads it through
        // the inherited base field.
        super(new StoreBase(id,
                storeFormat,
                parserByNullValue,
                indexBank,
                factory,
                partitioning,
                poolFactory,
                commitTimeUpdate,
                duplicateInTransaction,
                removeUnknowKeyListener,
                dictionaryProvider,
                prop));
        // The back-link can only be set here, because Java forbids referring to this inside the
        // super(...) argument list.
        this.base.setMultiVersionStore(this);
    }

    @Override
    public StoreBase getBase() {
        return base;
    }

    @Override
    public IStoreMetadata getMetadata() {
        return base.getMetadata();
    }

    @Override
    public int getMaxPartitionId() {
        return base.getMaxPartitionId();
    }

    @Override
    public int getPartitionCount() {
        return base.getPartitionCount();
    }

    @Override
    public IMultiVersionStorePartition getPartition(int partitionId) {
        return base.getPartition(partitionId);
    }

    @Override
    public List<IMultiVersionReference> getReferences() {
        return base.getReferences();
    }

    @Override
    public void compress(boolean destroyOnly) {
        // The same destroyOnly flag is forwarded unchanged to the compress call of each partition
        // that the base visits.
        base.doForEachPartition(new CompressPartitionAction(destroyOnly));
    }

    @Override
    public void asyncDiscard(CountedCompleter<?> completer, boolean destroyOnly) {
        // Partition compression is submitted under the caller's completer, and the dictionary
        // vector release below then runs on the calling thread.
        base.submitForEachPartition(completer, new CompressPartitionAction(destroyOnly));

        // Release the off-heap vectors held by dictionaries
        for (int field = 0; field < getMetadata().getStoreFormat().getRecordFormat().getFieldCount(); ++field) {
            // The field type is looked up again on each pass through the chain from the metadata,
            // and only fields that are both dictionary-backed and off-heap vectors are handled.
            final int fieldType = getMetadata().getStoreFormat().getRecordFormat().getType(field);
            if (Types.isDictionary(fieldType) && Types.isOffHeapVector(fieldType)) {
                // This cast is unchecked and assumes that dictionaries of such fields hold IVector
                // values.
                final IDictionary<IVector> dic = (IDictionary<IVector>) getDictionaryProvider().getDictionary(field);
                // The size is read once, so entries added to the dictionary during the loop are
                // not visited.
                final int size = dic.size();
                for (int pos = 0; pos < size; ++pos) {
                    final IVector v = dic.read(pos);

                    // Null entries are skipped, and each releasable vector is collected in
                    // position order. Any other vector type throws IllegalStateException, which
                    // stops the loop and leaves later entries and later fields uncollected.
                    if (v instanceof IReleasableVector) {
                        ((IReleasableVector) v).collect();
                    } else if (v != null) {
                        throw new IllegalStateException("All vectors that are pushed into ActivePivot need to implement "
                                + IReleasableVector.class.getName() + ". Was " + v);
                    }
                }
            }
        }
    }

    @Override
    protected StoreTransaction createNewTransaction() {
        // Every new transaction is built on the same shared base.
        return new StoreTransaction(this.base);
    }

    @Override
    protected StoreVersion createVersion(final IEpoch epoch, final StoreTransaction ignore) {
        // The array is sized getMaxPartitionId() + 1 so that partition ids index it directly. For
        // example, a max id of 3 with partition 2 absent gives length 4 with slot 2 left null. The
        // transaction argument is never read.
        IMultiVersionStorePartition[] partitions = this.base.partitions;
        int numPartitions = getMaxPartitionId() + 1;
        // The runtime element type is StorePartitionVersion, so each getMostRecentVersion result
        // must be one, or Java throws ArrayStoreException on the store.
        ISquashableStorePartitionVersion[] partVersions = new StorePartitionVersion[numPartitions];
        for (int i = 0; i < numPartitions; i++) {
            IMultiVersionStorePartition partition = partitions[i];
            if (partition != null) {
                partVersions[i] = partition.getMostRecentVersion();
            }
        }
        return new StoreVersion(epoch, this.base, partVersions);
    }

    @Override
    public void destroy() {
        // The sync is the completer for every partition's destroy task, and invoke() is called
        // only after all of them have been submitted under it.
        CompletionSync sync = new CompletionSync();
        this.base.submitForEachPartition(sync, DESTROY_PARTITION_ACTION);
        sync.invoke();
    }

    @Override
    protected void beforeTransactionPrepareCommit(final StoreTransaction transaction, final IEpoch epoch) {
        // The order matters: the inherited pre-commit step completes before the base prepares its
        // own commit state.
        super.beforeTransactionPrepareCommit(transaction, epoch);
        this.base.prepareCommit();
    }

    /** Destroy action that will be run on each partition */
    protected static final StoreBase.IPartitionAction DESTROY_PARTITION_ACTION = new DestroyPartitionAction();

    /** Action that flushes the transaction of each partition without blocking */
    protected static final StoreBase.IPartitionAction FLUSH_PARTITION_ACTION_NON_BLOCKING = new StoreBase.IPartitionAction() {

        // Partitions without an open transaction are skipped. Otherwise the completer is passed on
        // so that the flush can attach its work to it.
        @Override
        public void run(CountedCompleter<?> completer, IMultiVersionStorePartition target) {
            IStorePartitionTransaction t = target.getTransaction();
            if (null != t) {
                t.flushPartitionNonBlocking(completer);
            }
        }
    };

    /**
     * Runnable that will run commit on one partition.
     */
    protected static class CommitPartitionAction implements StoreBase.IPartitionAction {

        /** Epoch */
        protected final IEpoch epoch;

        /**
         * Constructor
         *
         * @param epoch epoch to commit all partitions of this store
         */
        protected CommitPartitionAction(final IEpoch epoch) {
            // One action instance carries a single epoch to every partition it is run on, so those
            // partitions commit at the same epoch.
            this.epoch = epoch;
        }

        /**
         * Commits the partition at the epoch.
         */
        @Override
        public void run(CountedCompleter<?> completer, IMultiVersionStorePartition target) {
            // The completer is not used, and the commit runs directly in the thread that executes
            // this action.
            target.commit(this.epoch);
        }
    }

    /**
     * Runnable / partition action that will run compress on one store partition.
     */
    protected static class CompressPartitionAction implements StoreBase.IPartitionAction {

        /** Flag passed to the compression of each partition */
        protected final boolean destroyOnly;

        /**
         * Constructor.
         *
         * @param destroyOnly flag passed to the compression of each partition
         */
        public CompressPartitionAction(final boolean destroyOnly) {
            super();

            // The flag is fixed at construction, so one instance applies the same mode to every
            // partition.
            this.destroyOnly = destroyOnly;
        }

        @Override
        public void run(CountedCompleter<?> completer, IMultiVersionStorePartition target) {
            // The completer is ignored, and compression runs inline in the executing thread.
            target.compress(this.destroyOnly);
        }
    }

    /**
     * Runnable that destroys one store partition and registers the result to the active collector.
     */
    protected static class DestroyPartitionAction implements StoreBase.IPartitionAction {

        @Override
        public void run(CountedCompleter<?> completer, IMultiVersionStorePartition target) {
            // Whatever the partition's destroy returns is registered with the process-wide
            // ActiveCollector singleton, and the completer is unused.
            ActiveCollector.INSTANCE.register(target.destroy());
        }
    }

    @Override
    public void registerCommitTimeUpdateWhereTrigger(final IUpdateWhereInfo trigerInfo)
            throws DatastoreTransactionException {
        // Registration is delegated to the base and may fail with DatastoreTransactionException.
        this.base.registerUpdateWhereTrigger(trigerInfo);
    }

    @Override
    public void registerInsertionTimeUpdateWhereTrigger(final IInsertionTimeUpdateWhereInfo trigerInfo)
            throws DatastoreTransactionException {
        // This is the insertion-time counterpart of the commit-time registration above, kept by
        // the base separately.
        this.base.registerInsertionTimeUpdateWhereTrigger(trigerInfo);
    }

    @Override
    public void unregisterUpdateWhereTrigger(String triggerName, boolean insertionTimeTrigger)
            throws DatastoreTransactionException {
        // The boolean is passed straight through to the base together with the trigger name.
        this.base.unregisterUpdateWhereTrigger(triggerName, insertionTimeTrigger);
    }

    @Override
    public List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos() {
        // This returns the base's own field object without copying it.
        return this.base.commitTimeUpdateWhereTriggers;
    }

    @Override
    public List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos() {
        // Like the commit-time getter, this returns the base's field directly.
        return this.base.insertionTimeUpdateWhereTriggers;
    }

    @Override
    public String toString() {
        // Only the metadata is rendered, so partitions and versions do not appear in the text.
        StringBuilder builder = new StringBuilder();
        builder.append("MultiVersionStore [metadata=");
        builder.append(getMetadata());
        builder.append(']');
        return builder.toString();
    }

    @Override
    public Records.IDictionaryProvider getDictionaryProvider() {
        // The provider comes from the base, and asyncDiscard uses it to reach each field's
        // dictionary.
        return this.base.getDictionaryProvider();
    }

    @Override
    public void markInitialTransactionAsImpossible() {
        // The flag is held by the base, and isInitialTransactionPossible reads it back from there.
        this.base.markInitialTransactionAsImpossible();
    }

    @Override
    public boolean isInitialTransactionPossible() {
        return this.base.isInitialTransactionPossible();
    }
}
