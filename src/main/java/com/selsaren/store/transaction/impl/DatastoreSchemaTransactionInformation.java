/*
 * Holds the per-transaction state of a datastore schema transaction: its id, the writable and
 * locked store ids, suppressed warnings keyed by store name, and an epoch that is attached later.
 * Branch, shadow flag and creation time are inherited from the parent class. setEpoch checks the
 * epoch against the inherited branch and shadow values. Equality compares only the epoch and the
 * id.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatastoreSchemaTransactionInformation extends DatastoreTransactionInformation implements IDatastoreSchemaTransactionInformation {
	protected final IMultiVersionDatastoreSchema datastoreSchema;
	protected final long id;
	/**
	 * Null until setEpoch is called, so getEpoch returns null before then.
	 */
	protected IEpoch epoch = null;
	/**
	 * Both store id arrays are kept as passed in, without copying, so later changes made by the
	 * caller show through the getters.
	 */
	protected final int[] writableStoreIds;
	protected final int[] lockedStoresIds;
	/**
	 * A second put for the same store name replaces the earlier warning list.
	 */
	protected final Map<String, List<Exception>> suppressedWarnings = new HashMap<>();

	public DatastoreSchemaTransactionInformation(IMultiVersionDatastoreSchema datastoreSchema, long id, String branch, boolean shadow, int[] writableStoreIds, int[] lockedStoresIds) {
		super(branch, shadow);
		this.datastoreSchema = datastoreSchema;
		this.id = id;
		this.writableStoreIds = writableStoreIds;;
		this.lockedStoresIds = lockedStoresIds;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	/**
	 * Set-once: a second call throws IllegalStateException, even with an equal epoch. When
	 * assertions are enabled, the epoch's branch and shadow flag must match this transaction's.
	 */
	public void setEpoch(IEpoch epoch) {
		if (this.epoch != null) {
			throw new IllegalStateException("This method cannot be called twice");
		}
		assert branch.equals(epoch.getBranch()) : "Expected " + branch + " as branc but was " + epoch.getBranch();
		assert shadow == epoch.isShadow() : "Expected shadow=" + shadow;
		this.epoch = epoch;
	}

	public int[] getWritableStoreIds() {
		return writableStoreIds;
	}

	@Override
	public int[] getLockedStores() {
		return lockedStoresIds;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public String toString() {
		return "SchemaTransactionInformation [id=" + id + ", epoch=" + epoch + "]";
	}

	public void putSuppressedWarnings(String storeName, List<Exception> suppressedWarnings) {
		this.suppressedWarnings.put(storeName, suppressedWarnings);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((datastoreSchema == null) ? 0 : datastoreSchema.hashCode());
		result = prime * result + ((epoch == null) ? 0 : epoch.hashCode());
		// Folds the 64-bit id into an int by XORing its high and low halves. For example, id 5 has
		// a zero high half, so it contributes 5.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + Arrays.hashCode(lockedStoresIds);
		result = prime * result + ((suppressedWarnings == null) ? 0 : suppressedWarnings.hashCode());
		result = prime * result + Arrays.hashCode(writableStoreIds);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatastoreSchemaTransactionInformation other = (DatastoreSchemaTransactionInformation) obj;
		// Two instances match when both epochs are null or equal and their ids are the same.
		// Schema, store arrays and warnings are not compared.
		if (epoch == null) {
			if (other.epoch != null)
				return false;
		} else if (!epoch.equals(other.epoch))
			return false;
		if (id != other.id)
			return false;
		return true;
	}
	
	
}
