package com.selsaren.store.impl;

import com.selsaren.store.IDatastoreSchemaFormat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Basic implementation for {@link IDatastoreSchemaFormat},
 * just holding a list of {@link IStoreFormat}.
 */
public class DatastoreSchemaFormat implements IDatastoreSchemaFormat {

	/** {@link IStoreFormat Store formats} defined by this store schema */
	protected List<StoreFormat> storeFormats;

	/** Constructor for externalization */
	public DatastoreSchemaFormat() {}

	/**
	 * Constructor.
	 * @param storeFormats the {@link IStoreFormat}s for all stores defined by this store schema
	 */
	public DatastoreSchemaFormat(List<StoreFormat> storeFormats) {
		this.storeFormats = storeFormats;
	}
	/**
	 * Constructor.
	 * @param storeFormats the {@link IStoreFormat}s for all stores defined by this store schema
	 */
	public DatastoreSchemaFormat(StoreFormat... storeFormats) {
		this.storeFormats = Arrays.asList(storeFormats);
	}

	@Override
	public int getStoreCount() {
		// Throws NullPointerException on an instance made with the no-arg constructor until
		// readExternal has run.
		return this.storeFormats.size();
	}

	@Override
	public StoreFormat getStoreFormat(int storeId) {
		return this.storeFormats.get(storeId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.storeFormats == null) ? 0 : this.storeFormats
						.hashCode());
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		DatastoreSchemaFormat other = (DatastoreSchemaFormat) obj;
		if (this.storeFormats == null) {
			if (other.storeFormats != null)
				return false;
		} else if (!this.storeFormats.equals(other.storeFormats))
			return false;
		return true;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		List<StoreFormat> storeFormats = this.storeFormats;
		// A null list is written as zero stores, so it reads back as an empty list and not as
		// null.
		int numStores = storeFormats != null ? storeFormats.size() : 0;
		out.writeInt(numStores);
		for(int s = 0; s < numStores; ++s) {
			storeFormats.get(s).writeExternal(out);
		}
	}

	@Override
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// Reads in the same order as writeExternal: a count, then each StoreFormat in store id
		// order.
		int storeCount = in.readInt();
		this.storeFormats = new ArrayList<>(storeCount);
		for(int s = 0; s < storeCount; ++s) {
			StoreFormat format = new StoreFormat();
			format.readExternal(in);
			this.storeFormats.add(format);
		}
	}
}
