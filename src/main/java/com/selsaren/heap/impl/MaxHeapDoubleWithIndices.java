/*
 * (C) Acme Software 2007-2016
 * ALL RIGHTS RESERVED. This material is the CONFIDENTIAL and PROPRIETARY
 * property of Acme Software. Any unauthorized use,
 * reproduction or transfer of this material is strictly prohibited
 */

///////////////////////////////////////////////////////////
// WARNING: This is a generated class, do not hand edit. //
// See HeapCompiler.java                                 //
///////////////////////////////////////////////////////////

package com.selsaren.heap.impl;

import java.util.Arrays;
import java.util.NoSuchElementException;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * A heap with the ability to store primitive doubles. A heap is a tree.
 * based data-structure where each of the parent nodes is bigger (max heap) or
 * tinier (min heap) than its parents.
 * <p>
 * The underlying data is stored inside an array of the same size as the heap.
 * It can be retrieved without cloning.
 * 
 * @author Example Vendor
 */
public class MaxHeapDoubleWithIndices implements IPrimitiveIterator {
	
	/**
	 * The two children of queue[n] are queue[2*n+1] and queue[2*(n+1)]. For 
	 * each node n in the heap and each descendant d of n, n <= d. The element
	 * with the lowest value is in queue[0], assuming the queue is nonempty.
	 */
	protected final double[] queue;
	
	/**
	 * A secondary array mapped to {@link #queue} i.e the i<sup>th</sup> element
	 * of {@link #queue} correspond to the i<sup>th</sup> element of
	 * {@link #queueIndices}.
	 */
	protected final int[] queueIndices;
	
	/**
	 * The number of elements in the priority queue. 
	 */
	protected int size = 0;
	
	/**
	 * Construct a heap with a maximum capacity of k elements. 
	 * 
	 * @param k The maximum capacity of the heap.
	 */
	public  MaxHeapDoubleWithIndices(final int k) {
		// Both arrays have capacity k and move in step: queueIndices[i] always holds the index
		// given with queue[i].
		this.queue = new double[k];
		this.queueIndices = new int[k];
	}
	
	/**
	 * Retrieves the underlying array.
	 * <p>
	 * Calling this method only makes sense if the heap has reached max size.
	 * @return the underlying array
	 */
	public double [] getArray() {
		return this.queue;
	}
	
	/**
	 * Retrieves the underlying array of indices.
	 * <p>
	 * Calling this method only makes sense if the heap has reached max size.
	 */
	public int [] getArrayIndices() {
		return this.queueIndices;
	}
	
	/**
	 * Add a new double into the heap.
	 * 
	 * @param v The new double to add.
	 * @param index an integer associated to the new double {@code v} that
	 *        follows v movement in the heap in a dedicated queue. If {@code i}
	 *        is an integer between {@code 0} and {@code size},
	 *        <ul>
	 *        <li>v = {@link #queue queue}[i]</li>
	 *        <li>index = {@link #queueIndex queueIndex}[i]</li>
	 *        </ul>
	 *        It is typically used to store the index of v coming from an array.
	 */
	public void add(final double v, int index) {
		// Same climb as for values. Each parent's index moves down with its value, and the new
		// index is written with v at the end.
		int pos = this.size;
		// Bubble up
		while (pos > 0) {
			final int parent = (pos - 1) >>> 1;
			final double p = queue[parent];
			// Read together with the value so both are shifted down together.
			final int indexParent = queueIndices[parent];
			if (v <= p)
				break;
			// Swap with the parent
			queue[pos] = p;
			queueIndices[pos] = indexParent;
			pos = parent;
		}
		queue[pos] = v;
		queueIndices[pos] = index;
		this.size++;
	}
	
	/**
	 * Retrieves and remove the biggest element of the heap.
	 * 
	 * @return The biggest element of the heap.
	 */
	public double poll() {
		// Decrementing first makes size the last slot, whose value and index are sifted down
		// together. The heap must not be empty here.
		final int size = --this.size;
		final double result = queue[0];
		final double last = queue[size];
		// Saved before the slot can be overwritten by a promoted child.
		final int lastIndex = queueIndices[size];
		
		if (size != 0) {
			int idx = 0;
			final int parentOfLast = size >>> 1;
			// While not a leaf
			while (idx < parentOfLast) {
				// Pick the child to promote as new parent
				int toPromoteChild = (idx << 1) + 1;
				double c = queue[toPromoteChild];
				int cIndex = queueIndices[toPromoteChild];
				// The chosen child's index is taken with its value, so the pair is never split.
				final int right = toPromoteChild + 1;
				// If the right element is smaller, it's the one we should promote.
				if (right < size && c < queue[right]) {
					toPromoteChild = right;
					c = queue[right];
					cIndex = queueIndices[right];
				}
				// Once last is at least the larger child, it fits in the hole at idx.
				if (last >= c)
					break;
				// Promote the child
				queue[idx] = c;
				queueIndices[idx] = cIndex;
				idx = toPromoteChild;
			}
			// The last element's value and index land in the same slot.
			queue[idx] = last;
			queueIndices[idx] = lastIndex;
		}
		return result;
	}
	
	/**
	 * <p><b>WARNING!</b> Once this method has been called, it is not possible
	 * anymore to add elements to the heap.</p>
	 * Sort into ascending numerical order the underlying array
	 * underlying array of indices (the latter sort is done on the values mapped
	 * with the underlying array).
	 */
	public void sort() {
		for (int i = queue.length - size; i < queue.length; i++) {
			// Read before poll, because poll overwrites slot 0 with the promoted child's index.
			int index = queueIndices[0];//to call before poll()
			queue[queue.length - 1 - i] = poll();
			queueIndices[queueIndices.length - 1 - i] = index;
		}
	}
	
	/**
	 * Returns the biggest element of the heap.
	 * 
	 * @return The biggest element of the heap.
	 */
	public double peek() {
		return queue[0];
	}
	
	/**
	 * Returns the index of the biggest element of the heap.
	 * 
	 * @return The index of the biggest element of the heap.
	 */
	public int peekIndex() {
		// No check on size. An empty heap returns whatever slot 0 holds.
		return queueIndices[0];
	}
	
	@Override
	public double nextDouble() {
		if (size > 0) {
			int position = size - 1;
			// Read before poll overwrites slot 0. It then goes with the value into the freed slot.
			int indice = queueIndices[0];
			double value = poll();
			queue[position] = value;
			queueIndices[position] = indice;
			return value;
		} else {
			throw new NoSuchElementException("Cannot access next double in the vector");
		}
	}
	
	@Override
	public float nextFloat() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public int nextInt() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public long nextLong() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public ITransientVector getUnderlyingArray() {
		return new ArrayDoubleVector(queue);
	}
	
	@Override
	public boolean hasNext() {
		return size != 0;
	}
	
	/**
	 * Returns the current size of the heap.
	 * 
	 * @return The current size of the heap.
	 */
	public int size() {
		return size;
	}
	
	@Override
	public String toString() {
		// Only the first size slots are shown, in heap order, with the index at the same position.
		return "Values:" + Arrays.toString(Arrays.copyOf(queue, size))+ " - Indices: " + Arrays.toString(Arrays.copyOf(queueIndices, size));
	}
	
}

