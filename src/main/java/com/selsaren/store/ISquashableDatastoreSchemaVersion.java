/*
 * Schema version also typed as a squashable version of itself.
 */
package com.selsaren.store;

import com.selsaren.multiversion.squash.ISquashableVersion;

public interface ISquashableDatastoreSchemaVersion extends IDatastoreSchemaVersion, ISquashableVersion<ISquashableDatastoreSchemaVersion> {}
