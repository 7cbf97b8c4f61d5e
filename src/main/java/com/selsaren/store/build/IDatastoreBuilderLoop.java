package com.selsaren.store.build;

import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.store.log.ILogConfiguration;

/**
 * Builder looping back on itself for continuous field settings invocations. It provides field setters
 * common to datastores and their replication handlers.
 *
 * @param <O> the type returned by each field setter call
 */
public interface IDatastoreBuilderLoop<O> {

	/**
	 * Defines which {@link IDatastoreSchemaDescriptionPostProcessor} the built datastore must be aware of.
	 *
	 * @param processors a list of schema description post processors
	 * @return the datastore builder containing the given post processors
	 */
	O addSchemaDescriptionPostProcessors(IDatastoreSchemaDescriptionPostProcessor... processors);

	/**
	 * Defines the {@link IEpochManagementPolicy} of the datastore being built.
	 *
	 * @param policy an {@link IEpochManagementPolicy}
	 * @return the builder containing policy
	 */
	O setEpochManagementPolicy(IEpochManagementPolicy policy);

	/**
	 * Defines the {@link IAdvancedEpochManager} controlling the epochs of the datastore being built.
	 *
	 * @param epochManager an {@link IAdvancedEpochManager}
	 * @return the builder containing epoch management
	 */
	O setEpochManager(IAdvancedEpochManager epochManager);


	/**
	 * Builder looping on its field setters that also accepts a log configuration.
	 *
	 * @param <O> the type returned by each field setter call
	 */
	public interface IDatastoreWithLogBuilderLoop<O> extends IDatastoreBuilderLoop<O> {

		/**
		 * Defines the log configuration of the datastore transactions.
		 *
		 * @param configuration the configuration of the log
		 * @return the builder containing the log configuration
		 */
		O setLogConfiguration(ILogConfiguration configuration);

	}

}
