package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.heap.impl.MaxHeapDouble;
import com.selsaren.heap.impl.MaxHeapDoubleWithIndices;
import com.selsaren.heap.impl.MinHeapDouble;
import com.selsaren.heap.impl.MinHeapDoubleWithIndices;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.nio.DoubleBuffer;

/**
 *
 * {@link DoubleBuffer} based block implementation.
 *
 *
 */
public class BufferDoubleVectorBlock extends ABufferVectorBlock<DoubleBuffer> {

	/**
	 * Creates a {@link BufferDoubleVectorBlock} with a {@link DoubleBuffer}.
	 *
	 * @param allocationSettings The allocation settings.
	 * @param buffer a buffered double array.
	 */
	public BufferDoubleVectorBlock(IAllocationSettings allocationSettings, DoubleBuffer buffer) {
		super(allocationSettings, buffer);
	}

	public DoubleBuffer getBuffer() {
		return this.buffer;
	}

	@Override
	public int getComponentType() {
		return Types.TYPE_DOUBLE;
	}

	@Override
	public void transfer(int position, double[] dest) {
		// Methods that read the buffer call needsFencing(true) first; the pure write methods do
		// not.
		ActiveCollector.needsFencing(true);
		final int lgth = dest.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Absolute get leaves the buffer's position untouched. This reads dest.length values
			// starting at position.
			dest[i] = buffer.get(pos);
		}
	}

	@Override
	public double readDouble(int position) {
		ActiveCollector.needsFencing(true);
		return buffer.get(position);
	}

	@Override
	public void write(int position, double[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void write(int position, float[] src) {
		final int lgth = src.length;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// Each float is widened to double, which is exact.
			buffer.put(pos, src[i]);
		}
	}

	@Override
	public void writeDouble(int position, double v) {
		buffer.put(position, v);
	}

	@Override
	public void writeFloat(int position, float v) {
		writeDouble(position, v);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		buffer.put(position, buffer.get(position) + addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		ActiveCollector.needsFencing(true);
		addDouble(position, addedValue);
	}

	@Override
	public void scale(int position, int lgth, double v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public void scale(int position, int lgth, float v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v * buffer.get(pos));
		}

	}

	@Override
	public void scale(int position, int lgth, long v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// v is converted to double before multiplying. Longs beyond 2^53 may lose precision.
			buffer.put(pos, v * buffer.get(pos));
		}

	}

	@Override
	public void scale(int position, int lgth, int v) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			buffer.put(pos, v * buffer.get(pos));
		}
	}

	@Override
	public int hashCode(int position, int lgth) {
		ActiveCollector.needsFencing(true);
		int result = 1;
		final DoubleBuffer buffer = this.buffer;
		for (int i = 0, pos = position; i < lgth; i++, pos++) {
			// This is the same combination as Arrays.hashCode(double[]) over the range. An empty
			// range gives 1, and all NaNs hash alike because doubleToLongBits collapses them.
			final long bits = Double.doubleToLongBits(buffer.get(pos));
			final int elementHash = (int)(bits ^ (bits >>> 32));
			result = 31 * result + elementHash;
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		return topKMinHeapDouble(position, lgth, k);
	}

	/**
	 * Compute the topK and return a heap.
	 *
	 * @param position the position of the first value to read.
	 * @param lgth the length to consider for the computation. no elements will be read beyond {@code position + lgth}.
	 * @param k the number of value per aggregated value result
	 *
	 * @return a {@link MinHeapDouble}.
	 */
	protected MinHeapDouble topKMinHeapDouble(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		final MinHeapDouble h = new MinHeapDouble(k);
		// A min-heap capped at k keeps the k largest values, with the smallest kept value on top.
		// A new item replaces it only when strictly greater, so ties with that minimum are not
		// inserted.
		for(int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = buffer.get(i);
			if(s < k || item > h.peek()) {
				if(s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Compute the topK and return a heap with the index of the selected value.
	 *
	 * @param position the position of the first value on which we compute topK values (one value per group).
	 * @param lgth the length of the vector
	 * @param k the number of value per aggregated value result
	 *
	 * @return a heap holding the K values and their indices.
	 */
	protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
		for(int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = buffer.get(i);
			if(s < k || item > h.peek()) {
				if(s == k) {
					h.poll();
				}
				// The stored index is relative to position, not an absolute buffer offset.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		return bottomKMaxHeapDouble(position, lgth, k);
	}

	/**
	 * Compute the bottomK and return a {@link MaxHeapDouble}.
	 *
	 * @param position the position of the first value to read.
	 * @param lgth the length to consider for the computation. no elements will be read beyond {@code position + lgth}.
	 * @param k the number of value per aggregated value result
	 *
	 * @return a {@link MaxHeapDouble}.
	 */
	protected MaxHeapDouble bottomKMaxHeapDouble(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		final MaxHeapDouble h = new MaxHeapDouble(k);
		for(int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = buffer.get(i);
			// Mirror of the top-k loop. A max-heap capped at k keeps the k smallest values, and
			// only strictly smaller items displace its top.
			if(s < k || item < h.peek()) {
				if(s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Compute the bottomK and return a heap with the index of the selected value.
	 *
	 * @param position the position of the first value on which we compute bottomK values (one value per group).
	 * @param lgth the length of the vector
	 * @param k the number of value per aggregated value result
	 *
	 * @return a heap holding the K values and their indices.
	 */
	protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(int position, int lgth, int k) {
		ActiveCollector.needsFencing(true);
		final DoubleBuffer buffer = this.buffer;
		final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
		for(int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = buffer.get(i);
			if(s < k || item < h.peek()) {
				if(s == k) {
					h.poll();
				}
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(int position, int lgth, int k) {
		final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public double quantileDouble(int position, int lgth, double r) {
		// The accepted range is 0 < r <= 1, so r = 1 is allowed.
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		if (r >= 0.5) {
			// Keeping the lgth - rank + 1 largest values leaves the rank-th smallest on the heap
			// top. For example, lgth = 10 and rank 9 keep the top 2, and peek gives the 9th
			// smallest. Splitting at 0.5 keeps the heap no larger than about half the range.
			return topKMinHeapDouble(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
		} else {
			// The rank smallest values are kept, and their maximum is the rank-th smallest.
			return bottomKMaxHeapDouble(position, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public int quantileIndex(int position, int lgth, double r) {
		if (r <= 0 || r > 1) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}

		if (r >= 0.5) {
			// Same rank selection as quantileDouble. The index returned is relative to position.
			return topKMinHeapWithIndicesDouble(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesDouble(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/** Binding identifier */
	private static final int clazzId = VectorBindings.addVectorClass(BufferDoubleVectorBlock.class);

	@Override
	public int getBlockBindingId() {
		// The id is registered once, when the class initialises, and is shared by all instances.
		return clazzId;
	}

}
