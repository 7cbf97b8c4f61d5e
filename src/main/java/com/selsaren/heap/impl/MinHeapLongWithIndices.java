package com.selsaren.heap.impl;

import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A fixed capacity min heap of long values, each paired with an index.
 * The heap root is stored at the end of the array and the heap grows towards index 0.
 */
public class MinHeapLongWithIndices implements IPrimitiveIterator {

  protected final long[] queue;
  protected final int[] queueIndices;
  protected int size = 0;

  /**
   * Capacity k is fixed; both arrays are sized once and never grow.
   */
  public MinHeapLongWithIndices(final int k) {
    this.queue = new long[k];
    this.queueIndices = new int[k];
  }

  public long[] getArray() {
    return this.queue;
  }

  public int[] getArrayIndices() {
    return this.queueIndices;
  }

  /**
   * Heap position i lives at array slot n - i, so the root is at slot n and the occupied slots are
   * the last size entries. The caller must keep size below k, otherwise slot n - size is -1 and
   * the write throws.
   */
  public void add(final long v, final int index) {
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
      long q = this.queue[n - p];
      final int indexParentValue = this.queueIndices[n - p];

      // if current is larger than parent
      if (v >= q) {
        break;
      }

      // move the parent down
      this.queue[n - i] = q;
      // The index moves with its value so both arrays stay aligned.
      this.queueIndices[n - i] = indexParentValue;
    }

    // set computed index at the right place
    this.queue[n - i] = v;
    this.queueIndices[n - i] = index;
    ++this.size;
  }

  /**
   * Requires size > 0. The freed slot n - size keeps its old pair until nextLong or sort
   * overwrites it.
   */
  public long poll() {

    // last index of the array, where the heap root is stored
    final int n = this.queue.length - 1;

    // decreasing the size => heap.size - 1
    final int decreasinglySize = --this.size;

    // the minimum, at the root
    final long peek = this.queue[n];

    // the promoted value at the end of the heap
    final long last = this.queue[n - decreasinglySize];
    final int lastIndice = this.queueIndices[n - decreasinglySize];

    // if the heap is not empty
    if (decreasinglySize != 0) {

      // we reorder the heap
      int i = 0;

      // pre compute the bound of the nodes having a child
      final int nonEmptyLastIndex = decreasinglySize >>> 1;

      while (i < nonEmptyLastIndex) {

        // pre compute child
        int child = (i << 1) + 1;
        long c = this.queue[n - child];
        int cIndice = this.queueIndices[n - child];

        // compute right
        final int right = child + 1;

        // check if right is better than left
        if (right < decreasinglySize && c > this.queue[n - right]) {
          child = right;
          c = this.queue[n - right];
          cIndice = this.queueIndices[n - right];
        }

        // exit if promoted is smaller than the smallest child
        if (last <= c) {
          break;
        }

        // otherwise, try to find the right place
        this.queue[n - i] = c;
        this.queueIndices[n - i] = cIndice;
        i = child;
      }

      // place the promoted element
      this.queue[n - i] = last;
      this.queueIndices[n - i] = lastIndice;
    }

    // return peek
    return peek;
  }

  /**
   Sorts the queue in ascending order by repeatedly polling the root into the slots from queue.length - size to the end.
   If the heap holds {5, 3, 1, 2, 4, 9}, the sorted queue is {1, 2, 3, 4, 5, 9}.
   The index array is following the same permutation (set in the <value, index> set).
   */
  public void sort() {

    for (int i = this.queue.length - this.size; i < this.queue.length; ++i) {
      // Read before poll, which overwrites the root slot with the promoted pair.
      final int index = this.queueIndices[this.queueIndices.length - 1];

      final long polledValue = this.poll();
      // Each poll frees slot i, so the sorted prefix never overlaps live heap
      // slots.
      this.queue[i] = polledValue;
      this.queueIndices[i] = index;
    }

  }

  /**
   * @return the last item in the queue
   */
  public long peek() {
    // Not checked against size; on an empty heap it returns the stale root slot, 0 initially.
    return this.queue[this.queue.length - 1];
  }

  /**
   * @return the index paired with the value at the top of the heap
   */
  public int peekIndex() {
    return this.queueIndices[this.queueIndices.length - 1];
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
    throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public long nextLong() {
    if (this.size > 0) {
      // poll the next element and store it at the freed position
      final int position = this.queue.length - this.size;
      // Taken before poll, which replaces the root pair.
      final int indice = this.queueIndices[this.queueIndices.length - 1];
      final long value = this.poll();
      this.queue[position] = value;
      this.queueIndices[position] = indice;
      return value;
    }else {
      throw new NoSuchElementException("Cannot access next long in the vector");
    }
  }

  @Override
  public ITransientVector getUnderlyingArray() {
    // Wraps the whole value array, including slots outside the current heap.
    return new ArrayLongVector(this.queue);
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
    return "Values:" + Arrays.toString(Arrays.copyOf(this.queue, this.size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(this.queueIndices, this.size));
  }


}
