/*
 * Declares a Trove int-to-object map whose values are int collections, with single and bulk adds
 * and removes per key.
 */
package com.selsaren.util;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntObjectMap;

public interface IIntIntMultiMap<C extends TIntCollection> extends TIntObjectMap<C> {

	void putValue(int key, int value);

	void putValues(int key, TIntCollection values);

	boolean removeValue(int key, int value);

	boolean removeValues(int key, TIntCollection values);

}
