/*
 * Counts, per store id, how often each set of field indexes is contributed as an indexing
 * candidate, and reports those sets ranked by count. The counters live in a concurrent map of
 * per-store concurrent maps of atomic counters, so contributions from several threads add up
 * without locking. Clearing empties one store's counts, and a separate flag records whether
 * recommendation is enabled.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.jmx.JmxChildren;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.set.TIntSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Default store query monitor.
 *
 * 
 */
public class DatastoreQueryMonitor implements IDatastoreQueryMonitor {

	protected final ConcurrentMap<Integer, ConcurrentMap<TIntSet, AtomicInteger>> indexRecommendationsByStore = new ConcurrentHashMap<>();

	protected boolean storeIndexRecommendationEnabled = false;

	/** No children. */
	@JmxChildren
	 public Map<String, Object> getChildren() {
		return Collections.EMPTY_MAP;
	}

	@Override
	public void enableStoreIndexRecommendation() {
		storeIndexRecommendationEnabled = true;
	}

	@Override
	public void disableStoreIndexRecommendation() {
		storeIndexRecommendationEnabled = false;
	}

	@Override
	public void clearStoreIndexRecommendation(int storeId) {
		// An unknown store id is a no-op, and a known one keeps its now empty inner map, so later
		// contributions reuse it.
		Optional.ofNullable(indexRecommendationsByStore.get(storeId))
				.ifPresent(Map::clear);
	}

	@Override
	public List<IPair<TIntSet, Integer>> recommendStoreIndexes(int storeId) {
		// Each pair takes the counter's value at that moment, so later increments do not change
		// the returned list; a store with no contributions yields an empty list.
		List<IPair<TIntSet, Integer>> res = (List) Optional.ofNullable(indexRecommendationsByStore.get(storeId))
				.map(v -> v.entrySet()
						.stream()
						.map((entry) ->
								new Pair<>(entry.getKey(), entry.getValue().get()))
						.collect(Collectors.toList()))
				.orElse(Collections.EMPTY_LIST);
		// Sorts by count, highest first: counts 3, 7, 5 come out as 7, 5, 3, and equal counts keep
		// their relative order because the sort is stable.
		Collections.sort(res, new Comparator<IPair<TIntSet, Integer>>() {
			@Override public int compare(IPair<TIntSet, Integer> entry1, IPair<TIntSet, Integer> entry2) {
				int a = entry1.getValue();
				int b = entry2.getValue();
				return a > b ? -1 : a == b ? 0 : 1;
			}
		});
		return res;
	}

	@Override
	public boolean isStoreIndexRecommendationEnabled() {
		return storeIndexRecommendationEnabled;
	}

	@Override
	public void contributeIndexingCandidates(final int storeId, final TIntSet fields) {
		// The first contribution for a store creates its inner map, and the first for a field set
		// creates a counter at 0; both are then incremented, so that set reads 1.
		assert fields != null && !fields.isEmpty() : "The fields should not be null or empty";
		// The fields set is never modified by this object. It only holds field indexes.
		indexRecommendationsByStore
				.computeIfAbsent(storeId, ConcurrentHashMap::new)
				.computeIfAbsent(fields, (k) -> new AtomicInteger(0))
				.incrementAndGet();
	}
}
