package com.selsaren.trove.impl;

import gnu.trove.impl.sync.TSynchronizedIntObjectMap;
import gnu.trove.map.TIntObjectMap;

/**
* to have access to the underlying int object map
*/
public class QSynchronizedIntObjectMap<V> extends TSynchronizedIntObjectMap<V> {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept so callers can reach the wrapped map directly, bypassing the mutex, and so must
	 * synchronize on their own.
	 */
	protected final TIntObjectMap<V> underlying;

    /**
     * Create a new TSynchronizedIntObjectMap wrapping the given map.
     *
     * @param m the map to wrap
     * @param mutex The object to synchronize on.
     */

    public QSynchronizedIntObjectMap(TIntObjectMap<V> m, Object mutex) {
        super(m, mutex);
        underlying = m;
    }

    /**
     * Create a new TSynchronizedIntObjectMap wrapping the given map.
     *
     * @param m the map to wrap
     */

  public QSynchronizedIntObjectMap(TIntObjectMap<V> m) {
    super(m);
    underlying = m;
  }

  /**
   * Access through this reference is not synchronized by the wrapper.
   */
  public TIntObjectMap<V> getUnderlying() {
	return underlying;
}
    
}
