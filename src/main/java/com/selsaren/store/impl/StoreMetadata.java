package com.selsaren.store.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.pool.IPartitionThreadPoolProvider;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation of {@link IStoreMetadata}
 *
 */
public class StoreMetadata implements IStoreMetadata {

	/**
	 * Store id, also used to look up this store's field dictionaries.
	 */
	protected final int id;

	protected final IStoreFormat format;

	/** List of the metadata of the references */
	protected final List<IReferenceMetadata> referencesMetadata;

	/** The partitioning of this store */
	protected final IPartitioning partitioning;

	/**
	 * Supplies per-partition thread pools and the NUMA node selector returned by getNumaSelector.
	 */
	protected final IPartitionThreadPoolProvider poolProvider;
	
	/** Fields that are primary indexed. Null if none.*/
	protected final TIntList[] primaryFields;

	/** Fields that are secondary indexed. Null if none. */
	protected final TIntList[] secondaryFields;

	/** True if update(..) will only replace a record if it is different. */
	protected final boolean updateOnlyIfDifferent;

	/**
	 * The parser of each field of this {@link MultiVersionStore}, by field name.
	 */
	protected Map<String, String> parsers;

	/**
	 * Constructor.
	 *
	 * @param id the store id
	 * @param format the store structure
	 * @param parsers the parser of each field, by field name
	 * @param primaryFields the list of primary indexed fields in this store (null if there are none)
	 * @param secondaryFields the list of secondary indexed fields in this store (null if there are none)
	 * @param partitioning the partitioning
	 * @param poolProvider the thread pool provider for this store
	 * @param updateOnlyIfDifferent indicates if this store should only replace records that are different
	 */
	public StoreMetadata(int id, IStoreFormat format, Map<String,String> parsers, TIntList[] primaryFields, TIntList[] secondaryFields, IPartitioning partitioning, IPartitionThreadPoolProvider poolProvider, boolean updateOnlyIfDifferent) {
		// null primaryIndexedFields or secondaryIndexedFields means there are no indexed fields in the store
		assert partitioning != null;
		this.id = id;
		this.format = format;
		this.primaryFields = primaryFields;
		this.secondaryFields = secondaryFields;
		this.partitioning = partitioning;
		this.poolProvider = poolProvider;
		this.updateOnlyIfDifferent = updateOnlyIfDifferent;
		this.parsers = parsers;
		// Starts empty and is filled only by registerAllReferences, so references must be
		// registered after construction.
		this.referencesMetadata = new ArrayList<>();
	}

	/** Register the metadata of the references for this store. */
	public void registerAllReferences(IMultiVersionReference[] references) {
		// register all metadata
		int numReferences = references.length;
		for(int r = 0; r < numReferences; r++) {
			referencesMetadata.add(references[r].getMetadata());
		}
	}

	@JmxAttribute
	@Override
	public int getId() {
		return id;
	}

	@JmxAttribute
	@Override
	public String getName() {
		return format.getStoreName();
	}

	@Override
	public IStoreFormat getStoreFormat() {
		return format;
	}

	@Override
	public List<IReferenceMetadata> getReferencesMetadata() {
		// Returns the live list, so callers see references registered later and can modify it.
		return referencesMetadata;
	}

	@Override
	public Map<String, String> getParserPlugins() {
		return parsers;
	}

	@Override
	public TIntList[] getPrimaryFields() {
		return primaryFields;
	}

	@Override
	public TIntList[] getSecondaryFields() {
		return secondaryFields;
	}

	@Override
	public IPartitioning getPartitioning() {
		return partitioning;
	}

	@Override
	public IPartitionThreadPoolProvider getPartitionThreadPoolProvider() {
		return poolProvider;
	}

	@Override
	public boolean updateOnlyIfDifferent() {
		return updateOnlyIfDifferent;
	}

	@Override
	public INumaNodeSelector getNumaSelector() {
		// Fails with a NullPointerException if the store was built without a pool provider.
		return getPartitionThreadPoolProvider().getNumaSelector();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " '" + getName() + "' [id=" + id + ", format=" + format + "]";
	}
}
