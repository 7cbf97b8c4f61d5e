package com.selsaren.store.replication.impl;

import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.replication.IMasterReplicationListener;
import com.selsaren.store.replication.IReplicationConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * Master replication configuration. To create such a configuration, please use method
 * {@link MasterReplicationConfiguration#builder()}.
 *
 *
 * @see MasterReplicationConfiguration#builder()
 */
public class MasterReplicationConfiguration implements IReplicationConfiguration.IMasterReplicationConfiguration {
	/** Port number for replica connection */
	protected final int port;
	/** Timeout before the replica is considered delayed */
	protected final long maximumTimeMasterWait;
	/** Timeout before the replica is considered dead */
	protected final long maximumTimeReplicaDead;
	/** Log configuration */
	protected final ILogConfiguration logConfig;
	/** Replication listener */
	protected final IMasterReplicationListener listener;

	/** Internal constructor, called by the builder. */
	protected MasterReplicationConfiguration(
			int port,
			long maximumTimeMasterWait,
			long maximumTimeReplicaDead,
			ILogConfiguration logConfig,
			IMasterReplicationListener listener) {
		// Timeouts are stored as milliseconds; the builder defaults are 10000 for delayed and
		// 100000 for dead.
		this.port = port;
		this.maximumTimeMasterWait = maximumTimeMasterWait;
		this.maximumTimeReplicaDead = maximumTimeReplicaDead;
		// The log configuration is required because fastforward reads its files; a missing
		// listener gets a default instead.
		if(logConfig == null){
			throw new IllegalArgumentException("The log configuration cannot be null.");
		}
		this.logConfig = logConfig;
		// A null listener becomes a default MasterReplicationListener, so getListener() never
		// returns null.
		this.listener = listener == null ? new MasterReplicationListener() : listener;
	}

	/** @return the builder for this kind of configuration. */
	public static IReplicationConfiguration.IMasterReplicationConfigurationBuilder builder() {
		// The builder starts on port 9089 with 10s delayed and 100s dead timeouts and no log
		// configuration, so build() throws unless withLogConfiguration is called.
		return new MasterReplicationConfigurationBuilder();
	}

	@Override
	public IReplicationConfiguration.IMasterReplicationConfiguration clone() {
		// Since all fields are final it is safe to return this as a clone.
		return this;
	}

	@Override
	public boolean isMaster() {
		return true;
	}

	@Override
	public int getPort() {
		return this.port;
	}

	@Override
	public long getReplicaDelayedTimeout() {
		return this.maximumTimeMasterWait;
	}

	@Override
	public long getReplicaDeadTimeout() {
		return this.maximumTimeReplicaDead;
	}

	@Override
	public ILogConfiguration getLogConfiguration() {
		return this.logConfig;
	}

	@Override
	public IMasterReplicationListener getListener() {
		return this.listener;
	}

	/**
	 *
	 * A buildable Master replication configuration.
	 *
	 */
	protected static class MasterReplicationConfigurationBuilder
			implements IReplicationConfiguration.IBuildableMasterReplicationConfiguration {

		/** Default port used to receive replication message */
		protected int port = 9089;

		/** Default master value */
		protected long maximumTimeMasterWait = TimeUnit.SECONDS.toMillis(10);

		/** Default replica value */
		protected long maximumTimeReplicaDead = TimeUnit.SECONDS.toMillis(100);

		/** Log configuration */
		protected ILogConfiguration logConfig;

		/** Network communication listener */
		protected IMasterReplicationListener listener;

		/** Default constructor: no op. */
		protected MasterReplicationConfigurationBuilder() {
			// Nothing to do
		}

		@Override
		public MasterReplicationConfigurationBuilder withReplicaDelayedTimeout(long time) {
			// The value is taken in milliseconds, like the default, and is not validated.
			this.maximumTimeMasterWait = time;
			return this;
		}

		@Override
		public MasterReplicationConfigurationBuilder withReplicaDeadTimeout(long time) {
			this.maximumTimeReplicaDead = time;
			return this;
		}

		@Override
		public IReplicationConfiguration.IMasterReplicationConfiguration build() {
			// A new configuration is built on each call, so the builder can be reused to make more
			// of them.
			return new MasterReplicationConfiguration(this.port, this.maximumTimeMasterWait, this.maximumTimeReplicaDead,
					this.logConfig, this.listener);
		}

		@Override
		public MasterReplicationConfigurationBuilder withPort(int port) {
			this.port = port;
			return this;
		}

		@Override
		public MasterReplicationConfigurationBuilder withLogConfiguration(ILogConfiguration logConfig) {
			this.logConfig = logConfig;
			return this;
		}

		@Override
		public MasterReplicationConfigurationBuilder withListener(IMasterReplicationListener listener) {
			this.listener = listener;
			return this;
		}

	}
}
