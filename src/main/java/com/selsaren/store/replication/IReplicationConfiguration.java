package com.selsaren.store.replication;

import com.selsaren.store.log.ILogConfiguration;
import com.selsaren.store.log.ILogFileSelector;
import com.syvirel.fwk.IClone;

/**
 * Interface for replication configuration
 */
public interface IReplicationConfiguration<LISTENER> extends IClone<IReplicationConfiguration<LISTENER>> {

	/**
	 * Interface for master replication configuration
	 */
	interface IMasterReplicationConfiguration extends IReplicationConfiguration<IMasterReplicationListener> {
		/** Time after which a replica is considered down */
		public static final long DEFAULT_REPLICA_DELAYED_TIMEOUT = 10000L;
		/** Time after which a replica is considered lost */
		public static final long DEFAULT_REPLICA_DEAD_TIMEOUT = 100000L;

		/** Time after which a replica is considered down */
		long getReplicaDelayedTimeout();
		/** Time after which a replica is considered lost */
		long getReplicaDeadTimeout();
		
		/**
		 * Narrowed return type, so a cloned master configuration needs no cast.
		 */
		@Override
		IMasterReplicationConfiguration clone();
		
		/**
		 * Narrows the generic listener type to the master listener.
		 */
		@Override
		IMasterReplicationListener getListener();
	}
	
	/**
	 * Interface for replica replication configuration
	 */
	interface IReplicaReplicationConfiguration extends IReplicationConfiguration<IReplicaReplicationListener> {
		
		/** Masters default timeout */
		public static final long DEFAULT_MASTER_TIMEOUT = 10000L;
		/** Masters default hostname */
		public static final String DEFAULT_MASTER_HOSTNAME = "localhost";

		/** Masters hostname */
		String getMasterHostName();
		/** Masters timeout */
		long getMasterTimeout();
		
		/** Selector used as strategy for log file selection */
		ILogFileSelector getLogFileSelector();
		
		/**
		 * Narrowed return type, so a cloned replica configuration needs no cast.
		 */
		@Override
		IReplicaReplicationConfiguration clone();
		
		/**
		 * Narrows the generic listener type to the replica listener.
		 */
		@Override
		IReplicaReplicationListener getListener();
		

		/**
		 * Master settings this replica uses if it becomes the next master.
		 */
		IMasterReplicationConfiguration getMasterConfig();

	}

	/** Builder interface for replication configs       */
	interface IBuildableReplicationConfiguration<T,R,L> extends IReplicationConfigurationBuilder<T,L>{
		/**
		 * Available only once a stage extending this interface is reached, which for both builders
		 * follows withLogConfiguration.
		 */
		R build();
	}
	/** Builder interface for replication configs       */
	interface IReplicationConfigurationBuilder<T,L>{
		/** Builder method for the configured replication port */
		T withPort(int port);
		/** Builder method for the configured replication listener */
		T withListener(L listener);
	}
	
	
	/**
	 * Builder stage before a log configuration is set; it has no build method, so a master
	 * configuration cannot be built without one.
	 */
	interface IMasterReplicationConfigurationBuilder
			extends IReplicationConfigurationBuilder<IMasterReplicationConfigurationBuilder, IMasterReplicationListener> {
		/**
		 * Set the timeout of replica used to determine if it is currently delayed or not
		 * @param replicaDelayedTimeout
		 * @return
		 */
		IMasterReplicationConfigurationBuilder withReplicaDelayedTimeout(long replicaDelayedTimeout);

		/**
		 * Set the timeout of replica used to determine if it is currently dead or not
		 * @param replicaDeadTimeout
		 * @return
		 */
		IMasterReplicationConfigurationBuilder withReplicaDeadTimeout(long replicaDeadTimeout);

		/**
		 * Moves to the buildable stage, which is the only one that exposes build.
		 */
		IBuildableMasterReplicationConfiguration withLogConfiguration(ILogConfiguration logConf);
	}
	
	
	/**
	 * Builder interface for master replication configuration
	 * @see IMasterReplicationConfiguration
	 */
	interface IBuildableMasterReplicationConfiguration
			extends
				IMasterReplicationConfigurationBuilder,
				IBuildableReplicationConfiguration<IMasterReplicationConfigurationBuilder,IMasterReplicationConfiguration,IMasterReplicationListener> {
		
		/**
		 * Set the timeout of replica used to determine if it is currently delayed or not
		 * @param replicaDelayedTimeout
		 * @return
		 */
		IBuildableMasterReplicationConfiguration withReplicaDelayedTimeout(long replicaDelayedTimeout);

		/**
		 * Set the timeout of replica used to determine if it is currently dead or not
		 * @param replicaDeadTimeout
		 * @return
		 */
		IBuildableMasterReplicationConfiguration withReplicaDeadTimeout(long replicaDeadTimeout);
		
		// Methods overridden for type conservation

		/**
		 * Set the listening/replication port for the master
		 * @param port
		 */
		IBuildableMasterReplicationConfiguration withPort(int port);	
		/**
		 * Add a master replication listener
		 * @param listener
		 * @return
		 */
		IBuildableMasterReplicationConfiguration withListener(IMasterReplicationListener listener);
	}

	
	/**
	 * Builder interface 
	 * @see IReplicaReplicationConfiguration
	 */
	interface IReplicaReplicationConfigurationBuilder
			extends IBuildableReplicationConfiguration<
						IReplicaReplicationConfigurationBuilder,
						IReplicaReplicationConfiguration,
						IReplicaReplicationListener
					> {
		
		/**
		 * Set the host name of the master endpoint
		 * @param masterHostName
		 */
		IReplicaReplicationConfigurationBuilder withMasterHostname(String masterHostName);
		
		
		/**
		 * Set a timeout value for the master. If after this delay the master
		 * has not send any acknowledgment, the replica will consider it dead and
		 * fire a relevant event.
		 * 
		 * @param masterTimeout
		 * @return
		 */
		IReplicaReplicationConfigurationBuilder withMasterTimeout(long masterTimeout);
		
		/**
		 * Set the master endpoint replication configuration. Used when the replica
		 * becomes the next master.
		 * @param masterReplicationConfiguration
		 * @return
		 */
		IReplicaReplicationConfigurationBuilder withMasterReplicationConfiguration(IMasterReplicationConfiguration masterReplicationConfiguration);
		
		
		/**
		 * Set the log configuration of the replica txl
		 * @param logConf
		 * @return
		 */
		IBuildableReplicaReplicationConfiguration withLogConfiguration(ILogConfiguration logConf);
	}
	
	/**
	 * Builder interface for replica replication configuration
	 * @see IReplicaReplicationConfiguration
	 */
	interface IBuildableReplicaReplicationConfiguration
			extends
				IReplicaReplicationConfigurationBuilder,
				IBuildableReplicationConfiguration<
						IReplicaReplicationConfigurationBuilder,
						IReplicaReplicationConfiguration,
						IReplicaReplicationListener
					> {
		
		// Methods overridden for type conservation

		/**
		 * Set the listening/replication port for the replica
		 * @param port
		 */
		IBuildableReplicaReplicationConfiguration withPort(int port);	
		/**
		 * Add a replica replication listener
		 * @param listener
		 * @return
		 */
		IBuildableReplicaReplicationConfiguration withListener(IReplicaReplicationListener listener);
		
		
		// Extra replication configuration methods
		
		IBuildableReplicaReplicationConfiguration withMasterHostname(String masterHostName);
		/**
		 * Redeclared with the buildable return type so that chaining after withLogConfiguration
		 * keeps build reachable.
		 */
		IBuildableReplicaReplicationConfiguration withMasterTimeout(long masterTimeout);
		/**
		 * Same narrowing of the return type as the other setters in this interface.
		 */
		IBuildableReplicaReplicationConfiguration withMasterReplicationConfiguration(IMasterReplicationConfiguration masterReplicationConfiguration);

	}
	
	
	
	/** Default master replication port */
	public static final int DEFAULT_PORT = 9089;
	
	/**
	 * True for the master configuration and false for the replica one; this selects which nested
	 * interface applies.
	 */
	public boolean isMaster();
	
	/**
	 * Replication port
	 * @return
	 */
	int getPort();
	
	/**
	 * Replication listener
	 * @return
	 */
	LISTENER getListener();
	
	/**
	 * Log configuration for the transaction log. Both builders require it before building.
	 */
	ILogConfiguration getLogConfiguration();
	
}
