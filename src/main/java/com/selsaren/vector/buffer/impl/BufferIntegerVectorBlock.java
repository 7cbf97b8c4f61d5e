package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapInteger;
import com.selsaren.heap.impl.MaxHeapIntegerWithIndices;
import com.selsaren.heap.impl.MinHeapInteger;
import com.selsaren.heap.impl.MinHeapIntegerWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.IntBuffer;

/**
 * The Vector Block for components of type <b>int.
 */
public class BufferIntegerVectorBlock extends ABufferVectorBlock<IntBuffer> {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the allocation settings
	 * @param buffer the underlying buffer
	 */
	public BufferIntegerVectorBlock(
			final IAllocationSettings allocationSettings,
			final IntBuffer buffer) {
		// All access below uses absolute indices on the inherited buffer.
		super(allocationSettings, buffer);
	}

	public IntBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_INT;
	}

	@Override
	public void transfer(final int position,
			final long[] dest) {
		// Called before reading the buffer; writeInt and write skip it.
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The int is widened to long, which is always exact.
			dest[i] = buffer.get(pos++);
		}
	}

	@Override
	public void transfer(final int position,
			final int[] dest) {
		ActiveCollector.needsFencing(true);
		// dest.length values are read from position onward, so the buffer must hold that many
		// values past position.
		final int lgth = dest.length;
		final IntBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			dest[i] = buffer.get(pos++);
		}
	}

	@Override
	public long readLong(final int position) {
		ActiveCollector.needsFencing(true);
		// Delegates to readInt, which requests fencing again.
		return readInt(position);
	}

	@Override
	public int readInt(final int position) {
		ActiveCollector.needsFencing(true);
		return buffer.get(position);
	}

	/**
	 * Writer without a fencing call, matching writeInt.
	 */
	@Override
	public void write(final int position, final int[] src) {
		final int lgth = src.length;
		final IntBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			buffer.put(pos++, src[i]);
		}
	}

	@Override
	public void writeInt(final int position, final int v) {
		// No need for needFencing since we act on the instance level.
		buffer.put(position, v);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		ActiveCollector.needsFencing(true);
		// The read and the write are separate, so this is not atomic, and the int sum wraps on
		// overflow. Example: MAX_VALUE + 1 gives MIN_VALUE.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		final IntBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The int product wraps silently on overflow.
			buffer.put(pos, v * buffer.get(pos));
			pos++;
		}
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		ActiveCollector.needsFencing(true);
		// Same formula as java.util.Arrays.hashCode(int[]) over the window. An empty window gives
		// 1.
		int result = 1;
		final IntBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++){
			// see java.lang.Integer#hashCode
			final int bits = buffer.get(pos);
			// Arithmetic wraps, and that wrapping is part of the standard hash.
			result = 31 * result + bits;
			pos++;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// The returned heap is unordered apart from its head.
		return topKMinHeapInteger(position, lgth, k);
	}

	/**
	 * Selects the k greatest elements of a IntVectorBuffer from an interval
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapInteger}
	 */
	protected MinHeapInteger topKMinHeapInteger(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final IntBuffer buffer = this.buffer;
		// Min-heap capped at k. Its head is the smallest of the best k seen so far, which gives
		// the admission threshold.
		final MinHeapInteger h = new MinHeapInteger(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final int item = buffer.get(i);
			// Strict comparison, so equal values never replace an earlier entry.
			if (s < k || item > h.peek()) {
				if (s == k) {
					// Evicting before adding keeps the heap size at most k.
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Selects the k greatest elements of a IntVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 * The minHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapIntegerWithIndices}
	 */
	protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final IntBuffer buffer = this.buffer;
		final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final int item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				// The stored index is the offset from position.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		return bottomKMaxHeapInteger(position, lgth, k);
	}

	/**
	 * Selects the k smallest elements of a IntVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapInteger}
	 */
	protected MaxHeapInteger bottomKMaxHeapInteger(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final IntBuffer buffer = this.buffer;
		// Max-heap capped at k keeps the k smallest values; its head is the largest of them.
		final MaxHeapInteger h = new MaxHeapInteger(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final int item = buffer.get(i);
			// Strict comparison, so the earliest of equal values wins.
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
	 * Selects the k smallest elements of a IntBuffer from an interval.
	 * defined by position (starting position) and leght (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 * The maxHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapIntegerWithIndices}
	 */
	protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final IntBuffer buffer = this.buffer;
		final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final int item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				// The stored index is the offset from position.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		final MinHeapIntegerWithIndices h = topKMinHeapWithIndicesInteger(position, lgth, k);
		// The heap is sorted first so the returned indices follow value order.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		final MaxHeapIntegerWithIndices h = bottomKMaxHeapWithIndicesInteger(position, lgth, k);
		// Relative indices, ordered after sorting the heap.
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
	public int quantileInt(final int position, final int lgth, final double r) {

		// r equal to 1 passes this check.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		// For upper quantiles, select the top lgth - rank + 1 values and take their minimum.
		// Example: lgth = 4 with rank 4 gives k = 1, the maximum.
		if (r >= 0.5) {
			return topKMinHeapInteger(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		} else {
			// For lower quantiles, select the smallest rank values and take their maximum.
			// Example: rank 1 gives the minimum.
			return bottomKMaxHeapInteger(position, lgth, nearestRank(lgth, r)).peek();
		}

	}

	@Override
	public long quantileLong(final int position, final int lgth, final double r) {
		// Exact widening of the int result.
		return quantileInt(position, lgth, r);
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {

		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		if (r >= 0.5) {
			// The same rank arithmetic, returning the offset from position.
			return topKMinHeapWithIndicesInteger(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesInteger(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registered once at class initialisation; getBlockBindingId returns this id.
	 */
	private final static int clazzId = VectorBindings.addVectorClass(BufferIntegerVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}
}
