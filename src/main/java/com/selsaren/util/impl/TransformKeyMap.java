package com.selsaren.util.impl;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map whose keys are transformed before they reach an underlying map, so that all the keys with
 * the same transformed form share one entry. The underlying map holds the transformed keys, which
 * are keys of this map too.
 *
 * @param <K> the type of the keys
 * @param <T> the type of the transformed keys
 * @param <V> the type of the values
 */
public class TransformKeyMap<K, T extends K, V> extends AbstractMap<K, V> {

	/** The map of the transformed keys. */
	protected final Map<T, V> underlying;

	/** The transformation of the keys. */
	protected final Function<? super K, ? extends T> transform;

	/** The class of the keys: an object of another class is no key of this map. */
	protected final Class<K> keyClass;

	/**
	 * @param underlying the map of the transformed keys
	 * @param transform the transformation of the keys
	 * @param keyClass the class of the keys
	 */
	public TransformKeyMap(Map<T, V> underlying, Function<? super K, ? extends T> transform, Class<K> keyClass) {
		this.underlying = underlying;
		this.transform = transform;
		this.keyClass = keyClass;
	}

	@Override
	public V put(K key, V value) {
		// Keys that transform alike share one entry; put returns the value the shared entry held
		// before.
		return underlying.put(transform.apply(key), value);
	}

	@Override
	public V get(Object key) {
		// Objects of another class answer null without reaching transform, so the cast can't
		// throw.
		return keyClass.isInstance(key) ? underlying.get(transform.apply(keyClass.cast(key))) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return keyClass.isInstance(key) && underlying.containsKey(transform.apply(keyClass.cast(key)));
	}

	@Override
	public V remove(Object key) {
		return keyClass.isInstance(key) ? underlying.remove(transform.apply(keyClass.cast(key))) : null;
	}

	@Override
	public int size() {
		// Counts transformed keys, so it can be below the number of distinct keys put.
		return underlying.size();
	}

	@Override
	public void clear() {
		underlying.clear();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Set<Entry<K, V>> entrySet() {
		// The transformed keys are keys of this map (T extends K).
		return (Set) underlying.entrySet();
	}

}
