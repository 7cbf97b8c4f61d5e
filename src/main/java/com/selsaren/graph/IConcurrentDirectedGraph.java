package com.selsaren.graph;

import java.util.concurrent.ConcurrentMap;

/**
 * A {@link IDirectedGraph} that several threads can read and change at the same time.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public interface IConcurrentDirectedGraph<K, V, E> extends IDirectedGraph<K, V, E>, ConcurrentMap<K, V> {

}
