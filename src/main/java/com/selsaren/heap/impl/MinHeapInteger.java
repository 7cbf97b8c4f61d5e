package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A fixed capacity min heap of int values.
 * The heap root is stored at the end of the array and the heap grows towards index 0.
 */
public class MinHeapInteger implements IPrimitiveIterator {

	protected final int[] queue;

	protected int size = 0;

	/**
	 * Capacity k is fixed; the array is allocated once and never grows.
	 */
	public MinHeapInteger(final int k) {
		this.queue = new int[k];
	}

	public int[] getArray() {
		return this.queue;
	}

	/**
	 * Heap position i lives at array slot n - i, so the root is at slot n and the occupied slots
	 * are the last size entries. The caller must keep size below k, otherwise slot n - size is -1
	 * and the write throws.
	 */
	public void add(final int v) {

		// last index of the array, where the heap root is stored
		final int n = this.queue.length - 1;

		// process reverse order
		int i;
		int p;

		// start at the next free slot and sift up
		for (i = this.size; i > 0; i = p) {

			// compute parent index
			p = (i - 1) >>> 1;

			// retrieve parent value
			final int q = this.queue[n - p];
			// if current is larger than parent
			if (v >= q) {

				break;
			}

			// move the parent down
			this.queue[n - i] = q;

		}
		// set computed index at the right place
		this.queue[n - i] = v;
		++this.size;
	}

	/**
	 * Requires size > 0. The freed slot n - size keeps its old value until nextInt or sort
	 * overwrites it.
	 */
	public int poll() {

		// last index of the array, where the heap root is stored
		final int n = this.queue.length - 1;

		// decreasing the size => heap.size - 1
		final int decreasinglySize = --this.size;

		// the minimum, at the root
		final int peek = this.queue[n];

		// the promoted value at the end of the heap
		final int last = this.queue[n - decreasinglySize];

		// if the heap is not empty
		if (decreasinglySize != 0) {

			// we reorder the heap
			int i = 0;

			// pre compute the bound of the nodes having a child
			final int nonEmptyLastIndex = decreasinglySize >>> 1;

			while (i < nonEmptyLastIndex) {

				// pre compute child
				int child = (i << 1) + 1;
				int c = this.queue[n - child];

				// compute right
				final int right = child + 1;

				// check if right is better than left
				if (right < decreasinglySize && c > this.queue[n - right]) {

					child = right;
					c = this.queue[n - right];
				}

				// exit if promoted is smaller than the smallest child
				if (last <= c) {
					break;
				}

				// otherwise, try to find the right place
				this.queue[n - i] = c;
				i = child;
			}

			// place the promoted element
			this.queue[n - i] = last;
		}

		// return peek
		return peek;
	}

	// Sorts the queue in ascending order by repeatedly polling the root into the slots from queue.length - size to the end.
	// If the heap holds {5, 3, 1, 2, 4, 9}, the sorted queue is {1, 2, 3, 4, 5, 9}.
	public void sort() {

		for (int i = this.queue.length - this.size; i < this.queue.length; ++i) {
			final int polledValue = this.poll();
			// Each poll frees slot i, so the write never hits a live heap
			// slot.
			this.queue[i] = polledValue;
		}

	}

	/**
	 * @return the last item in the queue
	 */
	public int peek() {
		// Not checked against size; on an empty heap it returns the stale root slot, 0 initially.
		return this.queue[this.queue.length - 1];
	}

	@Override
	public double nextDouble() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public float nextFloat() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public int nextInt() {
		if (this.size > 0) {
			// poll the next element and store it at the freed position
			final int position = this.queue.length - this.size;
			final int value = this.poll();
			this.queue[position] = value;
			return value;
		}
		throw new NoSuchElementException("Cannot access next int in the vector");
	}

	@Override
	public long nextLong() {
		// Widens the int to long; it consumes an element just like nextInt.
		return this.nextInt();
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		return new ArrayIntegerVector(this.queue);
	}

	@Override
	public boolean hasNext() {
		return this.size != 0;
	}

	/**
	 *
	 * @return the size of the heap
	 */
	public int size() {
		return this.size;
	}

	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(this.queue, this.size));
	}

}
