package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.util.impl.PointHashing;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Reference point dictionary.
 * 
 */
public final class PointReferenceDictionary extends AbstractHash implements IPointList {

	private static final long serialVersionUID = -127836277509L;

	/**
	 * Points are stored by source position only; coordinates are always re-read from this list
	 * through the filter.
	 */
	final IPointList source;
	protected int[] hashes;
	final int[] filter;
	/**
	 * Positions of the coordinates of the referenced point.
	 */
	protected int[] keys;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param source The source from which to read the coordinates of the referenced points.
	 * @param filter Filter to apply on the points if any.
	 * @param isTransient Whether this dictionary data must be serialized as transient or not.
	 */
	public PointReferenceDictionary(final IPointList source, final int[] filter, boolean isTransient) {
		this(source, filter, 16, isTransient);
	}

	/**
	 * Creates a new instance of this class.
	 *
	 * @param source The source from which to read the coordinates of the referenced points.
	 * @param filter Filter to apply on the points if any.
	 * @param isTransient Whether this dictionary data must be serialized as transient or not.
	 * @param expectedSize Expected size for the dictionary.
	 */
	public PointReferenceDictionary(final IPointList source, final int[] filter, final int expectedSize, boolean isTransient) {
		super(expectedSize, isTransient);
		this.source = source;
		this.filter = filter;
	}

	@Override
	public PointReferenceDictionary spawn() {
		// The new instance starts empty with the default expected size; only source and filter are
		// shared.
		return new PointReferenceDictionary(this.source, this.filter, this.isTransient);
	}

	@Override
	protected void initKeys(final int capacity) {
		this.hashes = new int[capacity];
		this.keys = new int[capacity];
	}

	/**
	 * @return The point data buffer to use for mapping/fetching points.
	 * @see #map(int, int[])
	 */
	public int[] createBuffer() {
		// Sized to the filter because every lookup copies exactly the filtered coordinates into
		// it.
		return new int[this.filter.length];
	}

	/**
	 * @return the source point list holding the reference points.
	 */
	public IPointList getReference() {
		return this.source;
	}

	/**
	 * @return the filter.
	 */
	public int[] getFilter() {
		return this.filter;
	}

	/**
	 * @param position A referenced point position.
	 * @return the position of the point in the source point list.
	 */
	public int getReferencePosition(final int position) {
		return this.keys[position];
	}

	/**
	 * Read-only lookup; returns -1 when absent. The buffer is overwritten with the filtered
	 * coordinates.
	 */
	public int getPosition(int sourcePosition, int[] buffer) {
		// Read the coordinates of the point.
		this.source.transferCoordinates(sourcePosition, this.filter, buffer);

		final var size = this.size();
		var hashTable = this.hashTable;
		// Compute the hash code of the point using its coordinates.
		final var hash = PointHashing.hashCode(buffer);
		// Linear probing: start at the hash and step one slot at a time, wrapping through the
		// mask.
		var slot = hash;
		final var mask = hashTable.mask();
		while (true) {
			slot &= mask;
			final var recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				// The point is not mapped in the dictionary.
				return -1;
			} else if (recordedAddress >= size) {
				return -1;
			} else if (this.readHashCode(recordedAddress) == hash) {
				if (this.equals(recordedAddress, buffer)) {
					// The point is found.
					return recordedAddress;
				}
			}
			slot++;
		}
	}

	/**
	 * Map the point at the specified source position.
	 *
	 * @param sourcePosition The position of the point in the source point list.
	 * @param buffer Buffer receiving the filtered coordinates of the point.
	 * @return The id of the point in the dictionary.
	 */
	public int map(final int sourcePosition,final int[] buffer) {
		// Read the coordinates of the point.
		this.source.transferCoordinates(sourcePosition, this.filter, buffer);
		var hashTable = this.hashTable;
		final var mask = hashTable.mask();
		final var currentSize = this.size();
		// Compute the hash code of the point using its coordinates.
		final var hash = PointHashing.hashCode(buffer);

		var slot = hash;
		while (true) {
			slot &= mask;
			final var recordedAddress = hashTable.read(slot);
			if (recordedAddress == -1) {
				// The point is not yet mapped in the dictionary.
				if (currentSize >= this.keyCapacity()) {
					// Keys and hashes grow before the write so the new id always has a cell.
					this.expandKeys(currentSize + 1);
				}
				// Store the point.
				this.keys[currentSize] = sourcePosition;
				// The slot is written before the hash is recorded and before size is raised; the
				// reader above skips ids not yet below size.
				hashTable.write(slot, currentSize);

				this.hashes[currentSize] = hash;

				// Keeps the table at most half full, so probing always reaches an empty slot and
				// the loop ends.
				if (currentSize >= hashTable.length() >> 1) {
					// Expand the hash table (double its size).
					hashTable = this.expandHashTable(hashTable);
					this.hashTable = hashTable;
				}
				// Size is raised last, making the new id visible to lookups only once fully
				// stored.
				this.setSize(currentSize + 1);
				return currentSize;
			} else if (this.hashes[recordedAddress] == hash) {
				if (this.equals(recordedAddress, buffer)) {
					return recordedAddress;
				}
			}
			slot++;
		}
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		final var sourcePosition = this.keys[position];
		return this.source.equals(sourcePosition, this.filter, coordinates);
	}

	@Override
	public boolean equals(final int position,final int[] filter,final int[] coordinates) {
		final var sourcePosition = this.keys[position];
		for (var i = 0; i < filter.length; i++) {
			// The given filter indexes this dictionary's coordinates, which are mapped again
			// through this.filter to reach source axes.
			if (coordinates[i] != this.source.readCoordinate(sourcePosition, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;

	}

	@Override
	public int[] readCoordinates(final int pointPosition) {
		final var coordinates = new int[this.readLength(pointPosition)];
		this.transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public IPoint readPoint(final int pointPosition) {
		final var coordinates = new int[this.readLength(pointPosition)];
		this.transferCoordinates(pointPosition, coordinates);
		return new Point(coordinates);
	}

	public int readSourcePosition(final int pointPosition) {
		return keys[pointPosition];
	}

	@Override
	public int keyCapacity() {
		return this.keys.length;
	}

	@Override
	protected void expandKeys(final int capacity) {
		final var oldKeys = this.keys;
		final var oldHashes = this.hashes;
		long currentCapacity = oldHashes.length;
		long newCapacity = currentCapacity;
		// Doubling from the current length until the request fits, capped at Integer.MAX_VALUE;
		// e.g. 16 with request 40 gives 64.
		while (newCapacity < capacity) {
			newCapacity = Math.min(Integer.MAX_VALUE, 2L * newCapacity);
		}
		if (newCapacity != currentCapacity) {
			this.hashes = Arrays.copyOf(oldHashes, (int) newCapacity);
			this.keys = Arrays.copyOf(oldKeys, (int) newCapacity);
		}
	}

	@Override
	public int readLength(final int position) {
		// Every point has the same length, that of the filter, whatever the position.
		return this.filter.length;
	}

	@Override
	public void transferCoordinates(final int position, final int[] coordinates) {
		this.source.transferCoordinates(this.keys[position], this.filter, coordinates);
	}

	@Override
	public void transferCoordinates(final int position,final int[] filter,final int[] coordinates) {
		final int sourcePosition = this.keys[position];
		for (var i = 0; i < filter.length; i++) {
			final var c = this.filter[filter[i]];
			coordinates[i] = this.source.readCoordinate(sourcePosition, c);
		}
	}

	protected void transferSourceCoordinates8(int sourcePosition, int[] coordinates) {
		this.source.transferCoordinates(sourcePosition, this.filter, coordinates);
	}

	@Override
	public int readCoordinate(final int position,final int coordinateIndex) {
		return this.source.readCoordinate(this.keys[position], this.filter[coordinateIndex]);
	}

	@Override
	public boolean equals(final int pointPosition1,final int pointPosition2,final int[] filter) {
		final var sourcePosition1 = this.keys[pointPosition1];
		var sourcePosition2 = this.keys[pointPosition2];
		
		// Two ids referring to the same source point are equal without reading coordinates.
		if(sourcePosition1 == sourcePosition2) {
			return true;
		}
		
		for (var i = 0; i < filter.length; i++) {
			if (!this.source.equals(sourcePosition1, sourcePosition2, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(final int position1,final int position2,int coordinate) {
		return this.source.equals(this.keys[position1], this.keys[position2], this.filter[coordinate]);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Only source positions are held, and they mean nothing without the source list, so
		// writing is refused.
		throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("Reference dictionaries cannot be serialized.");
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return super.getMemoryStatistic()
				.append(new MemoryStatisticBuilder()
						.withMemoryFootPrint(0, AMemoryStatistic.arrayHeapFootPrint(Integer.TYPE, this.keys.length) + AMemoryStatistic.arrayHeapFootPrint(Integer.TYPE, this.filter.length) + AMemoryStatistic.arrayHeapFootPrint(Integer.TYPE, this.hashes.length))
						.withCreatorClass(this.getClass()).build());
	}

}
