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
public class MinHeapDouble implements IPrimitiveIterator {
	
	/**
	 * The two children of queue[n] are queue[2*n+1] and queue[2*(n+1)]. For 
	 * each node n in the heap and each descendant d of n, n >= d. The element
	 * with the highest value is in queue[0], assuming the queue is nonempty.
	 */
	protected final double[] queue;
	
	
	/**
	 * The number of elements in the priority queue. 
	 */
	protected int size = 0;
	
	/**
	 * Construct a heap with a maximum capacity of k elements. 
	 * 
	 * @param k The maximum capacity of the heap.
	 */
	public  MinHeapDouble(final int k) {
		this.queue = new double[k];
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
	 * Add a new double into the heap.
	 * Notice, elements are added from the end to the beginning
	 * of the underlying array.
	 * 
	 * @param v The new double to add.
	 */
	public void add(final double v) {
		// Slot i of the heap lives at queue[n - i], so the heap fills the array from its end: with
		// capacity 4, n is 3, the root is queue[3] and its children are queue[2] and queue[1].
		final int n = queue.length - 1;
		// Requires size below the capacity: the first free slot, n - size, must lie in the array.
		int pos = this.size;
		// Bubble up
		while (pos > 0) {
			// Parent of slot pos: slot 4 has parent 1, and slot 5 has parent 2.
			final int parent = (pos - 1) >>> 1;
			final double p = queue[n - parent];
			if (v >= p)
				break;
			// Swap with the parent
			queue[n - pos] = p;
			pos = parent;
		}
		queue[n - pos] = v;
		this.size++;
	}
	
	/**
	 * Retrieves and remove the tiniest element of the heap.
	 * 
	 * @return The tiniest element of the heap.
	 */
	public double poll() {
		final int n = queue.length - 1;
		final int size = --this.size;
		final double result = queue[n];
		// After the decrement, slot size is the last one; its value refills the root and sinks
		// down.
		final double last = queue[n - size];
		
		if (size != 0) {
			int idx = 0;
			// Only slots below size / 2 have a child: with 5 elements, only slots 0 and 1 do.
			final int parentOfLast = size >>> 1;
			// While not a leaf
			while (idx < parentOfLast) {
				// Pick the child to promote as new parent
				int toPromoteChild = (idx << 1) + 1;
				double c = queue[n - toPromoteChild];
				// The right child exists only when its slot is below size.
				final int right = toPromoteChild + 1;
				// If the right element is smaller, it's the one we should promote.
				if (right < size && c > queue[n - right]) {
					toPromoteChild = right;
					c = queue[n - right];
				}
				if (last <= c)
					break;
				// Promote the child
				queue[n - idx] = c;
				idx = toPromoteChild;
			}
			queue[n - idx] = last;
		}
		return result;
	}
	
	/**
	 * <p><b>WARNING!</b> Once this method has been called, it is not possible
	 * anymore to add elements to the heap.</p>
	 * Sort into ascending numerical order the underlying array
	 */
	public void sort() {
		// Each poll frees the lowest slot of the heap's tail range, which is exactly queue[i], so
		// the minimums land there in ascending order. Size ends at 0.
		for (int i = queue.length - size; i < queue.length; i++) {
			queue[i] = poll();
		}
	}
	
	/**
	 * Returns the tiniest element of the heap.
	 * 
	 * @return The tiniest element of the heap.
	 */
	public double peek() {
		// Only meaningful while size is positive.
		return queue[queue.length - 1];
	}
	
	@Override
	public double nextDouble() {
		if (size > 0) {
			// Same step as one turn of sort: the slot freed by this poll stores its value.
			int position = queue.length - size;
			double value = poll();
			queue[position] = value;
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
		return Arrays.toString(Arrays.copyOf(queue, size));
	}
	
}

