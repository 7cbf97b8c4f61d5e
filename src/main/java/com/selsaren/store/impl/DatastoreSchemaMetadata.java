/*
 * Exposes read-only metadata for a datastore schema. The constructor walks the schema format's
 * stores in store-id order, collecting each store's name and fetching its metadata from the store
 * graph by that name, then keeps an unmodifiable name list, the metadata array and an unmodifiable
 * view of the graph. Lookups by id read the array; lookups by name go through the graph to find
 * the id. Dictionary ids are derived by adding a per-store offset to a field index.
 */
package com.selsaren.store.impl;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.UnmodifiableDirectedMultiGraph;
import com.selsaren.store.IDatastoreSchemaFormat;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatastoreSchemaMetadata implements IDatastoreSchemaMetadata {

	/**
	 * Datastore format
	 */
	protected final IDatastoreSchemaFormat datastoreFormat;

	/**
	 * Position in this list is the store id.
	 */
	protected final List<String> storeNames;

	protected final IStoreMetadata[] storesMetadata;

	protected final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph;

	/**
	 * Position of the first field of each store in the field dictionaries
	 */
	protected final int[] dictionaryOffset;

	public DatastoreSchemaMetadata(
			IDatastoreSchemaFormat datastoreFormat,
			int[] dictionaryOffsets,
			IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph) {
		super();

		this.datastoreFormat = datastoreFormat;


		List<String> storeNames = new ArrayList<>(datastoreFormat.getStoreCount());
		this.storesMetadata = new IStoreMetadata[datastoreFormat.getStoreCount()];

		for (int i = 0; i < datastoreFormat.getStoreCount(); i++) {
			String storeName = datastoreFormat.getStoreFormat(i).getStoreName();
			storeNames.add(storeName);
			// Filled from the graph by name, so a store present in the format but absent from the
			// graph leaves a null slot.
			this.storesMetadata[i] = storeGraph.get(storeName);
		}

		this.storeNames = Collections.unmodifiableList(storeNames);
		this.dictionaryOffset = dictionaryOffsets;
		// Callers get a read-only view of the graph passed in.
		this.storeGraph = new UnmodifiableDirectedMultiGraph<>(storeGraph);
	}

	@Override
	public IDatastoreSchemaFormat getDatastoreSchemaFormat() {
		return this.datastoreFormat;
	}

	@Override
	public int getStoreCount() {
		return storeNames.size();
	}

	@Override
	public List<String> getStoreNames() {
		return storeNames;
	}

	@Override
	public int getDictionaryId(int storeId, int fieldIndex) {
		// With offsets {0, 5, 12}, field 3 of store 1 maps to dictionary id 8.
		return fieldIndex + this.dictionaryOffset[storeId];
	}

	@Override
	public IStoreMetadata getStoreMetadata(int storeId) {
		return this.storesMetadata[storeId];
	}

	@Override
	public IStoreMetadata getStoreMetadata(String storeName) {
		// Resolves the name through the graph and then reads the array at that id, so it relies on
		// metadata ids matching format positions.
		return this.storesMetadata[this.getStoreId(storeName)];
	}

	/**
	 * @return the storeGraph
	 */
	@Override
	public IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph() {
		return this.storeGraph;
	}

	/**
	 * Get the store Id of a store
	 * @param storeName
	 */
	@Override
	public int getStoreId(String storeName) {
		if (storeName == null) {
			throw new NullPointerException("Null store name.");
		}
		final IStoreMetadata store = this.storeGraph.get(storeName);
		if (store == null) {
			throw new IllegalArgumentException("No store exists with name: " + storeName);
		}
		// The id comes from the store's metadata in the graph, not from its position in
		// storeNames.
		return store.getId();
	}
}
