package com.selsaren.store.replication.impl;

import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ILogFileSelector;
import com.selsaren.store.log.impl.CountingLogFileSelector;
import com.selsaren.store.replication.IReplicaReplicationListener;
import com.selsaren.store.replication.IReplicationConfiguration.IBuildableReplicaReplicationConfiguration;
import com.selsaren.store.replication.IReplicationConfiguration.IMasterReplicationConfiguration;
import com.selsaren.store.replication.IReplicationConfiguration.IReplicaReplicationConfiguration;
import com.selsaren.store.replication.IReplicationConfiguration.IReplicaReplicationConfigurationBuilder;

/**
 * {@link IReplicaReplicationConfiguration} implementation holding the configuration necessary to a replica datastore:
 * <ul>
 * <li>the host and port of the master to connect (a timeout value too).
 * <li>a {@link ILogConfiguration} for the local transaction log.
 * <li>a {@link IReplicaReplicationListener} to receive error callbacks.
 * <li>a {@link IMasterReplicationConfiguration} to handle the possible case where the replica may need to become master.
 * </ul>
 * <p>
 * This class provides a builder to create instances. 
 */
public class ReplicaReplicationConfiguration implements IReplicaReplicationConfiguration {

	/**
	 * Port and host describe the master to connect to, not a port this replica listens on.
	 */
	protected final int port;
	protected String masterHostname;
	protected long masterTimeout;

	protected final ILogConfiguration logConfig;
	protected final IReplicaReplicationListener listener;
	protected final ILogFileSelector logFileSelector;
	protected final IMasterReplicationConfiguration masterConfig;

	/**
	 * Creates a new {@link ReplicaReplicationConfiguration}
	 * 
	 * @param port the TCP/IP port of the master to connect to
	 * @param masterHostname the hostname of the master replica
	 * @param masterTiemout the timeout when trying to connect to the master
	 * @param logConfig the transaction log configuration
	 * @param listener the replica {@link IReplicaReplicationListener}
	 * @param masterConfig if the replica becomes master, it will use this configuration
	 */
	protected ReplicaReplicationConfiguration(
			int port,
			String masterHostname,
			long masterTiemout,
			ILogConfiguration logConfig, 
			IReplicaReplicationListener listener,
			IMasterReplicationConfiguration masterConfig) {

		this.port = port;
		this.masterHostname = masterHostname;
		this.masterTimeout = masterTiemout;

		// The log configuration is mandatory: the replica handler refuses to start without a log
		// file selector.
		if (logConfig == null) {
			throw new IllegalArgumentException("The log configuration cannot be null.");
		}
		this.logFileSelector = new CountingLogFileSelector(logConfig);
		this.logConfig = logConfig;

		// A null listener is replaced by the default logging listener, so getListener never
		// returns null.
		if (listener == null)
			this.listener = new ReplicaReplicationListener();
		else
			this.listener = listener;

		// The master configuration is always rebuilt with this replica's log configuration; from a
		// supplied one only port and timeouts are copied.
		if (masterConfig == null) {
			this.masterConfig = MasterReplicationConfiguration.builder()
					.withLogConfiguration(logConfig)
					.build();
		} else {
			this.masterConfig = MasterReplicationConfiguration.builder()
					.withLogConfiguration(logConfig)
					.withPort(masterConfig.getPort())
					.withReplicaDeadTimeout(masterConfig.getReplicaDeadTimeout())
					.withReplicaDelayedTimeout(masterConfig.getReplicaDelayedTimeout())
					.build();
		}
	}

	/**
	 * Return a {@link IReplicaReplicationConfiguration} builder
	 */
	public static IReplicaReplicationConfigurationBuilder builder() {
		return new ReplicaReplicationConfigurationBuilder();
	}

	/**
	 * Creates a new configuration from a <i>base</i> one.
	 * For this base implementation, it just return the base configuration instance
	 */
	@Override
	public IReplicaReplicationConfiguration clone() {
		// Returns this same instance, not a copy; this works only because the fields are not
		// changed after construction.
		return this;
	}

	@Override
	public boolean isMaster() {
		return false;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getMasterHostName() {
		return masterHostname;
	}

	@Override
	public long getMasterTimeout() {
		return masterTimeout;
	}

	@Override
	public IReplicaReplicationListener getListener() {
		return listener;
	}

	@Override
	public ILogConfiguration getLogConfiguration() {
		return logConfig;
	}
	
	@Override
	public ILogFileSelector getLogFileSelector() {
		return logFileSelector;
	}

	@Override
	public IMasterReplicationConfiguration getMasterConfig() {
		return masterConfig;
	}

	/**
	 * Builder for {@link ReplicaReplicationConfiguration}
	 */
	protected static class ReplicaReplicationConfigurationBuilder implements IBuildableReplicaReplicationConfiguration {

		/**
		 * Defaults: port 9089, host localhost, and a 10000 ms timeout, which is 10 seconds.
		 */
		protected int port = 9089;
		protected String masterHostname = "localhost";
		protected long masterTimeout = 10000L;
		/**
		 * Left null unless set; build then fails with IllegalArgumentException.
		 */
		protected ILogConfiguration logConfig;
		protected IReplicaReplicationListener listener;
		protected IMasterReplicationConfiguration masterConfig;

		@Override
		public IBuildableReplicaReplicationConfiguration withPort(int port) {
			this.port = port;
			return this;
		}

		@Override
		public IReplicaReplicationConfiguration build() {
			return new ReplicaReplicationConfiguration(port, masterHostname, masterTimeout, logConfig, listener, masterConfig);
		}

		@Override
		public IBuildableReplicaReplicationConfiguration withMasterHostname(String masterHostname) {
			this.masterHostname = masterHostname;
			return this;
		}

		@Override
		public IBuildableReplicaReplicationConfiguration withMasterTimeout(long masterTimeout) {
			this.masterTimeout = masterTimeout;
			return this;
		}

		@Override
		public IBuildableReplicaReplicationConfiguration withListener(
				IReplicaReplicationListener replicationListener) {
			this.listener = replicationListener;
			return this;
		}

		@Override
		public IBuildableReplicaReplicationConfiguration withMasterReplicationConfiguration(IMasterReplicationConfiguration masterConfig) {
			this.masterConfig = masterConfig;
			return this;
		}

		@Override
		public IBuildableReplicaReplicationConfiguration withLogConfiguration(ILogConfiguration logConfig) {
			this.logConfig = logConfig;
			return this;
		}
	}
}
