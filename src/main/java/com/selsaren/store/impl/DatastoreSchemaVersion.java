package com.selsaren.store.impl;

import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableStoreVersion;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.ref.IReferenceVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Version of {@link IDatastoreSchemaMetadata}, managed and maintained by the {@link com.selsaren.store.IMultiVersionDatastoreSchema}
 */
public class DatastoreSchemaVersion extends AVersion implements ISquashableDatastoreSchemaVersion {

	/** The underlying metadata */
	protected final IDatastoreSchemaMetadata datastoreSchemaMetadata;

	/** The underlying store versions */
	protected final ISquashableStoreVersion[] storeVersions;

	/** The user store versions, this is a view on {@link DatastoreSchemaVersion#storeVersions}. */
	protected final StoreVersion.UserStoreVersion[] userStoreVersions;

	/** The underlying dictionary bank */
	protected final ISchemaDictionaryProvider dictionaryBank;

	/** The underlying store map */
	protected IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> graph;

	/** The epoch manager */
	protected final IAdvancedEpochManager epochManager;

	/** The query monitor, to monitor starting and finishing queries for the given schema. */
	protected final IDatastoreQueryMonitor queryMonitor;

	/**
	 * Constructor
	 *
	 * @param epoch the epoch of this version
	 * @param stores the underlying stores
	 * @param datastoreSchemaMetadata the underlying metadata
	 * @param dictionaryBank the underlying dictionaries
	 * @param graph the underlying store map links
	 * @param epochManager the underlying epoch manager
	 * @param queryMonitor the monitor to monitor starting/finishing queries
	 */
	public DatastoreSchemaVersion(
			final IEpoch epoch,
			final ISquashableStoreVersion[] stores,
			final IDatastoreSchemaMetadata datastoreSchemaMetadata,
			final ISchemaDictionaryProvider dictionaryBank,
			final IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> graph,
			final IAdvancedEpochManager epochManager,
			final IDatastoreQueryMonitor queryMonitor) {
		super(epoch);
		this.datastoreSchemaMetadata = datastoreSchemaMetadata;
		this.storeVersions = stores;
		this.dictionaryBank = dictionaryBank;
		this.graph = graph;
		this.epochManager = epochManager;
		this.queryMonitor = queryMonitor;

		// One user-facing wrapper is built per store, at the same index, so getUserStore can map
		// an internal store to its wrapper by metadata id. This assumes store ids run from 0 to
		// stores.length - 1.
		final int numStores = stores.length;
		this.userStoreVersions = new StoreVersion.UserStoreVersion[numStores];

		for (int s = 0; s < numStores; s++) {
			this.userStoreVersions[s] = new StoreVersion.UserStoreVersion(stores[s], this);
		}
	}

	/**
	 * Convert an internal {@link IStoreVersion} into one which is exposed to the user.
	 *
	 * @param store
	 * 		The store to transform.
	 *
	 * @return The converted version of the given store.
	 */
	protected StoreVersion.UserStoreVersion getUserStore(IStoreVersion store) {
		// A null store yields null, so a lookup of an unknown name passes through as null and does
		// not fail. Any other store must have an id inside the array, or this throws an index
		// error.
		return store == null ? null : this.userStoreVersions[store.getMetadata().getId()];
	}

	@Override
	public IStoreVersion getStore(final int storeId) {
		// The id indexes the wrapper array directly; an id out of range throws and does not return
		// null.
		return userStoreVersions[storeId];
	}

	@Override
	public IStoreVersion getStore(final String storeName) {
		// The raw graph is read directly because the view returned by getStoreGraph would wrap the
		// value a second time.
		final IStoreVersion sv = graph.get(storeName);
		return getUserStore(sv);
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return datastoreSchemaMetadata;
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return dictionaryBank;
	}

	@Override
	public IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> getStoreGraph() {
		// A new view is built on each call. Reads through it return user wrappers, but writes
		// reach the shared underlying graph.
		return new UserStoreGraph(graph, this);
	}

	@Override
	public IDatastoreQueryMonitor getQueryMonitor() {
		return this.queryMonitor;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		// Prints the epoch id followed by a quote mark for a shadow epoch, e.g. "SchemaV@12'
		// 4711".
		b.append("SchemaV@").append(getEpochId());
		if (getEpoch().isShadow()) {
			b.append('\'');
		}
		b.append(" ").append(hashCode());
		return b.toString();
	}

	@Override
	public void squash(ISquashableDatastoreSchemaVersion before, Set<ISquashableDatastoreSchemaVersion> forceDestroyedVersions) {
		// Each store is squashed independently, so a store whose epoch did not move since the
		// previous version is left untouched.
		for (int i = 0; i < storeVersions.length; i++) {
			final ISquashableStoreVersion storeVersionBefore = retrieveStore(before, i);

			// storeVersionBefore is null when before is null; SquashUtil.getEpoch receives that
			// null as is.
			final long epochBefore = SquashUtil.getEpoch(storeVersionBefore);
			final long currentEpoch = storeVersions[i].getEpochId();

			// Only a store that has a newer version here than in the previous schema version needs
			// squashing; equal epochs mean the same store version is shared.
			if (epochBefore < currentEpoch) {
				// Squash the store versions underlying this schema.

				// Discard the forcibly destroyed store versions that match neither the current
				// nor the previous epoch.
				if (forceDestroyedVersions != null) {
					// A forcibly destroyed version that still holds the current or previous store
					// epoch is shared with a live version and must not be discarded. For example,
					// with before at 3 and current at 7, a destroyed store at epoch 5 is
					// discarded, but one at 3 or 7 is kept.
					for (ISquashableDatastoreSchemaVersion forceDestroyedVersion : forceDestroyedVersions) {
						final ISquashableStoreVersion sv = retrieveStore(forceDestroyedVersion, i);
						final long destroyedEpoch = SquashUtil.getEpoch(sv);
						if ((destroyedEpoch != currentEpoch) && (destroyedEpoch != epochBefore)) {
							sv.markAsDiscarded();
						}
					}
				}
				// Discarding happens before squashing, and null is passed so the store-level
				// squash does no discarding of its own.
				storeVersions[i].squash(storeVersionBefore, null);
			}
		}
	}

	/**
	 * retrieve the {@link IStoreVersion} of version at index i
	 *
	 * @param version the version where to retrieve the store
	 * @param storeId the store position in {@link #storeVersions}
	 * @return the store version
	 */
	protected ISquashableStoreVersion retrieveStore(ISquashableDatastoreSchemaVersion version, int storeId) {
		// The cast assumes every schema version in the same chain is a DatastoreSchemaVersion with
		// the same store layout; any other implementation throws ClassCastException.
		final DatastoreSchemaVersion v = (DatastoreSchemaVersion) version;
		return v == null ? null : v.storeVersions[storeId];
	}

	/**
	 * View over an underlying store graph where most methods return {@link StoreVersion.UserStoreVersion}
	 * instead of the internal {@link IStoreVersion}.
	 */
	public static class UserStoreGraph implements IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> {

		/** The owner */
		protected final DatastoreSchemaVersion schemaVersion;

		/** The underline links */
		protected final IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> underlying;

		/**
		 * Constructor
		 *
		 * @param underlying the underlying links
		 * @param schemaVersion the owner
		 */
		public UserStoreGraph(IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> underlying, DatastoreSchemaVersion schemaVersion) {
			super();
			this.underlying = underlying;
			this.schemaVersion = schemaVersion;
		}

		@Override
		public Collection<IStoreVersion> values() {
			// A set is used, so two names that map to the same store appear only once in the
			// result.
			final Collection<IStoreVersion> values = new HashSet<>();
			for (final IStoreVersion sv : this.underlying.values()) {
				values.add(schemaVersion.getUserStore(sv));
			}
			return values;
		}

		@Override
		public Set<java.util.Map.Entry<String, IStoreVersion>> entrySet() {
			// This is a copy, so changing the returned entries does not alter the underlying
			// graph.
			final Map<String, IStoreVersion> result = new HashMap<>();
			for (final Map.Entry<String, IStoreVersion> e : this.underlying.entrySet()) {
				result.put(e.getKey(), schemaVersion.getUserStore(e.getValue()));
			}
			return result.entrySet();
		}

		@Override
		public IStoreVersion get(Object key) {
			final IStoreVersion sv = this.underlying.get(key);
			return schemaVersion.getUserStore(sv);
		}

		@Override
		public IStoreVersion put(String key, IStoreVersion value) {
			// The value is stored as given; only the returned previous value is wrapped.
			final IStoreVersion sv = this.underlying.put(key, value);
			return schemaVersion.getUserStore(sv);
		}

		@Override
		public IStoreVersion remove(Object key) {
			final IStoreVersion sv = this.underlying.remove(key);
			return schemaVersion.getUserStore(sv);
		}

		/*
		 * Plain delegation
		 */

		@Override
		public void addEdge(String from, String to, IReferenceVersion edge) {
			this.underlying.addEdge(from, to, edge);
		}

		@Override
		public Collection<IReferenceVersion> getSingleEdges() {
			return this.underlying.getSingleEdges();
		}

		@Override
		public void addNode(String key, IStoreVersion value) {
			this.underlying.addNode(key, value);
		}

		@Override
		public Collection<IReferenceVersion> setEdge(String from, String to, Collection<IReferenceVersion> edge) {
			return this.underlying.setEdge(from, to, edge);
		}

		@Override
		public void removeEdge(String from, String to) {
			this.underlying.removeEdge(from, to);
		}

		@Override
		public Collection<IReferenceVersion> getEdge(String from, String to) {
			return this.underlying.getEdge(from, to);
		}

		@Override
		public Collection<Collection<IReferenceVersion>> getEdges() {
			return this.underlying.getEdges();
		}

		@Override
		public String getTo(String from, Collection<IReferenceVersion> edge) {
			return this.underlying.getTo(from, edge);
		}

		@Override
		public Map<String, Collection<IReferenceVersion>> getEdgesFrom(String from) {
			return this.underlying.getEdgesFrom(from);
		}

		@Override
		public Map<String, Collection<IReferenceVersion>> getEdgesTo(String to) {
			return this.underlying.getEdgesTo(to);
		}

		@Override
		public Set<String> getReachers(Set<String> included) {
			return this.underlying.getReachers(included);
		}

		@Override
		public Set<String> getReached(Set<String> included) {
			return this.underlying.getReached(included);
		}

		@Override
		public boolean hasEdge(String from, String to) {
			return this.underlying.hasEdge(from, to);
		}

		@Override
		public void moveKey(String from, String to) {
			this.underlying.moveKey(from, to);
		}

		@Override
		public IDirectedGraph<String, IStoreVersion, Collection<IReferenceVersion>> filterEdges(
				Predicate<Collection<IReferenceVersion>> filter) {
			return this.underlying.filterEdges(filter);
		}

		@Override
		public boolean isAcyclic() {
			return this.underlying.isAcyclic();
		}

		/*
		 * Map
		 */

		@Override
		public int size() {
			return this.underlying.size();
		}

		@Override
		public boolean isEmpty() {
			return this.underlying.isEmpty();
		}

		@Override
		public boolean containsKey(Object key) {
			return this.underlying.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return this.underlying.containsValue(value);
		}

		@Override
		public void putAll(Map<? extends String, ? extends IStoreVersion> m) {
			this.underlying.putAll(m);
		}

		@Override
		public void clear() {
			this.underlying.clear();
		}

		@Override
		public Set<String> keySet() {
			return this.underlying.keySet();
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hash code follow the underlying graph, so the view compares equal to
			// the same graph it wraps but not the other way round.
			return this.underlying.equals(o);
		}

		@Override
		public int hashCode() {
			return this.underlying.hashCode();
		}
	}
}
