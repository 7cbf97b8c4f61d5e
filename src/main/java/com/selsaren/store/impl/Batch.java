package com.selsaren.store.impl;

import com.selsaren.util.impl.UnsafeUtil;

import java.util.Arrays;

public class Batch<T> {
	/** The number of entries reserved so far,
	 * to know where to write the next new record in the array
	 */
	@SuppressWarnings("unused")
	private volatile int reserved;


	/** The number of entries whose record has been written in the array */
	@SuppressWarnings("unused")
	private volatile int published;

	protected final T[] elements;
	protected final int batchSize;

	/** The number of usable entries, fixed by readOnly; -1 before */
	private int length = -1;

	/**
	 * Adding this to reserved marks the batch read-only while keeping the reservation count in the
	 * low bits.
	 */
	protected static final int readOnlyDelta = 1 << 30;

	public Batch(int size, T[] elements) {
		// The factor 100 keeps room so that many add calls after the batch is full cannot push
		// reserved into the read-only range.
		assert 100* size < readOnlyDelta && 100 * size > 0 : "The size is too big: " + size;
		this.reserved = 0;
		this.published = 0;
		this.batchSize = size;
		this.elements = elements;
	}

	public int add(T record) {
		int pos = incrementReserved();
		// Positions past batchSize are reserved but never written or published; the caller sees
		// pos >= batchSize and treats the batch as full.
		if (pos < batchSize) {
			elements[pos] = record;
			incrementPublished();
		}

		return pos;
	}

	public int getLength() {
		return getPublished();
	}

	public int getBatchSize() {
		return batchSize;
	}

	/**
	 *
	 * Block until every reserved entry is published, then returns the length fixed by readOnly
	 *
	 * @return the length fixed by readOnly
	 */
	public int visibilityBarrier() {
		// read the length of the current buffer when readOnly was invoked
		int expected = length;
		if (length < 0) {
			throw new IllegalStateException("readOnly was not called");
		}

		// Writers that reserved before readOnly may still be writing; spinning waits for them to
		// publish.
		while(getPublished() < expected) {
			// spin
		}

		return expected;
	}


	public boolean isEmpty() {
		return 0 == getPublished();
	}

	/**
	 * Blocks any new threads from reserving the Batch to write a new entry
	 * @return true if the batch was already read-only
	 */
	public boolean readOnly() {
		int next, last;
		do {
			last = reserved;
			if (last >= readOnlyDelta) {
				return true;
			}

			next = last + readOnlyDelta;
		}while(!UnsafeUtil.compareAndSwapInt(this, RESERVED_OFFSET, last, next));

		// reserved can pass batchSize through rejected adds, so length is capped; e.g. 12
		// reservations on a size-10 batch give length 10.
		if (last > batchSize) {
			length = batchSize;
		} else {
			length = last;
		}

		return false;
	}

	static final long RESERVED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class, "reserved");
	static final long PUBLISHED_OFFSET = UnsafeUtil.getFieldOffset(Batch.class, "published");

	protected int getReserved() {
		return reserved;
	}

	protected int getPublished() {
		return published;
	}

	protected int incrementReserved() {
		int l;
		do {
			l = reserved;
		} while (!UnsafeUtil.compareAndSwapInt(this, RESERVED_OFFSET, l, l + 1));
		return l;
	}

	protected int incrementPublished() {
		int l;

		do {
			l = published;
		}while(!UnsafeUtil.compareAndSwapInt(this, PUBLISHED_OFFSET, l, l + 1));

		return l;
	}

	@Override
	public String toString() {
		return "Batch [reserved=" + reserved + ", published=" + published + ", elements=" + Arrays.toString(elements) + ", batchSize=" + batchSize + ", size=" + getLength() + "]";
	}

}
