package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapLong;
import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.heap.impl.MinHeapLongWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.LongBuffer;

/**
 * The Vector Block for components of type <b>long.
 */
public class BufferLongVectorBlock extends ABufferVectorBlock<LongBuffer> {

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the allocation settings
	 * @param buffer the underlying buffer
	 */
	public BufferLongVectorBlock(
			final IAllocationSettings allocationSettings,
			final LongBuffer buffer) {
		// The buffer is kept by the parent; only absolute get and put are used below.
		super(allocationSettings, buffer);
	}

	public LongBuffer getBuffer() {
		return buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_LONG;
	}

	@Override
	public void transfer(final int position,
			final long[] dest) {
		// Called before reads; the single-value writers skip it.
		ActiveCollector.needsFencing(true);
		// dest.length values are copied from position onward.
		final int lgth = dest.length;
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			dest[i] = buffer.get(pos++);
		}
	}

	@Override
	public long readLong(final int position) {
		ActiveCollector.needsFencing(true);
		return buffer.get(position);
	}

	@Override
	public void write(final int position, final long[] src) {
		// No fencing call, like writeLong.
		final int lgth = src.length;
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			buffer.put(pos++, src[i]);
		}
	}

	@Override
	public void write(final int position, final int[] src) {
		final int lgth = src.length;
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// Each int is widened to long before storing, which is exact.
			buffer.put(pos++, src[i]);
		}
	}

	@Override
	public void writeLong(final int position, final long v) {
		// No need for needFencing since we act on the instance level.
		buffer.put(position, v);
	}

	@Override
	public void writeInt(final int position, final int v) {
		// Widens the int, then stores it as a long.
		writeLong(position, v);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		ActiveCollector.needsFencing(true);
		// The read and the write are separate calls, so this is not atomic. The long sum wraps on
		// overflow.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		ActiveCollector.needsFencing(true);
		// The int is widened before the addition, so the sum is done in long arithmetic.
		addLong(position, addedValue);
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The long product wraps silently on overflow.
			buffer.put(pos, v * buffer.get(pos));
			pos++;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++) {
			// The int factor is widened, so the product is computed in long.
			buffer.put(pos, v * buffer.get(pos));
			pos++;
		}
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		ActiveCollector.needsFencing(true);
		// Same formula as java.util.Arrays.hashCode(long[]) over the window. An empty window gives
		// 1.
		int result = 1;
		final LongBuffer buffer = this.buffer;
		int pos = position;
		for (int i = 0; i < lgth; i++){
			// see java.lang.Long#hashCode
			final long bits = buffer.get(pos);
			// Folds the high 32 bits into the low 32, the same as Long.hashCode. Example: 1L << 32
			// folds to 1.
			result = 31 * result + (int)(bits ^ (bits >>> 32));
			pos++;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// The heap comes back unordered apart from its head.
		return topKMinHeapLong(position, lgth, k);
	}

	/**
	 * Selects the k greatest elements of a LongVectorBuffer from an interval
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapLong}
	 */
	protected MinHeapLong topKMinHeapLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		// Min-heap capped at k; its head is the entry threshold for the top k.
		final MinHeapLong h = new MinHeapLong(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final long item = buffer.get(i);
			// Strict comparison, so the earliest of equal values is kept.
			if (s < k || item > h.peek()) {
				if (s == k) {
					// Evicting before adding keeps the size at most k.
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Selects the k greatest elements of a LongVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a minHeap.
	 * The minHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MinHeapLongWithIndices}
	 */
	protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		final MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final long item = buffer.get(i);
			if (s < k || item > h.peek()) {
				if (s == k) {
					h.poll();
				}
				// The index is relative to position.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		return bottomKMaxHeapLong(position, lgth, k);
	}

	/**
	 * Selects the k smallest elements of a LongVectorBuffer from an interval.
	 * defined by position (starting position) and lgth (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapLong}
	 */
	protected MaxHeapLong bottomKMaxHeapLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		// Max-heap capped at k keeps the k smallest values.
		final MaxHeapLong h = new MaxHeapLong(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final long item = buffer.get(i);
			// Strict comparison, so the earliest of equal values is kept.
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
	 * Selects the k smallest elements of a LongBuffer from an interval.
	 * defined by position (starting position) and leght (length of the interval).
	 * We will therefore select indices from position (included) to position+lgth-1 (included).
	 *
	 * This method selects the k element in a given interval and returns a maxHeap.
	 * The maxHeap stores, beside values, indices of items from the original input array.
	 *
	 * @param position the starting index for the buffer window.
	 * @param lgth the length of the buffer window.
	 * @param k the number of desired elements.
	 * @return an instance of the {@link MaxHeapLongWithIndices}
	 */
	protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(final int position, final int lgth, final int k) {
		ActiveCollector.needsFencing(true);
		final LongBuffer buffer = this.buffer;
		final MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
		final int end = position + lgth;
		for(int i = position; i < end; i++) {
			final int s = h.size();
			final long item = buffer.get(i);
			if (s < k || item < h.peek()) {
				if (s == k) {
					h.poll();
				}
				// The index is relative to position.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		final MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
		// The heap is sorted so the indices follow value order.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		final MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
		// The heap is sorted first; the indices are relative to position.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public long quantileLong(final int position, final int lgth, final double r) {

		// r equal to 1 is accepted.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		// Example: lgth = 5 and a rank of 3 give k = 3, and the minimum of the top 3 is the 3rd
		// smallest.
		if (r >= 0.5) {
			return topKMinHeapLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		} else {
			// The maximum of the rank smallest values is the rank-th smallest.
			return bottomKMaxHeapLong(position, lgth, nearestRank(lgth, r)).peek();
		}

	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {

		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		if (r >= 0.5) {
			// The same rank arithmetic, returning the offset from position.
			return topKMinHeapWithIndicesLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesLong(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registered once when the class loads; its id identifies this block class.
	 */
	private final static int clazzId = VectorBindings.addVectorClass(BufferLongVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		return clazzId;
	}
}
