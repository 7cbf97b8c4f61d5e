/*
 * Presents a point list as a view over another one in which view coordinate i is source coordinate
 * filter[i], so a point's length here is the filter length and every read, hash and comparison is
 * redirected through the filter to the source. Positions are not remapped: position p here is
 * position p in the source.
 */
package com.selsaren.dic.impl;

import com.selsaren.dic.IPointList;
import com.selsaren.util.impl.PointHashing;

/**
 * A decorated version of {@link IPointList}. Each coordinates is filtered before
 * calling any method of the source point list.
 * @see PointHashing#hashCode(IPointList, int, int[])
 */
public class FilteredPointList implements IPointList {
	private static final long serialVersionUID = -6752598556507919535L;
	protected final IPointList source;
	/**
	 * Maps view coordinate index to source coordinate index; e.g. filter {2,0} makes view
	 * coordinate 1 read source coordinate 0. The array is held by reference, and spawn hands the
	 * same array to the new view.
	 */
	protected final int[] filter;

	/**
	 * Constructor
	 * @param source the source point list
	 * @param filter the filter to use
	 */
	public FilteredPointList(IPointList source, int[] filter) {
		super();
		this.source = source;
		this.filter = filter;
	}

	@Override
	public int size() {
		return this.source.size();
	}

	@Override
	public Point readPoint(int pointPosition) {
		return new Point(this.readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		// Same for every position, since each point is projected onto filter.length coordinates.
		return this.filter.length;
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		int[] coordinates = new int[this.filter.length];
		this.transferCoordinates(pointPosition, coordinates);
		return coordinates;
	}

	@Override
	public int readCoordinate(int pointPosition, int coordinateIndex) {
		return this.source.readCoordinate(pointPosition, this.filter[coordinateIndex]);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] coordinates) {
		for(int i=this.filter.length-1;i>=0;i--) {
			coordinates[i] = this.source.readCoordinate(pointPosition, this.filter[i]);
		}
	}

	@Override
	public int readHashCode(int pointPosition) {
		return PointHashing.hashCode(this.source, pointPosition, this.filter);
	}

	@Override
	public FilteredPointList spawn() {
		return new FilteredPointList(this.source.spawn(), this.filter);
	}

	@Override
	public void transferCoordinates(int pointPosition, int[] filter, int[] coordinates) {
		for(int i=filter.length-1;i>=0;i--) {
			// Filters compose: the caller's filter picks view coordinates and this.filter turns
			// each into a source coordinate; with this.filter {2,0} and filter {1}, coordinates[0]
			// gets source coordinate 0.
			coordinates[i] = this.source.readCoordinate(pointPosition, this.filter[filter[i]]);
		}
	}

	@Override
	public boolean equals(int position1, int position2, int coordinate) {
		return this.source.equals(position1, position2, this.filter[coordinate]);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		for(int i=0; i<filter.length; i++) {
			if(!this.source.equals(position1, position2, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(int position, int[] coordinates) {
		// The whole comparison goes to the source's filtered equals, so coordinates must be in
		// view order with filter.length entries.
		return this.source.equals(position, this.filter, coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		for(int i=0; i<filter.length; i++) {
			if(coordinates[i] != this.source.readCoordinate(position, this.filter[filter[i]])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the source point list
	 */
	public IPointList getReference()  {
		return this.source;
	}

	public int[] getFilter() {
		return this.filter;
	}

	public int getReferencePosition(int position) {
		// Identity, because the view keeps the source's positions.
		return position;
	}
}
