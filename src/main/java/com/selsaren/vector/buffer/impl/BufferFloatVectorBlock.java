package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapFloat;
import com.selsaren.heap.impl.MaxHeapFloatWithIndices;
import com.selsaren.heap.impl.MinHeapFloat;
import com.selsaren.heap.impl.MinHeapFloatWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.FloatBuffer;

/**
 * The Vector Block for components of type <b>Float.
 */
public class BufferFloatVectorBlock extends ABufferVectorBlock<FloatBuffer> {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the allocation settings
	 * @param buffer the underlying buffer
	 */
	public BufferFloatVectorBlock(
			final IAllocationSettings allocationSettings,
			final FloatBuffer buffer) {
		// The buffer is held by the parent class; every accessor below uses absolute indexing, so
		// the buffer's own position and limit are never moved.
		super(allocationSettings, buffer);
	}

	public FloatBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_FLOAT;
	}

	@Override
	public void transfer(final int position,
			final double[] dest) {
		// Reading paths call this before touching the buffer; the single-value writers skip it, as
		// their own comment explains.
		ActiveCollector.needsFencing(true);
		// The destination length sets how many values are copied, so the buffer must hold
		// dest.length values from position onward.
		final int lgth = dest.length;
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// Float to double widening is exact, so the double copy holds the same values as the
			// float copy.
			dest[i] = buffer.get(pos++);
		}
	}

	@Override
	public void transfer(final int position,
			final float[] dest) {
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			dest[i] = buffer.get(pos++);
		}
	}

	@Override
	public double readDouble(final int position) {
		ActiveCollector.needsFencing(true);
		// Goes through readFloat, so fencing is requested twice; the widened result equals the
		// stored float.
		return readFloat(position);
	}

	@Override
	public float readFloat(final int position) {
		ActiveCollector.needsFencing(true);
		return buffer.get(position);
	}

	/**
	 * Needs no fencing call, the same as writeFloat.
	 */
	@Override
	public void write(final int position, final float[] src) {
		final int lgth = src.length;
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			buffer.put(pos++, src[i]);
		}
	}

	@Override
	public void writeFloat(final int position, final float v) {
		// No need for needFencing since we act on the instance level.
		buffer.put(position, v);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		// Read and write are separate calls, so a concurrent addFloat on the same position can
		// lose an update.
		buffer.put(position, buffer.get(position) + addedValue);
	}

	@Override
	public void scale(final int position,
			final int lgth,
			final float v) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The put index is taken before the get increments pos, so each slot is read and
			// rewritten in place.
			buffer.put(pos, v * buffer.get(pos++));
		}
	}

	@Override
	public void scale(final int position,
			final int lgth,
			final long v) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The long is converted to float before multiplying, so large factors lose precision.
			buffer.put(pos, v * buffer.get(pos));
			pos++;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The int is converted to float before multiplying.
			buffer.put(pos, v * buffer.get(pos));
			pos++;
		}
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		ActiveCollector.needsFencing(true);
		// Same formula as java.util.Arrays.hashCode(float[]) over the window, so equal windows
		// hash the same as equal arrays. With an empty window it returns 1.
		int result = 1;
		final FloatBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++){
			// see java.lang.Float#hashCode
			final int bits = Float.floatToIntBits(buffer.get(pos));
			result = 31 * result + bits;
			pos++;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// The returned heap is unordered; only its head is guaranteed to be the smallest of the k
		// kept values.
		return topKMinHeapFloat(position, lgth, k);
	}

	/**
	 * Selects the k greatest elements of a FloatVectorBuffer from an interval
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapFloat}
	 */
	protected MinHeapFloat topKMinHeapFloat(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		// Min-heap bounded at k: its head is the weakest of the current top k, so each new item
		// needs one comparison to decide if it enters.
		final MinHeapFloat h = new MinHeapFloat(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final float item = buffer.get(i);
			// Strict comparison, so a value equal to the current minimum does not displace it.
			// Ties keep the earliest position.
			if (s < k || item > h.peek()) {
				if (s == k) {
					// Evicts the current minimum before adding, so the heap never grows past k.
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Selects the k greatest elements of a FloatVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 * The minHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapFloatWithIndices}
	 */
	protected MinHeapFloatWithIndices topKMinHeapWithIndicesFloat(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		// Same selection as topKMinHeapFloat, but each value carries its index.
		final MinHeapFloatWithIndices h = new MinHeapFloatWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final float item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				// Indices are stored relative to position, not as absolute buffer offsets.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		return bottomKMaxHeapFloat(position, lgth, k);
	}

	/**
	 * Selects the k smallest elements of a FloatVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapFloat}
	 */
	protected MaxHeapFloat bottomKMaxHeapFloat(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		// Mirror of the top-k case: a max-heap keeps the k smallest, its head is the largest of
		// them.
		final MaxHeapFloat h = new MaxHeapFloat(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final float item = buffer.get(i);
			// Strict comparison, so among equal values the earliest one is kept.
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Selects the k smallest elements of a FloatBuffer from an interval.
	 * defined by position (starting position) and leght (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 * The maxHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapFloatWithIndices}
	 */
	protected MaxHeapFloatWithIndices bottomKMaxHeapWithIndicesFloat(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final FloatBuffer buffer = this.buffer;
		final MaxHeapFloatWithIndices h = new MaxHeapFloatWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final float item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				// Indices are relative to position, so they range from 0 to lgth - 1.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		final MinHeapFloatWithIndices h = topKMinHeapWithIndicesFloat(position, lgth, k);
		// Sorting is needed because heap order is not value order. The returned indices are
		// relative to position.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		final MaxHeapFloatWithIndices h = bottomKMaxHeapWithIndicesFloat(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * Returns the quantile of the given order, selected by nearest rank.
	 *
	 * @param position the position.
	 * @param lgth the length of the buffer.
	 * @param r order of the quantile to be selected
	 *
	 * @return the value at the nearest rank for the given order
	 */
	@Override
	public float quantileFloat(final int position, final int lgth, final double r) {

		// The check accepts r equal to 1, despite the wording of the message.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		// The heap size is chosen to stay at most about half the window. Example: lgth = 10, r =
		// 0.9, and a nearest rank of 9 gives k = 10 - 9 + 1 = 2. The head of the top-2 heap is
		// then the 9th smallest value.
		if (r >= 0.5) {
			return topKMinHeapFloat(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		} else {
			// Below the median, the rank-th smallest value is the head of a max-heap of size rank.
			// Example: rank 2 gives a heap holding the two smallest values, and its head is the
			// second smallest.
			return bottomKMaxHeapFloat(position, lgth, nearestRank(lgth, r)).peek();
		}

	}

	@Override
	public double quantileDouble(final int position, final int lgth, final double r) {
		return quantileFloat(position, lgth, r);
	}

	/**
	 * Returns the index of the quantile of the given order, selected by nearest rank.
	 *
	 * @param position the position.
	 * @param lgth the length of the buffer.
	 * @param r order of the quantile to be selected
	 *
	 * @return the index, relative to position, of the element at the nearest rank
	 */
	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		if (r >= 0.5) {
			// The same rank arithmetic as quantileFloat. The result is an index relative to
			// position.
			return topKMinHeapWithIndicesFloat(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesFloat(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Runs once at class initialisation and registers this class with the vector bindings. The id
	 * it gets back is returned by getBlockBindingId.
	 */
	private final static int clazzId = VectorBindings.addVectorClass(BufferFloatVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}
}
