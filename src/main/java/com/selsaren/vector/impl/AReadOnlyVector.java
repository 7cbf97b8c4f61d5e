/*
 * Rejects each mutating entry point that AVector offers, with an UnsupportedOperationException
 * carrying a read-only message and the runtime class name. Reads stay for subclasses to provide.
 * sort() and cloneOnHeap still work, because AVector sorts a fresh on-heap copy rather than this
 * vector.
 */
package com.selsaren.vector.impl;

import com.selsaren.vector.IVector;

/**
 * Base of the vectors that cannot be written: every write, addition, copy into the vector,
 * scaling or reordering is refused with an {@link UnsupportedOperationException}.
 */
public abstract class AReadOnlyVector extends AVector {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the exception refusing a write into this read-only vector.
	 */
	protected UnsupportedOperationException readOnly() {
		// A new exception is built on each refusal, and getClass names the concrete subclass
		// rather than this base.
		return new UnsupportedOperationException("The vector " + getClass().getName() + " is read-only.");
	}

	@Override
	public void write(final int index, final Object value) {
		throw readOnly();
	}

	@Override
	public void writeDouble(final int index, final double value) {
		throw readOnly();
	}

	@Override
	public void writeFloat(final int index, final float value) {
		throw readOnly();
	}

	@Override
	public void writeLong(final int index, final long value) {
		throw readOnly();
	}

	@Override
	public void writeInt(final int index, final int value) {
		throw readOnly();
	}

	@Override
	public void addDouble(final int index, final double value) {
		// Without this override, AVector.addDouble would first call readDouble, which may succeed,
		// and only then fail in writeDouble; throwing here refuses before any read.
		throw readOnly();
	}

	@Override
	public void addFloat(final int index, final float value) {
		throw readOnly();
	}

	@Override
	public void addLong(final int index, final long value) {
		throw readOnly();
	}

	@Override
	public void addInt(final int index, final int value) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final double[] src) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final float[] src) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final long[] src) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final int[] src) {
		throw readOnly();
	}

	@Override
	public void copyFrom(final IVector vector) {
		// Refuses before AVector would look up a binding for the pair of classes, so no binding is
		// ever asked to write into this vector.
		throw readOnly();
	}

	@Override
	public void plus(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void plusPositiveValues(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void plusNegativeValues(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void minus(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void minusPositiveValues(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void minusNegativeValues(final IVector vector) {
		throw readOnly();
	}

	@Override
	public void scale(final double v) {
		// AVector already refuses scaling; overriding swaps its not-implemented message for the
		// read-only one.
		throw readOnly();
	}

	@Override
	public void scale(final float v) {
		throw readOnly();
	}

	@Override
	public void scale(final long v) {
		throw readOnly();
	}

	@Override
	public void scale(final int v) {
		throw readOnly();
	}

	@Override
	public void sortInPlace() {
		// AVector.sortInPlace would copy all elements to an array and sort it before failing in
		// copyFrom; refusing here skips that work.
		throw readOnly();
	}

	@Override
	public void reverse() {
		// AVector.reverse would read and then fail at the first write; an empty or one-element
		// vector is refused too.
		throw readOnly();
	}

}
