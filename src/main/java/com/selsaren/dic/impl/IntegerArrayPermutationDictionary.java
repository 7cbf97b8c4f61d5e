/*
 * Presents an AFixedLengthIntegerArrayDictionary through a coordinate mapping: coordinate i of
 * this view is coordinate mapping[i] of the underlying dictionary, so the mapping may also pick
 * out fewer coordinates than the underlying holds. Reads, comparisons and coordinate transfers
 * translate their indices through the mapping and forward to the underlying dictionary, while map
 * and getPosition hand the mapping to underlying methods that take it. Wrapping another
 * permutation view composes both mappings into one, so this view wraps that view's underlying
 * dictionary directly instead of the view itself. clear and destroy act on that shared store, so
 * they affect every view over it.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IKeysUpdate;
import com.selsaren.dic.IPoint;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;

/**
 * View of an underlying dictionary whose coordinates are reordered through a mapping.
 * It does not do any copy of the points.
 */
public class IntegerArrayPermutationDictionary implements IWritableIntegerArrayDictionary {
	private static final long serialVersionUID = 3349879165850604462L;

	/** The underlying dictionary in which all the points are stored */
	protected final AFixedLengthIntegerArrayDictionary underlying;

	/** The mapping of the coordinates, ie an int[pointLength]. Read-only. */
	protected final int[] mapping;

	public IntegerArrayPermutationDictionary(AFixedLengthIntegerArrayDictionary underlying, int[] mapping) {
		this.underlying=underlying;
		this.mapping=mapping;
	}
	
	public IntegerArrayPermutationDictionary(IntegerArrayPermutationDictionary underlying, int[] mapping) {
		// The new mapping is applied on top of the other view's mapping: view coordinate i
		// resolves to underlying coordinate underlying.getMapping()[mapping[i]].
		this(underlying.getUnderlying(), mergeMappings(mapping, underlying.getMapping()));
	}
	
	/** Merge two mappings in one: result[i] = lowMapping[topMapping[i]] */
	protected static int[] mergeMappings(int[] topMapping, int[] lowMapping) {
		assert topMapping.length<=lowMapping.length;
		// Example: topMapping {1, 0} and lowMapping {2, 0, 1} give {lowMapping[1], lowMapping[0]}
		// = {0, 2}. The result has topMapping's length, so it may cover fewer coordinates than
		// lowMapping, and every topMapping entry must be a valid index into lowMapping.
		int[] newMapping=new int[topMapping.length];
		for (int i = 0; i < newMapping.length; i++) {
			newMapping[i]=lowMapping[topMapping[i]];
		}
		return newMapping;
	}

	/** @return The underlying dictionary */
	public AFixedLengthIntegerArrayDictionary getUnderlying() {
		return underlying;
	}

	/** @return The mapping in use */
	protected int[] getMapping() {
		return mapping;
	}

	@Override
	public int[] read(final int position) {
		return this.underlying.read(position, this.mapping);
	}

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	@JmxAttribute
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getPosition(int[] key) {
		return this.underlying.getPosition(key, this.mapping);
	}

	@Override
	public int map(int[] key) {
		return this.underlying.map(key, this.mapping);
	}

	/**
	 * The key is reordered through the mapping, like in map, before it goes to the underlying
	 * dictionary.
	 */
	@Override
	public long mapAndHash(int[] key) {
		return this.underlying.mapAndHash(toUnderlyingOrder(key));
	}

	@Override
	public long mapWithFlags(int[]key) {
		return this.underlying.mapWithFlags(toUnderlyingOrder(key));
	}

	/** Reorder a key given in view coordinates into the underlying coordinate order */
	private int[] toUnderlyingOrder(int[] key) {
		// Entry i takes key[mapping[i]]; with mapping {2, 0, 1}, the key {7, 8, 9} becomes {9, 7,
		// 8}. The result has key's length, so mapping needs at least that many entries, and a new
		// array is built on each call.
		int[] permuted=new int[key.length];
		for (int i = 0; i < key.length; i++) {
			permuted[i]=key[this.mapping[i]];
		}
		return permuted;
	}

	@Override
	public void clear() {
		this.underlying.clear();
	}

	@Override
	public int readHashCode(int position) {
		// Forwarded as is: the hash is that of the underlying point in its own coordinate order,
		// not of the reordered coordinates this view reads.
		return this.underlying.readHashCode(position);
	}

	@Override
	public IKeysUpdate getKeyUpdate(int from, int to) {
		return AKeysUpdate.FixedLengthIntArrayKeysUpdate.createFromDictionary(this, from, to);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		return read(pointPosition);
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		// This is the underlying point length, which can exceed the number of coordinates this
		// view exposes when mapping is shorter.
		return this.underlying.readLength(pointPosition);
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return underlying.readCoordinate(pointPosition, this.mapping[coordinateIndex]);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		// The mapping acts as a filter over the underlying point, so coordinates receives
		// mapping.length values in view order.
		this.underlying.transferCoordinates(pointPosition, this.mapping, coordinates);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		// The filter names view coordinates, and merging turns each into mapping[filter[i]]; with
		// filter {1} and mapping {2, 0, 1}, underlying coordinate 0 is copied.
		this.underlying.transferCoordinates(pointPosition, mergeMappings(filter, this.mapping), coordinates);
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		return this.underlying.equals(position, this.mapping, coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		// Same translation as mergeMappings, written inline: each view coordinate becomes its
		// underlying coordinate.
		int[] translatedFilter=new int[filter.length];
		for (int i = 0; i < filter.length; i++) {
			translatedFilter[i]=mapping[filter[i]];
		}
		return this.underlying.equals(position, translatedFilter, coordinates);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.underlying.equals(position1, position2, this.mapping[coordinate]);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		return this.underlying.equals(position1,  position2, mergeMappings(filter, this.mapping));
	}

	@Override
	public IWritableIntegerArrayDictionary spawn() {
		throw new UnsupportedOperationException("Cannot spawn a dictionary wrapper.");
	}

	@Override
	public IntegerArrayPermutationDictionary clone() {
		throw new UnsupportedOperationException("Cannot clone a dictionary wrapper.");
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports the underlying dictionary's statistic with an added entry for the mapping
		// array's heap footprint.
		return this.underlying.getMemoryStatistic().append(
				new MemoryStatisticBuilder().withName("mapping").withCreatorClass(getClass())
				.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(int.class, this.mapping.length))
				.build());
	}

	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

}
