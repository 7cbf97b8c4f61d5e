package com.selsaren.store.impl;

import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;

/**
 * Basic utility for index implementation
 *
 *
 */
public class IndexUtil {

	/**
	 * Given a set of index points it looks for the related rows and returns an IntList containing them. If no value is
	 * found it returns {@code null}.
	 *
	 * @param index
	 *            to use
	 * @param points
	 *            to find
	 *
	 * @return list of rows found, or {@code null} if none
	 */
	@SuppressWarnings("null")
	public static TIntArrayList getRows(IPrimaryRecordIndex index, int[][] points) {
		PointIterator it = new PointIterator(points, true);
		if (!it.hasNext()) {
			return null;
		}

		// The list's no-entry value is Integer.MAX_VALUE, matching the value the primary index
		// returns when a point has no row.
		TIntArrayList r = new TIntArrayList(it.size(), Integer.MAX_VALUE);
		do {
			int row = index.getRow(it.next());

			if (row != Integer.MAX_VALUE) {
				r.add(row);
			}

		} while (it.hasNext());
		// An empty result is reported as null, the same as when there are no points at all.
		return r.isEmpty() ? null : r;
	}

	/**
	 * Given a set of index points it looks for related rows and returns an IntList containing them. If no value is found
	 * it returns {@code null}.
	 *
	 * @param index
	 * @param points
	 * @return list of rows found, or {@code null} if none
	 */
	@SuppressWarnings("null")
	public static TIntArrayList getRows(ISecondaryRecordIndex index, int[][] points) {
		// Points are visited with a reused buffer; the index lookup must not keep the array it is
		// given.
		PointIterator it = new PointIterator(points, true);
		if (!it.hasNext()) {
			return null;
		}

		TIntArrayList r = new QIntArrayList();
		do {
			TIntArrayList rows = index.getRows(it.next());

			if (rows != null) {
				r.addAll(rows);
			}

		} while (it.hasNext());
		return r.isEmpty() ? null : r;
	}

	/**
	 * Iterator over all the points of a mutlidimensionnal index
	 *
	 *
	 */
	public static class PointIterator implements Iterator<int[]> {

		/** Index to visit */
		protected final int[][] points;

		/** Current point */
		protected final int[] p;

		/** Coordinates */
		protected final int[] coordinates;

		/** Current position */
		protected int pos = -1;

		/** Number of points to visit */
		protected final int size;

		/** If set, next does not clone p. */
		protected final boolean recycle;

		/**
		 * Constructor
		 *
		 * @param points
		 */
		public PointIterator(int[][] points) {
			this(points, false);
		}

		/**
		 * Constructor
		 *
		 * @param points
		 * @param recycle, if {@code true} {@link #next()} will not clone the underlying buffer, through this parameter
		 *        is set to {@code true} then the user has to either handle a clone or use the buffer immediately.
		 */
		public PointIterator(int[][] points, boolean recycle) {
			// The number of points is the product of the list lengths, e.g. lengths 2, 3 and 1
			// give 6; any empty list makes it 0, and the product can overflow for very large
			// inputs.
			super();
			this.points = points;
			this.p = new int[points.length];
			this.coordinates = new int[points.length];
			this.recycle = recycle;

			int s = 1;

			for (int i = 0; i < points.length; ++i) {
				s *= points[i].length;
				if (s > 0) {
					if (i > 0) {
						// Every position except the first starts on its first value; the first
						// coordinate starts at -1 so the first next() moves it to index 0.
						this.p[i] = points[i][0];
					} else {
						this.coordinates[0] = -1;
					}
				}
			}
			this.size = s;
		}

		@Override
		public boolean hasNext() {
			return pos < size - 1;
		}

		@Override
		public int[] next() {
			++pos;
			int i = 0;

			// Increase coordinates, resetting those that overflow
			while (++coordinates[i] == points[i].length) {
				coordinates[i] = 0;
				p[i] = points[i][0];
				++i;
			}

			p[i] = points[i][coordinates[i]];

			// With recycle set, the same array is returned on every call and overwritten by the
			// next one.
			return recycle ? p : p.clone();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the number of points
		 *
		 * @return the number of points
		 */
		public int size() {
			return size;

		}

	}
}
