/*
 * Wraps a writable dictionary so that null gets its own position, 0, and every key of the wrapped
 * dictionary moves up by one position. Reads, lookups and mappings subtract or add one on the way
 * through, while null keys are answered here and never reach the wrapped dictionary. Size and
 * order are derived from the wrapped ones with the extra slot counted.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Delegation pattern for changing null semantic of any dictionary
 *
 * @param <K>
 */
public class NullableDictionary<K> implements IWritableDictionary<K>{

	/** Serial Version UID*/
	private static final long serialVersionUID = -4675574682937736683L;

	/** The wrapped dictionary */
	protected final IWritableDictionary<K> wrapped;

	/**
	 *
	 * Create a wrapped nullable dictionary
	 * @param dictionary
	 * @return returns the underlying dictionary if already nullable, a wrapped one if not
	 */
	public static <T> IDictionary<T> wrap(IWritableDictionary<T> dictionary){
		// An already nullable dictionary is returned as is, since wrapping it again would shift
		// its positions twice.
		if(dictionary.isNullable()) {
			return dictionary;
		} else {
			return new NullableDictionary<T>(dictionary);
		}
	}

	/**
	 * Constructor
	 *
	 * @param dictionary
	 */
	protected NullableDictionary(IWritableDictionary<K> dictionary) {
		super();
		wrapped = dictionary;
	}

	@Override
	public K read(int position) {
		// Position 0 is the null key; position p reads wrapped position p-1.
		return position == 0 ? null : wrapped.read(position-1);
	}

	@Override
	public double readDouble(int position) {
		return position == 0 ? null : wrapped.readDouble(position-1);
	}

	@Override
	public float readFloat(int position) {
		return position == 0 ? null : wrapped.readFloat(position-1);
	}

	@Override
	public int readInt(int position) {
		return position == 0 ? null : wrapped.readInt(position-1);
	}

	@Override
	public long readLong(int position) {
		return position == 0 ? null : wrapped.readLong(position-1);
	}

	@Override
	public int getOrder() {
		final int wrappedSize = wrapped.size();
		final int wrappedOrder = wrapped.getOrder();
		
		// The null slot adds one entry, so a wrapped size exactly at 1 << order no longer fits
		// that order: wrapped size 16 at order 4 gives size 17 and order 5.
		return wrappedSize == (1 << wrappedOrder) ? wrappedOrder+1 : wrappedOrder;
	}
	
	@Override
	public boolean isNullable() {
		return true;
	}
	
	@Override
	public int size() {
		final int wrappedSize = wrapped.size();
		return wrappedSize+1;
	}

	@Override
	public int getPosition(K key) {
		if(key == null) {
			return 0;
		} else {
			final int wrappedPosition = wrapped.getPosition(key);
			// A negative result means absent and is passed on unshifted; a wrapped position 3
			// becomes 4.
			return wrappedPosition<0 ? wrappedPosition : wrappedPosition+1;
		}
	}

	@Override
	public int getIntPosition(int key) {
			final int wrappedPosition = wrapped.getIntPosition(key);
			return wrappedPosition<0 ? wrappedPosition : wrappedPosition+1;	
	}

	@Override
	public int getLongPosition(long key) {
		final int wrappedPosition = wrapped.getLongPosition(key);
		return wrappedPosition<0 ? wrappedPosition : wrappedPosition+1;
	}

	@Override
	public int getFloatPosition(float key) {
		final int wrappedPosition = wrapped.getFloatPosition(key);
		return wrappedPosition<0 ? wrappedPosition : wrappedPosition+1;
	}

	@Override
	public int getDoublePosition(double key) {
		final int wrappedPosition = wrapped.getDoublePosition(key);
		return wrappedPosition<0 ? wrappedPosition : wrappedPosition+1;
	}

	@Override
	public int map(K object) {
		if(object == null) {
			// Null always maps to 0 without touching the wrapped dictionary.
			return 0;
		} else {
			final int map = wrapped.map(object);
			return map+1;
		}
	}

	@Override
	public int mapDouble(double key) {
		final int map = wrapped.mapDouble(key);
		return map+1;
	}

	@Override
	public int mapFloat(float key) {
		final int map = wrapped.mapFloat(key);
		return map+1;
	}

	@Override
	public int mapInt(int key) {
		final int map = wrapped.mapInt(key);
		return map+1;
	}

	@Override
	public int mapLong(long key) {
		final int map = wrapped.mapLong(key);
		return map+1;
	}

	@Override
	public void clear() {
		// Only the wrapped entries go; size() still counts the null slot, so an emptied wrapper
		// has size 1.
		wrapped.clear();
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		// Built from this wrapper, not the wrapped dictionary, so from and to are the shifted
		// positions.
		return AKeysUpdate.ObjectKeysUpdate.createFromDictionary( this, from, to);
	}

	@Override
	public void destroy() {
		wrapped.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The wrapper adds no footprint of its own and reports the wrapped dictionary as its only
		// child.
		return new MemoryStatisticBuilder().withChild(wrapped.getMemoryStatistic())
			.withCreatorClass(this.getClass())
			.build();

	}

	/**
	 * @return the children map for JMX
	 */
	@JmxChildren
	public Map<String, Object> getChildren() {
		Map<String, Object> monitoredChildren = new HashMap<String, Object>(1);
		monitoredChildren.put("wrapped", wrapped);

		return monitoredChildren;
	}



}
