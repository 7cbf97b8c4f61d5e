/*
 * Maps variable-length int arrays to positions through the inherited Dictionary, hashing them with
 * PointHashing and exposing them as a point list. Every accessor first fetches the whole array
 * with read(position) and then indexes it, so points may differ in length and a point's length is
 * whatever was mapped. It also builds derived dictionaries: transferNewPoints feeds another list's
 * points into this one, and clone(IArrayReader) builds a new dictionary from a selected subset.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.IWritableIntegerArrayDictionary;
import com.selsaren.index.impl.Bits;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;

/**
 * Implementation of {@link Dictionary} that stores int arrays.
 *
 */
public class IntegerArrayDictionary extends Dictionary<int[]> implements IPointList, IWritableIntegerArrayDictionary {
	private static final long serialVersionUID = -1236277509L;

	/**
	 * Empty constructor
	 */
	public IntegerArrayDictionary() {
		super();
	}

	/**
	 * Constructor
	 * @param initialCapacity the desired capacity
	 */
	public IntegerArrayDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected int hashCode(int[] key) {
		return PointHashing.hashCode(key);
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(this.read(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		// Length comes from the stored array itself, so it can vary by position.
		return this.read(pointPosition).length;
	}

	@Override
	public int[] readCoordinates(int position) {
		return this.read(position);
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return this.read(pointPosition)[coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		final int[] array = this.read(pointPosition);
		// The caller's array sets how many coordinates are copied, so it must be no longer than
		// the stored point.
		for(int i=0;i<coordinates.length;i++){
			coordinates[i] = array[i];
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		final int[] array = this.read(pointPosition);
		for(int i=0;i<filter.length;i++){
			final int c = filter[i];
			coordinates[i] = array[c];
		}
	}

	protected int hashCode(Point point) {
		// Uses the hash already held by the Point instead of rehashing its coordinates.
		return point.hashCode;
	}

	@Override
	protected boolean equals(int[] buffer, int address) {
		// Arrays.equals also requires equal lengths, so a prefix never matches.
		return Arrays.equals(buffer, this.read(address));
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.read(position1)[coordinate] == this.read(position2)[coordinate];
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		final int[] point1 = this.read(position1);
		final int[] point2 = this.read(position2);
		for(int i=0;i<filter.length;i++){
			final int c = filter[i];
			if(point1[c] != point2[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		final int[] point = this.read(position);
		// Points of different lengths are never equal.
		if(coordinates.length != point.length) {
			return false;
		}
		for(int i=0; i<point.length; i++) {
			if(coordinates[i] != point[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		final int[] point = this.read(position);
		for(int i=0; i<filter.length; i++) {
			if(coordinates[i] != point[filter[i]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IntegerArrayDictionary spawn() {
		return new IntegerArrayDictionary();
	}
	
	@Override
	public IntegerArrayDictionary clone() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public long mapWithFlags(int[] array) {
		// Read before map, since mapping can change size; the returned position is compared with
		// it to choose which flag is set.
		final int currentSize = size();
		
		long retVal = map(array);
		
		if (retVal == currentSize) {
			retVal = Bits.setFlags(retVal, 8589934592L);
		} else {
			retVal = Bits.setFlags(retVal, 17179869184L);
		}
		
		return retVal;
	}
	
	public long getMemoryFootprint() {
		// Rough byte estimate: fixed overhead, 8 per keys slot, 20 plus 4 per coordinate for each
		// stored array, and 4 per entry of hashTable and hashes; e.g. a point of length 3 adds 32.
		long footprint = 16;
		footprint += 32;
		footprint += keys.length * 8;
		final int size = size();
		for (int p=0;p<size;p++) {
			footprint += 20 + (4 * read(p).length);
		}
		footprint += 4L * hashTable.length();
		footprint += 4L * hashes.length;
		return footprint;
	}

	/**
	 * Transfer the new points from a source point list to this dictionary
	 * @param source the source point list
	 */
	public void transferNewPoints(IPointList source) {
		final int count = source.size();
		// Every point of source is passed to map in position order, and map decides whether it
		// adds an entry.
		for(int p=0;p<count;p++) {
			this.map(source.readCoordinates(p));
		}
	}

	/**
	 * Clones the dictionary, keeping only the selected points
	 * @param selection boolean indicating which positions are to be kept
	 * @return a cloned masked dictionary 
	 */
	public IntegerArrayDictionary clone(IArrayReader selection) {
		final int sizeBefore = size();
		// Sized to the current count, an upper bound on how many points can be kept.
		final IntegerArrayDictionary clone = new IntegerArrayDictionary(sizeBefore);
		for (int p=0;p<sizeBefore; p++) {
			// Kept points are mapped in increasing original position, and the clone assigns its
			// own positions, which need not equal those here.
			if (selection.readBoolean(p)) {
				clone.map(this.read(p));
			}
		}
		return clone;
	}

}
