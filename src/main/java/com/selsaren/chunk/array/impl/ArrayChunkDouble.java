/*
 * Stores doubles in a plain double array, one per position, with capacity equal to its length.
 * Float and generic Number writes are widened to double before storage, addDouble reads and writes
 * back the sum, and transfer copies mapped pairs through the destination's writeDouble. No
 * position is null and nothing is held off-heap.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Serializable;
import java.util.Arrays;

public class ArrayChunkDouble extends AChunk<Double> implements IChunkDouble, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	protected final double[] data;

	public ArrayChunkDouble(int size) {
		this(new double[size]);
	}

	public ArrayChunkDouble(double... data) {
		super();
		// Keeps the given array without copying, so writes also appear in the caller's array.
		this.data = data;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return this.data.length;
	}

	@Override
	public Double read(int position) {
		return this.readDouble(position);
	}

	@Override
	public double readDouble(int position) {
		return this.data[position];
	}

	@Override
	public void writeDouble(int position, double value) {
		this.data[position] = value;
	}

	@Override
	public void writeFloat(int position, float value) {
		this.writeDouble(position, value);
	}

	@Override
	public void write(int position, Object value) {
		// Any Number is accepted through doubleValue, so Integer 3 stores 3.0; a non-Number fails
		// the cast.
		this.writeDouble(position, ((Number) value).doubleValue());
	}

	@Override
	public void addDouble(int position, double addedValue) {
		// A plain read followed by a write: 1.5 plus 2.0 leaves 3.5 at the position.
		writeDouble(position, readDouble(position) + addedValue);
	}

	/**
	 * Leaves the stored values in place.
	 */
	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping alternates source and destination rows, using 2 * numRows entries.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeDouble(to, destinationColumn, readDouble(from));
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Primitive accessors
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void fill(double value) {
		Arrays.fill(this.data, value);
	}

	@Override
	public boolean equals(int position, double value) {
		// Uses ==, so NaN never matches and 0.0 matches -0.0.
		return value == readDouble(position);
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// Ten values give 40 + 80 = 120.
		return 40 + 8 * this.data.length;
	}

}
