/*
 * Versioned snapshot of one store partition. It joins the partition view with IVersion, narrows
 * records, references and indexes to their version types, and adds store metadata, a key index and
 * a reference-linking step.
 */
package com.selsaren.store;

import com.selsaren.multiversion.IVersion;
import com.selsaren.store.ref.IConcreteReferenceVersion;

public interface IStorePartitionVersion extends IStorePartitionView, IVersion {
	public IStoreMetadata getStoreMetadata();

	@Override
	public IRecordSetVersion getRecords();

	@Override
	public IConcreteReferenceVersion getConcreteReference(int referenceIndex);

	public IPrimaryRecordIndexVersion getKeyIndex();

	@Override
	public IPrimaryRecordIndexVersion[] getPrimaryIndexes();

	@Override
	public ISecondaryRecordIndexVersion[] getSecondaryIndexes();

	void linkConcreteReferences();
}
