/*
 * Schema view typed to store and reference versions, itself a version.
 */
package com.selsaren.store;

import com.selsaren.multiversion.IVersion;
import com.selsaren.store.ref.IReferenceVersion;

public interface IDatastoreSchemaVersion extends
		IDatastoreSchema<IStoreVersion, IReferenceVersion>,
		IVersion {

}
