/*
 * Exposes a fixed set of int arrays as a point list in which each position is one row of the
 * backing int[][]. Every read goes straight to that row, with no copying and no checks beyond
 * Java's own array bounds. The List constructor copies only the row references into a new outer
 * array, so later additions to the List are not seen, while changes inside a row are. Hashing
 * delegates to PointHashing on the row, and spawn is refused.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPoint;
import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

import java.util.Arrays;
import java.util.List;

/**
 *
 * Build a point list from a int[][].
 * The point arrays are <b>not</b> copied, any changes on them are reflected in the list.
 */
public class IntegerArrayList implements IPointList{
	private static final long serialVersionUID = -1879195596525029815L;

	protected final int[][] points;

	public IntegerArrayList(int[][] points){
		if(points == null)
			throw new NullPointerException();

		this.points = points;
	}

	public IntegerArrayList(List<int[]> points){
		if(points == null)
			throw new NullPointerException();

		// toArray fills this presized array in place, so size() is fixed at construction.
		this.points = new int[points.size()][];
		points.toArray(this.points);
	}

	@Override
	public int size() {
		return this.points.length;
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return this.points[pointPosition].length;
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		return this.points[pointPosition];
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return this.points[pointPosition][coordinateIndex];
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		// The buffer length, not the row length, decides how many values are copied, so the buffer
		// must not be longer than the row.
		for(int c = coordinates.length - 1; c >= 0; c--){
			coordinates[c] = this.points[pointPosition][c];
		}
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for(int i = 0; i<filter.length; i++){
			int c = filter[i];
			coordinates[i] = this.points[pointPosition][c];
		}
	}

	@Override
	public int readHashCode(int pointPosition) {
		return PointHashing.hashCode(this.points[pointPosition]);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return readCoordinate(position1, coordinate) == readCoordinate(position2, coordinate);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for(int i = 0; i < filter.length; i++){
			int c = filter[i];
			if(!this.equals(position1, position2, c))
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// Arrays.equals also compares lengths, so a coordinates array of a different length is
		// never equal.
		return Arrays.equals(this.points[position], coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		int[] point = this.points[position];
		for(int i = 0; i < filter.length; i++){
			if(coordinates[i] != point[filter[i]])
				return false;
		}
		return true;
	}
	
	@Override
	public IntegerArrayList spawn() {
		throw new UnsupportedOperationException("Integer array list cannot be spawned.");
	}

}
