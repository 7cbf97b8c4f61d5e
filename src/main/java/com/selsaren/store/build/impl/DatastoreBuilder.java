/*
 * Assembles a multi-version datastore through a chain of fluent stage objects that all share one
 * DatastoreBuilder. The builder holds the log configuration, the epoch manager and the schema
 * post-processor list. Each stage object (plain, logged, replay, replica-side and master-side
 * replication) keeps the schema description plus its own extra settings. Its build method drives
 * the builder's protected factory methods in a fixed order: log handler, then schema, then
 * datastore, then epoch manager start. createSchema sets isBuilt, so one builder yields at most
 * one datastore, and clone gives a fresh, unbuilt copy that subclasses can customise through the
 * protected extension points.
 */
package com.selsaren.store.build.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaFactory;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.build.IDatastoreBuilder;
import com.selsaren.store.impl.Datastore;
import com.selsaren.store.impl.DatastoreSchemaFactory;
import com.selsaren.store.impl.DatastoreWithReplay;
import com.selsaren.store.impl.DatastoreWithReplication;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.ReplayException;
import com.selsaren.store.log.impl.CountingLogFileSelector;
import com.selsaren.store.log.impl.FileRotateOutputLog;
import com.selsaren.store.log.impl.LogQueue;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.log.impl.ReplicationOutputLog;
import com.selsaren.store.log.impl.RetryLogQueue;
import com.selsaren.store.log.impl.SkipStoresLogHandler;
import com.selsaren.store.replication.IMasterReplicationHandler;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.IReplicationConfiguration;
import com.selsaren.store.replication.impl.MasterReplicationConfiguration;
import com.selsaren.store.replication.impl.MasterReplicationHandler;
import com.selsaren.store.replication.impl.ReplicaReplicationHandler;
import com.selsaren.store.replication.impl.ReplicationException;
import com.selsaren.store.replication.impl.ReplicationUtil;
import com.selsaren.store.transaction.IDatastoreWithReplay;
import com.selsaren.store.transaction.IDatastoreWithReplication;
import com.syvirel.fwk.IClone;
import com.syvirel.fwk.QuartetRuntimeException;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that handles the fluent pattern of datastore building. Use the
 * {@link #setSchemaDescription(IDatastoreSchemaDescription)} to set the schema description, and etc, rely on the
 * TypeSafety of the API to choose the appropriate datastore building or propose the available choices:
 * 
 * <pre>
 * <code>
 * 
 *         public IDatastore build(DatastoreBuilder builder) {
 *             IBuildableDatastore step1 = 
 *                 builder.setSchemaDescription(schemaDescription);
 *             Between this step and the next, you can tune the parameter of the build you want:
 *             IBuildableMasterDatastore step2 
 *                 = step1.setMasterReplicationConfiguration(conf);
 *             return step2.build()
 *         }
 * 
 * </code>
 * </pre>
 */
public class DatastoreBuilder implements IDatastoreBuilder, IClone<DatastoreBuilder> {

	/**
	 * Set by createSchema and cleared only on a clone. The logged, replay and master stages also
	 * check it at the start of build, so a repeated build fails before log files are touched or a
	 * writer thread is started.
	 */
	protected boolean isBuilt = false;

	/**
	 * Null means no transaction log, and createLogHandler then falls back to getDefaultLogHandler.
	 * A master stage overwrites it with the log configuration held in its replication
	 * configuration.
	 */
	protected ILogConfiguration logConfiguration;
	/**
	 * Null until a stage or setter provides one. createSchema fills it with a manager for the
	 * default policy before any build method reads it to start it.
	 */
	protected IAdvancedEpochManager epochManager;
	/**
	 * Kept in insertion order and created lazily on the first add; null means no post-processors.
	 * Duplicates are kept, so an instance added twice is applied twice.
	 */
	protected List<IDatastoreSchemaDescriptionPostProcessor> schemaDescriptionPostProcessors;

	/**
	 * Stage reached through setSchemaDescription. It can build directly or branch into the log,
	 * replay, master or replica stages, and every new stage reuses this same builder instance.
	 */
	protected static class BuildableDatastore implements IBuildableDatastore {

		protected DatastoreBuilder builder;
		protected IDatastoreSchemaDescription schemaDescription;

		/**
		 * Constructor
		 * @param builder
		 * @param schemaDescription
		 */
		public BuildableDatastore(DatastoreBuilder builder,
				IDatastoreSchemaDescription schemaDescription) {
			this.builder = builder;
			this.schemaDescription = schemaDescription;
		}

		@Override
		public IBuildableDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... pps) {
			// Post-processors go to the shared builder, so they also apply when a later stage
			// derived from this one builds.
			this.builder.internalAddSchemaDescriptionPostProcessor(pps);
			return this;
		}

		@Override
		public IBuildableDatastore setEpochManagementPolicy(IEpochManagementPolicy policy) {
			// The policy is turned into a manager immediately and replaces any earlier one;
			// whichever of setEpochManager or setEpochManagementPolicy is called last wins.
			return setEpochManager(this.builder.createEpochManager(policy));
		}

		@Override
		public IBuildableDatastore setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IBuildableDatastoreWithLog setLogConfiguration(ILogConfiguration lc) {
			this.builder.internalSetLogConfiguration(lc);
			// Returns a new stage rather than this one. The builder already holds lc at this
			// point, which the BuildableDatastoreWithLog constructor asserts is non-null.
			return new BuildableDatastoreWithLog(this.builder, this.schemaDescription);
		}

		@Override
		public IDatastore build() {

			// Reset log queue
			ILogHandler logHandler = this.builder.createLogHandler(true, null);

			// Create schema
			IMultiVersionDatastoreSchema schema = this.builder.createSchema(this.schemaDescription, logHandler);

			// Create datastore
			try {
				// createSchema has already marked the builder as built, so a second build call on
				// the same builder throws there.
				IDatastore d = this.builder.createDatastore(schema, logHandler);

				// Purge old epoch objects
				IAdvancedEpochManager em = this.builder.epochManager;
				// Started only once the datastore exists. It is the same instance createSchema
				// handed to the schema factory.
				this.builder.startEpochManagerIfNeeded(em);

				// Return datastore
				return d;

			} catch (LogWriteException e) {
				// A log start failure is passed to Datastore.handleStartLogException, and null is
				// returned if that call returns normally.
				Datastore.handleStartLogException(e);
				return null;
			}
		}

		@Override
		public BuildableDatastore clone() {
			BuildableDatastore clone;
			try {
				// Object.clone gives a shallow copy. The builder is replaced just below so the
				// copy's settings can change independently, while the schema description stays
				// shared.
				clone = (BuildableDatastore) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new QuartetRuntimeException(ex);
			}

			// The cloned builder has isBuilt false, so this copy can build even after the original
			// has built.
			clone.builder = this.builder.clone();
			clone.schemaDescription = this.schemaDescription;

			return clone;
		}

		@Override
		public IBuildableMasterDatastore setMasterReplicationConfiguration(IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration) {
			// false: at build time the master asks createLogHandler to delete existing logs,
			// unless withReplay is called on it first.
			return new BuildableMasterDatastore(this.builder, this.schemaDescription, replicationConfiguration, false);
		}

		@Override
		public IBuildableReplicaDatastore setReplicaReplicationConfiguration(IReplicationConfiguration.IReplicaReplicationConfiguration replicationConfiguration) {
			return new BuildableReplicaDatastore(this.builder, this.schemaDescription, replicationConfiguration);
		}

		@Override
		public IBuildableReplayDatastore setReplayConfiguration(ILogConfiguration logConfiguration) {
			// The replay stage keeps this configuration and uses it only when the builder has no
			// log configuration of its own.
			return new BuildableReplayDatastore(this.builder, this.schemaDescription, logConfiguration);
		}
	}

	/**
	 * Stage returned once a log configuration is set before the schema description. It only
	 * collects settings until setSchemaDescription moves on to BuildableDatastoreWithLog.
	 */
	protected static class DatastoreBuilderWithLog implements IDatastoreBuilderWithLog {

		protected DatastoreBuilder builder;

		/**
		 * Constructor
		 * @param builder
		 */
		public DatastoreBuilderWithLog(
				DatastoreBuilder builder) {
			this.builder = builder;
		}

		@Override
		public IBuildableDatastoreWithLog setSchemaDescription(IDatastoreSchemaDescription schemaDesc) {
			return new BuildableDatastoreWithLog(this.builder, schemaDesc);
		}

		@Override
		public IDatastoreBuilderWithLog addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
			this.builder.internalAddSchemaDescriptionPostProcessor(postProcessors);
			return this;
		}

		@Override
		public IDatastoreBuilderWithLog setEpochManagementPolicy(IEpochManagementPolicy policy) {
			return setEpochManager(this.builder.createEpochManager(policy));
		}

		@Override
		public IDatastoreBuilderWithLog setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IDatastoreBuilderWithLog setLogConfiguration(ILogConfiguration logConfiguration) {
			this.builder.internalSetLogConfiguration(logConfiguration);
			// Stays in this stage; the new configuration replaces the previous one on the shared
			// builder.
			return this;
		}
	}

	/**
	 * Stage for a datastore whose transactions go to the configured log. Every build from here
	 * creates a CountingLogFileSelector over the builder's log configuration.
	 */
	protected static class BuildableDatastoreWithLog implements IBuildableDatastoreWithLog {

		protected DatastoreBuilder builder;
		protected IDatastoreSchemaDescription schemaDescription;

		/**
		 * Constructor
		 * @param builder
		 * @param schemaDescription
		 */
		public BuildableDatastoreWithLog(
				DatastoreBuilder builder,
				IDatastoreSchemaDescription schemaDescription) {
			// Evaluated only when the JVM runs with assertions enabled.
			assert builder.logConfiguration != null : "The log configuration should not be null";

			this.builder = builder;
			this.schemaDescription = schemaDescription;
		}

		@Override
		public IBuildableDatastoreWithLog addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... pps) {
			this.builder.internalAddSchemaDescriptionPostProcessor(pps);
			return this;
		}

		@Override
		public IBuildableDatastoreWithLog setEpochManagementPolicy(IEpochManagementPolicy policy) {
			return setEpochManager(this.builder.createEpochManager(policy));
		}

		@Override
		public IBuildableDatastoreWithLog setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IBuildableDatastoreWithLog setLogConfiguration(ILogConfiguration lc) {
			this.builder.internalSetLogConfiguration(lc);
			return this;
		}

		@Override
		public IBuildableReplayDatastore withReplay() {
			// A null replay configuration makes the replay stage read the builder's own log
			// configuration, which this stage already has.
			return new BuildableReplayDatastore(this.builder, this.schemaDescription, null);
		}

		@Override
		public IDatastore build() {
			// Checked before createLogHandler, because that call deletes existing logs and starts
			// a consumer thread. A repeated build therefore fails without side effects on the log.
			if (this.builder.isBuilt) {
				throw new QuartetRuntimeException("The datastore has already been built");
			}
			// Reset log queue
			ILogHandler logHandler = this.builder.createLogHandler(true,
					new CountingLogFileSelector(this.builder.logConfiguration));

			// Create schema
			IMultiVersionDatastoreSchema schema = this.builder.createSchema(this.schemaDescription, logHandler);

			// Create datastore
			try {
				// The handler was created with deletePrevious true, so
				// DatastoreWithReplay.deleteExistingLogs has been called with the selector before
				// any new transaction is written.
				IDatastore d = this.builder.createDatastore(schema, logHandler);

				// Purge old epoch objects
				IAdvancedEpochManager em = this.builder.epochManager;
				this.builder.startEpochManagerIfNeeded(em);

				// Return datastore
				return d;

			} catch (LogWriteException e) {
				Datastore.handleStartLogException(e);
				return null;
			}
		}

		@Override
		public BuildableDatastoreWithLog clone() {
			BuildableDatastoreWithLog clone;
			try {
				clone = (BuildableDatastoreWithLog) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new QuartetRuntimeException(ex);
			}

			clone.builder = this.builder.clone();
			clone.schemaDescription = this.schemaDescription;

			return clone;
		}

		@Override
		public IBuildableMasterDatastore setMasterReplicationConfiguration(IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration) {
			// The master constructor compares the builder's log configuration with the one inside
			// replicationConfiguration and throws IllegalArgumentException if they differ.
			return new BuildableMasterDatastore(this.builder, this.schemaDescription, replicationConfiguration, false);
		}

		@Override
		public IBuildableReplicaDatastore setReplicaReplicationConfiguration(IReplicationConfiguration.IReplicaReplicationConfiguration replicationConfiguration) {
			return new BuildableReplicaDatastore(this.builder, this.schemaDescription, replicationConfiguration);
		}

		@Override
		public IBuildableReplayDatastore setReplayConfiguration(ILogConfiguration logConfiguration) {
			// Replaying from this stage must reuse the log already set on the builder, so only
			// withReplay leads to the replay stage.
			throw new UnsupportedOperationException("This method should not be used to enable replaying on a datastore configured with a transaction log."
					+ "Should use withReplay() instead.");
		}
	}

	/**
	 * Stage building a datastore that can replay an existing transaction log. Its build returns
	 * the replay-capable datastore without starting the replay itself.
	 */
	protected static class BuildableReplayDatastore implements IBuildableReplayDatastore {

		protected DatastoreBuilder builder;
		protected IDatastoreSchemaDescription schemaDescription;
		/**
		 * Fallback configuration; it is null when this stage is reached through withReplay.
		 */
		protected ILogConfiguration replayConfiguration;

		/**
		 * Constructor
		 * @param builder
		 * @param schemaDescription
		 */
		public BuildableReplayDatastore(
				DatastoreBuilder builder,
				IDatastoreSchemaDescription schemaDescription, ILogConfiguration replayConfiguration) {
			this.builder = builder;
			this.schemaDescription = schemaDescription;
			this.replayConfiguration = replayConfiguration;
		}

		@Override
		public IBuildableReplayDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... pps) {
			this.builder.internalAddSchemaDescriptionPostProcessor(pps);
			return this;
		}

		@Override
		public IBuildableReplayDatastore setEpochManagementPolicy(IEpochManagementPolicy policy) {
			return setEpochManager(this.builder.createEpochManager(policy));
		}

		@Override
		public IBuildableReplayDatastore setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IBuildableMasterDatastore setMasterReplicationConfiguration(IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration) {
			// true: the master keeps and replays the existing log instead of deleting it.
			return new BuildableMasterDatastore(this.builder, this.schemaDescription, replicationConfiguration, true);
		}

		@Override
		public IDatastoreWithReplay build() {
			if (this.builder.isBuilt) {
				throw new QuartetRuntimeException("The datastore has already been built");
			}
			try {
				// The builder's configuration wins. Reached via setReplayConfiguration on a
				// builder without a log configuration, replayConfiguration supplies the files for
				// the selector.
				ILogFileSelector logFileSelector = new CountingLogFileSelector(
						this.builder.logConfiguration == null ? this.replayConfiguration : this.builder.logConfiguration);
				// false keeps the existing log files. With no log configuration on the builder,
				// this returns getDefaultLogHandler and the selector is used only by
				// createReplayDatastore.
				ILogHandler logHandler = this.builder.createLogHandler(false, logFileSelector);
				IMultiVersionDatastoreSchema schema = this.builder.createSchema(this.schemaDescription, logHandler);
				// The same selector instance is handed to both the handler and the replay
				// datastore.
				IDatastoreWithReplay d = this.builder.createReplayDatastore(schema, logFileSelector, logHandler);

				// Purge old epoch objects
				IAdvancedEpochManager em = this.builder.epochManager;
				// The epoch manager runs before the caller starts any replay on the returned
				// datastore.
				this.builder.startEpochManagerIfNeeded(em);
				return d;
			} catch (LogWriteException e) {
				// Unlike the plain and logged stages, a log start failure here is wrapped and
				// thrown instead of being passed to Datastore.handleStartLogException.
				throw new QuartetRuntimeException("Could not build " + Datastore.class.getSimpleName() + ", logging could not start.", e);
			}
		}

		@Override
		public BuildableReplayDatastore clone() {
			BuildableReplayDatastore clone;
			try {
				clone = (BuildableReplayDatastore) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new QuartetRuntimeException(ex);
			}

			// replayConfiguration stays shared with the original through the shallow copy.
			clone.builder = this.builder.clone();
			clone.schemaDescription = this.schemaDescription;

			return clone;
		}
	}

	/**
	 * Produces an unbuilt copy. The epoch manager and log configuration are copied through their
	 * own clone methods, and the post-processor list is copied into a new ArrayList.
	 */
	@Override
	@SneakyThrows
	public DatastoreBuilder clone() {
		DatastoreBuilder clone;
		try {
			clone = (DatastoreBuilder) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new QuartetRuntimeException(ex);
		}

		// Cleared so the copy can build even if the original already has.
		clone.isBuilt = false;
		clone.epochManager = this.epochManager == null ? null : this.epochManager.clone();
		clone.logConfiguration = this.logConfiguration == null ? null : this.logConfiguration.clone();
		// A new list holding the same post-processor instances, so later adds on either builder do
		// not reach the other.
		clone.schemaDescriptionPostProcessors = this.schemaDescriptionPostProcessors == null ? null
				: new ArrayList<>(this.schemaDescriptionPostProcessors);

		return clone;
	}

	/**
	 * Create the datastore schema with the given description and log handler. Builds the epoch manager if none has
	 * been configured. A builder can only build once.
	 */
	protected synchronized IMultiVersionDatastoreSchema createSchema(IDatastoreSchemaDescription schemaDescription,
			IDeleteEpochLogHandler logHandler) {
		// The method is synchronized, so of two concurrent builds on one builder only the first
		// gets past this check.
		if (this.isBuilt) {
			throw new QuartetRuntimeException("The datastore has already been built");
		}
		// Set before any later step can fail, so a build that throws afterwards still leaves the
		// builder spent; clone gives a fresh one to retry.
		this.isBuilt = true;

		if (this.epochManager == null) {
			// For example, with no policy or manager set, this yields an EpochManager over
			// KeepLastEpochPolicy through the two overridable hooks.
			this.epochManager = createEpochManager(getDefaultEpochManagementPolicy());
		}

		// Apply post processors (if any)
		IDatastoreSchemaDescription postProcessedDescription = applyPostProcessors(schemaDescription);

		// Create datastore schema factory and build datastore schema
		return createSchemaFactory(postProcessedDescription, this.epochManager, logHandler).createDatastoreSchema();
	}

	// Fluent pattern

	@Override
	public IDatastoreBuilder.IBuildableDatastore setSchemaDescription(IDatastoreSchemaDescription schemaDesc) {
		// Each call makes a new stage over this same builder, so stages from repeated calls share
		// settings and build state.
		return new BuildableDatastore(this, schemaDesc);
	}

	@Override
	public IDatastoreBuilder addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
		internalAddSchemaDescriptionPostProcessor(postProcessors);
		return this;
	}

	@Override
	public IDatastoreBuilder setEpochManagementPolicy(IEpochManagementPolicy policy) {
		return setEpochManager(createEpochManager(policy));
	}

	@Override
	public IDatastoreBuilder setEpochManager(IAdvancedEpochManager epochManager) {
		// Same effect as internalSetEpochManager, which the stage objects call instead.
		this.epochManager = epochManager;
		return this;
	}

	@Override
	public IDatastoreBuilderWithLog setLogConfiguration(ILogConfiguration lc) {
		internalSetLogConfiguration(lc);
		// The returned stage still needs a schema description before anything can be built.
		return new DatastoreBuilderWithLog(this);
	}

	protected void internalSetLogConfiguration(ILogConfiguration configuration) {
		this.logConfiguration = configuration;
	}

	protected void internalSetEpochManager(IAdvancedEpochManager epochManager) {
		this.epochManager = epochManager;
	}

	protected void internalAddSchemaDescriptionPostProcessor(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
		// A call with no arguments still creates the empty list.
		if (this.schemaDescriptionPostProcessors == null) {
			this.schemaDescriptionPostProcessors = new LinkedList<>();
		}
		for (IDatastoreSchemaDescriptionPostProcessor pp : postProcessors) {
			this.schemaDescriptionPostProcessors.add(pp);
		}
	}

	protected void internalSetSchemaDescriptionPostProcessors(List<IDatastoreSchemaDescriptionPostProcessor> postProcessors) {
		// Replaces the list by reference, so later adds go into the caller's list; null resets to
		// no post-processors.
		this.schemaDescriptionPostProcessors = postProcessors;
	}

	// Extension points

	protected IEpochManagementPolicy getDefaultEpochManagementPolicy() {
		// Used by createSchema when no epoch manager was set.
		return new KeepLastEpochPolicy();
	}

	protected ILogHandler getDefaultLogHandler() {
		// Returning null means that, without a log configuration, datastores get no log handler
		// unless a subclass overrides this.
		return null;
	}

	protected ILogHandler createLogHandler(boolean deletePrevious, ILogFileSelector logFileChooser) {
		// Without a replication handler, output goes to a FileRotateOutputLog.
		return createLogHandler(deletePrevious, logFileChooser, null);
	}

	protected ILogHandler createLogHandler(final boolean deletePrevious, ILogFileSelector logFileChooser,
			IMasterReplicationHandler replicationHandler) {
		// Returns before any deletion or thread start, so deletePrevious and the selector have no
		// effect without a log configuration.
		if (this.logConfiguration == null) {
			return getDefaultLogHandler();
		}

		if (deletePrevious) {
			// Runs before the new queue and writer exist, so no file written by this handler can
			// be deleted here.
			DatastoreWithReplay.deleteExistingLogs(logFileChooser);
		}

		// Create log handler
		final long retryTimeout = this.logConfiguration.getRetryTimeoutMs();
		ILogHandler logQueueListener;
		if (replicationHandler != null) {
			logQueueListener = new ReplicationOutputLog(logFileChooser, replicationHandler);
		} else {
			logQueueListener = new FileRotateOutputLog(logFileChooser);
		}
		LogQueue logQueue;
		// For example, a timeout of 0 or below gives a plain LogQueue, while 5000 gives a
		// RetryLogQueue built with 5000.
		if (retryTimeout <= 0L) {
			logQueue = new LogQueue(logQueueListener);
		} else {
			logQueue = new RetryLogQueue(logQueueListener, retryTimeout);
		}

		// Starts handler (log consumer)
		Thread logQueueConsumer = createLogQueueConsumer(logQueue);
		// Started before returning, so every call that gets past the configuration check starts
		// one more consumer thread.
		logQueueConsumer.start();

		List<String> storesToIgnore = this.logConfiguration.getStoresToIgnore();
		// A null or empty list returns the queue itself; otherwise the queue is wrapped in a
		// SkipStoresLogHandler with those store names.
		if (storesToIgnore != null && !storesToIgnore.isEmpty()) {
			return new SkipStoresLogHandler(logQueue, storesToIgnore);
		} else {
			return logQueue;
		}
	}

	protected IAdvancedEpochManager createEpochManager(IEpochManagementPolicy policy) {
		return new EpochManager(policy);
	}

	/**
	 * Starts the given epoch manager. Expected to return quickly, the actual epoch processing happening in another
	 * thread.
	 * @param em
	 */
	protected void startEpochManagerIfNeeded(IAdvancedEpochManager em) {
		// The default implementation starts the manager unconditionally; a subclass can override
		// it to add a condition.
		em.start();
	}

	protected IDatastore createDatastore(IMultiVersionDatastoreSchema schema, ILogHandler logHandler) throws LogWriteException {
		return new Datastore(schema, logHandler);
	}

	protected IDatastoreWithReplay createReplayDatastore(IMultiVersionDatastoreSchema schema,
			ILogFileSelector logFileSelector, ILogHandler logHandler) throws LogWriteException {
		return new DatastoreWithReplay(schema, logFileSelector, logHandler);
	}

	protected Thread createLogQueueConsumer(LogQueue logQueue) {
		// Every consumer thread gets this same fixed name.
		return new Thread(logQueue, "qfs-log-writer");
	}

	protected IDatastoreSchemaDescription applyPostProcessors(IDatastoreSchemaDescription original) {
		IDatastoreSchemaDescription description = original;

		if (this.schemaDescriptionPostProcessors != null) {
			for (IDatastoreSchemaDescriptionPostProcessor postProcessor : this.schemaDescriptionPostProcessors) {
				// Each output feeds the next in list order: with [a, b], the schema is built from
				// b.process(a.process(original)).
				description = postProcessor.process(description);
			}
		}
		return description;
	}

	protected IDatastoreSchemaFactory createSchemaFactory(IDatastoreSchemaDescription schemaDescription, IAdvancedEpochManager epochManager,
			IDeleteEpochLogHandler logHandler) {
		// Receives the post-processed description and the epoch manager that createSchema has just
		// ensured.
		return new DatastoreSchemaFactory(schemaDescription, epochManager, logHandler);
	}

	/**
	 * Stage for a datastore that gets its content through a replica replication handler rather
	 * than a local transaction log.
	 */
	protected static class BuildableReplicaDatastore implements IBuildableReplicaDatastore {

		protected DatastoreBuilder builder;
		protected IDatastoreSchemaDescription schemaDescription;
		protected IReplicationConfiguration.IReplicaReplicationConfiguration replicationConfiguration;

		/**
		 * Constructor
		 * @param builder
		 * @param schemaDescription
		 */
		public BuildableReplicaDatastore(DatastoreBuilder builder,
				IDatastoreSchemaDescription schemaDescription,
				IReplicationConfiguration.IReplicaReplicationConfiguration replicationConfiguration) {
			this.builder = builder;
			this.schemaDescription = schemaDescription;
			this.replicationConfiguration = replicationConfiguration;
		}

		@Override
		public IBuildableReplicaDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
			this.builder.internalAddSchemaDescriptionPostProcessor(postProcessors);
			return this;
		}

		@Override
		public IBuildableReplicaDatastore setEpochManagementPolicy(IEpochManagementPolicy policy) {
			// Sets the manager directly instead of going through setEpochManager; the result on
			// the builder is the same.
			this.builder.internalSetEpochManager(this.builder.createEpochManager(policy));
			return this;
		}

		@Override
		public IBuildableReplicaDatastore setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IDatastore build() {
			try {
				IReplicaReplicationHandler replicaHandler = this.builder.createReplicaHandler(this.replicationConfiguration);
				// The schema is created with a null log handler, so this datastore writes no
				// transaction log of its own.
				ILogHandler logHandler = null;
				IMultiVersionDatastoreSchema schema = this.builder.createSchema(this.schemaDescription, logHandler);
				IDatastoreWithReplication dsWithReplication = this.builder.createReplicationDatastore(schema, replicaHandler);

				// Purge old epoch objects
				IAdvancedEpochManager em = this.builder.epochManager;
				this.builder.startEpochManagerIfNeeded(em);

				// build returns what replicate gives, not dsWithReplication itself, and the epoch
				// manager is already running at this point.
				IDatastore d = dsWithReplication.replicate();

				return d;
			} catch (IOException | ReplicationException e) {
				// IOException and ReplicationException from handler creation or replication are
				// wrapped in QuartetRuntimeException.
				throw new QuartetRuntimeException("Could not build " + Datastore.class.getSimpleName(), e);
			}
		}

		@Override
		public BuildableReplicaDatastore clone() {
			BuildableReplicaDatastore clone;
			try {
				clone = (BuildableReplicaDatastore) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new QuartetRuntimeException(ex);
			}

			clone.builder = this.builder.clone();
			// The replication configuration is copied through its own clone, while the schema
			// description stays shared.
			clone.replicationConfiguration = this.replicationConfiguration == null ? null : this.replicationConfiguration.clone();
			clone.schemaDescription = this.schemaDescription;

			return clone;
		}
	}

	/**
	 * Stage for a datastore whose log output goes through a ReplicationOutputLog to a master
	 * replication handler, optionally replaying the existing log first.
	 */
	protected static class BuildableMasterDatastore implements IBuildableMasterDatastore {

		protected DatastoreBuilder builder;
		protected IDatastoreSchemaDescription schemaDescription;
		protected IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration;
		/**
		 * Created by build; null until then.
		 */
		protected IMasterReplicationHandler masterHandler;
		protected boolean replayTransactionLog;

		/**
		 * Constructor
		 * @param builder
		 * @param schemaDescription
		 */
		public BuildableMasterDatastore(DatastoreBuilder builder,
				IDatastoreSchemaDescription schemaDescription,
				IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration,
				boolean replayTransactionLog) {
			this.builder = builder;
			this.schemaDescription = schemaDescription;
			this.replicationConfiguration = replicationConfiguration;
			this.replayTransactionLog = replayTransactionLog;
			// A log configuration already on the builder must equal the one inside the replication
			// configuration. For example, after setLogConfiguration(lc),
			// replicationConfiguration.getLogConfiguration().equals(lc) must be true.
			if (builder.logConfiguration != null && !builder.logConfiguration.equals(replicationConfiguration.getLogConfiguration())) {
				throw new IllegalArgumentException("To setup a master datastore, one needs a log configuration,"
						+ " and this log configuration must be defined in the replication configuration."
						+ System.lineSeparator()
						+ " To make sure you do not forget anything, please use the builder "
						+ " found in " + MasterReplicationConfiguration.class.getName() + ".builder()");
			}
			// Overwrites the builder's configuration, so the master always logs to the
			// configuration taken from its replication configuration.
			builder.internalSetLogConfiguration(replicationConfiguration.getLogConfiguration());
		}

		@Override
		public BuildableMasterDatastore clone() {
			BuildableMasterDatastore clone;
			try {
				clone = (BuildableMasterDatastore) super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new QuartetRuntimeException(ex);
			}

			clone.builder = this.builder.clone();
			clone.replicationConfiguration = this.replicationConfiguration == null ? null : this.replicationConfiguration.clone();
			clone.schemaDescription = this.schemaDescription;
			// masterHandler comes along from super.clone as the same reference.
			clone.replayTransactionLog = replayTransactionLog;

			return clone;
		}

		@Override
		public IBuildableMasterDatastore addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... postProcessors) {
			this.builder.internalAddSchemaDescriptionPostProcessor(postProcessors);
			return this;
		}

		@Override
		public IBuildableMasterDatastore setEpochManagementPolicy(IEpochManagementPolicy policy) {
			this.builder.internalSetEpochManager(this.builder.createEpochManager(policy));
			return this;
		}

		@Override
		public IBuildableMasterDatastore setEpochManager(IAdvancedEpochManager epochManager) {
			this.builder.internalSetEpochManager(epochManager);
			return this;
		}

		@Override
		public IBuildableMasterDatastore withReplay() {
			// Switches build to creating the handler with the log's byte count, keeping the
			// existing files and replaying them.
			this.replayTransactionLog = true;
			return this;
		}

		@Override
		public IDatastore build() {
			if (this.builder.isBuilt) {
				throw new QuartetRuntimeException("The datastore has already been built");
			}
			try {
				// Uses the log configuration this stage's constructor put on the builder.
				ILogFileSelector logFileSelector = new CountingLogFileSelector(this.builder.logConfiguration);

				// When replaying, the handler is given the current byte count of the transaction
				// log, read through ReplicationUtil before createLogHandler runs.
				this.masterHandler = this.replayTransactionLog ?
						this.builder.createMasterHandler(
								this.replicationConfiguration,
								ReplicationUtil.getBytesOnTransactionLog(this.builder.logConfiguration))
						: this.builder.createMasterHandler(this.replicationConfiguration);
				// A fresh master deletes old logs, while a replaying master keeps them to read;
				// the master handler is passed so output goes through ReplicationOutputLog.
				ILogHandler logHandler = this.builder.createLogHandler(!this.replayTransactionLog, logFileSelector, this.masterHandler);

				IMultiVersionDatastoreSchema schema = this.builder.createSchema(this.schemaDescription, logHandler);
				try {
					IDatastore d;
					if (this.replayTransactionLog) {
						IDatastoreWithReplay replayableDS = this.builder.createReplayDatastore(schema, logFileSelector, logHandler);

						// Purge old epoch objects
						IAdvancedEpochManager em = this.builder.epochManager;
						// On the replay path the epoch manager starts before replay runs.
						this.builder.startEpochManagerIfNeeded(em);

						try {
							// The returned datastore is the result of replay, not replayableDS
							// itself.
							d = replayableDS.replay();
						} catch (ReplayException e) {
							throw new QuartetRuntimeException("Could not build " + Datastore.class.getSimpleName()
							+ " by replaying from existing transaction log.", e);
						}
					} else {
						// On the non-replay path the datastore is created directly from the schema
						// and the same log handler.
						d = this.builder.createDatastore(schema, logHandler);

						// Purge old epoch objects
						IAdvancedEpochManager em = this.builder.epochManager;
						this.builder.startEpochManagerIfNeeded(em);
					}

					((MasterReplicationHandler) this.masterHandler).start();

					// The master handler was started just above, only after the datastore exists
					// and any replay has finished.
					return d;

				} catch (LogWriteException e) {
					// Same handling as the plain stage: handleStartLogException, then null if it
					// returns normally.
					Datastore.handleStartLogException(e);
					return null;
				}
			} catch (IOException e) {
				// IOException from creating the master handler or reading the log's byte count is
				// wrapped here.
				throw new QuartetRuntimeException("Could not build " + Datastore.class.getSimpleName(), e);
			}
		}
	}

	protected MasterReplicationHandler createMasterHandler(
			IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration) throws IOException {
		return MasterReplicationHandler.newInstance(replicationConfiguration);
	}

	protected MasterReplicationHandler createMasterHandler(
			IReplicationConfiguration.IMasterReplicationConfiguration replicationConfiguration,
			long nbBytesOnTransactionLog) throws IOException {
		// The byte count is the log size read by build just before this call.
		return MasterReplicationHandler.newInstance(replicationConfiguration, nbBytesOnTransactionLog);
	}

	protected ReplicaReplicationHandler createReplicaHandler(
			IReplicationConfiguration.IReplicaReplicationConfiguration replicationConfiguration) throws IOException {
		// Called before the schema is created, so a failing handler leaves the builder unbuilt.
		return ReplicaReplicationHandler.newInstance(replicationConfiguration);
	}

	protected IDatastoreWithReplication createReplicationDatastore(
			IMultiVersionDatastoreSchema schema, IReplicaReplicationHandler replicaHandler) {
		// The replica build calls replicate on this object to get the datastore it returns.
		return new DatastoreWithReplication(schema, replicaHandler);
	}
}
