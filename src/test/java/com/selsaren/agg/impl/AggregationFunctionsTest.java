package com.selsaren.agg.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.array.impl.ArrayChunkBoolean;
import com.selsaren.chunk.array.impl.ArrayChunkDouble;
import com.selsaren.chunk.array.impl.ArrayChunkLong;
import com.selsaren.chunk.array.impl.ArrayChunkLongNullable;
import com.selsaren.chunk.impl.AChunkAllocator;
import com.selsaren.chunk.impl.ChunkMarkedVector;
import com.selsaren.chunk.impl.ChunkObject;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.AArrayVectorAllocator;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Aggregates source chunks into destination chunks through the aggregation functions.
 */
public class AggregationFunctionsTest {

	/** SUM of longs: copy starts a row, aggregate adds, disaggregate removes; bulk mapping holds (from, to) pairs. */
	@Test
	public void testSumLong() {
		final IAggregation sum = new SumFunction().createAggregation("s", Types.TYPE_LONG);
		final ArrayChunkLong source = new ArrayChunkLong(5L, 7L, -2L, 10L);
		final ArrayChunkLong destination = new ArrayChunkLong(2);
		final IAggregationBinding binding = sum.bindSource(source, destination);

		// The pairs are (source row, destination row): 5 from row 0 goes to row 0 and -2 from row
		// 2 goes to row 1. The aggregate then adds 7 to row 0, giving 12, and 10 to row 1, giving
		// 8.
		binding.copy(new int[] { 0, 0, 2, 1 }, 2);
		binding.aggregate(new int[] { 1, 0, 3, 1 }, 2);
		assertEquals(12L, destination.readLong(0));
		assertEquals(8L, destination.readLong(1));

		// Removing the 7 of source row 1 gives 12 - 7 = 5.
		binding.disaggregate(1, 0);
		assertEquals(5L, destination.readLong(0));
	}

	/**
	 * SUM of vectors: a copied aggregate shares the source vector, so aggregating into it goes to a
	 * clone and leaves the source intact; removing the only contribution empties the aggregate.
	 */
	@Test
	public void testSumVector() {
		final IAggregation sum = new SumFunction().createAggregation("v", Types.TYPE_DOUBLE_ARRAY);
		final ChunkObject<IVector> source = new ChunkObject<>(3);
		final IVector first = new ArrayDoubleVector(new double[] { 1, 2 });
		source.write(0, first);
		source.write(1, new ArrayDoubleVector(new double[] { 10, 20 }));
		source.write(2, new ArrayDoubleVector(new double[] { 5, 5 }));
		final ChunkMarkedVector destination = new ChunkMarkedVector(
				new AChunkAllocator.VectorChunk(2, new AArrayVectorAllocator.ArrayDoubleVectorAllocator(null)),
				new ArrayChunkBoolean(2));
		final IAggregationBinding binding = sum.bindSource(source, destination);

		// Row 0 becomes {1, 2} + {10, 20} + {5, 5} = {16, 27}.
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.aggregate(2, 0);
		assertArrayEquals(new double[] { 16, 27 }, destination.read(0).toDoubleArray(), 0d);
		// The first vector is unchanged, so the sum went to a clone and not into the copied source
		// vector.
		assertArrayEquals(new double[] { 1, 2 }, first.toDoubleArray(), 0d);
		binding.disaggregate(1, 0);
		// Removing {10, 20} leaves {6, 7}.
		assertArrayEquals(new double[] { 6, 7 }, destination.read(0).toDoubleArray(), 0d);

		binding.copy(0, 1);
		binding.disaggregate(0, 1);
		// Copying a row and then removing the same row leaves null, not a zero vector.
		assertNull(destination.read(1));
	}

	/** Nullable SUM skips null rows, and a row copied from a null stays null. */
	@Test
	public void testSumNullable() {
		final IAggregation sum = new SumFunction().createAggregation("s", Types.TYPE_LONG_NULLABLE);
		final ArrayChunkLongNullable source = new ArrayChunkLongNullable(3);
		source.write(0, null);
		source.writeLong(1, 4L);
		source.write(2, null);
		final ArrayChunkLongNullable destination = new ArrayChunkLongNullable(2);
		final IAggregationBinding binding = sum.bindSource(source, destination);

		// Source row 0 is null, so destination row 0 starts null.
		binding.copy(0, 0);
		binding.copy(2, 1);
		binding.aggregate(2, 1);
		// A null source row added to a null aggregate keeps it null.
		assertTrue(destination.isNull(1));

		binding.aggregate(1, 0);
		binding.aggregate(2, 0);
		// Aggregating 4 into the null row starts from 4, and the null row 2 adds nothing.
		assertEquals(Long.valueOf(4L), destination.read(0));
	}

	/** MAX keeps a history of the values, so removing the maximum falls back to the next one. */
	@Test
	public void testMaxHistory() {
		final MaxFunction max = new MaxFunction();
		final IAggregation aggregation = max.createAggregation("m", Types.TYPE_DOUBLE);
		final ArrayChunkDouble source = new ArrayChunkDouble(3d, 9d, 5d);
		final IChunk<?> partial = max.createAggregateChunk(Types.TYPE_DOUBLE, 2, true, null);
		final IAggregationBinding binding = aggregation.bindSource(source, partial);

		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.aggregate(2, 0);
		// The maximum of 3, 9 and 5.
		assertEquals(9d, partial.read(0));
		binding.disaggregate(1, 0);
		// The history still holds 3 and 5, so removing 9 falls back to 5.
		assertEquals(5d, partial.read(0));

		// Partial histories merge into a total, and merge out again
		binding.copy(1, 1);
		final IChunk<?> total = max.createAggregateChunk(Types.TYPE_DOUBLE, 1, true, null);
		final IAggregationBinding merge = aggregation.bindAggregates(partial, total);
		merge.copy(0, 0);
		merge.aggregate(1, 0);
		assertEquals(9d, total.read(0));
		merge.disaggregate(1, 0);
		assertEquals(5d, total.read(0));
	}

	/** AVG merges partial sums and counts rather than averaging averages. */
	@Test
	public void testAvgMerge() {
		final AvgFunction avg = new AvgFunction();
		final IAggregation aggregation = avg.createAggregation("a", Types.TYPE_DOUBLE);
		final ArrayChunkDouble source = new ArrayChunkDouble(1d, 2d, 6d);
		final IChunk<?> partial = avg.createAggregateChunk(Types.TYPE_DOUBLE, 2, true, null);
		final IAggregationBinding binding = aggregation.bindSource(source, partial);
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		// Partial row 0 holds sum 3 over 2 rows and partial row 1 holds sum 6 over 1 row.
		binding.copy(2, 1);

		final IChunk<?> total = avg.createAggregateChunk(Types.TYPE_DOUBLE, 1, true, null);
		final IAggregationBinding merge = aggregation.bindAggregates(partial, total);
		merge.copy(0, 0);
		merge.aggregate(1, 0);
		// The merge is (3 + 6) / 3 = 3. Averaging the averages would give (1.5 + 6) / 2 = 3.75.
		assertEquals(3d, total.read(0));
	}

	/**
	 * AVG of vectors: the sum never writes into a contributed vector nor into a merged partial one,
	 * also after a null first row; removing the only vector empties the history.
	 */
	@Test
	public void testAvgVector() {
		final AvgFunction avg = new AvgFunction();
		final IAggregation aggregation = avg.createAggregation("a", Types.TYPE_DOUBLE_ARRAY);
		final ChunkObject<IVector> source = new ChunkObject<>(3);
		final IVector first = new ArrayDoubleVector(new double[] { 1, 2 });
		source.write(1, first);
		source.write(2, new ArrayDoubleVector(new double[] { 5, 7 }));
		final IChunk<?> partial = avg.createAggregateChunk(Types.TYPE_DOUBLE_ARRAY, 2, true, null);
		final IAggregationBinding binding = aggregation.bindSource(source, partial);
		// Source row 0 was never written, so the first row copied is null.
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.aggregate(2, 0);
		// {2, 3} is the sum {6, 9} over three rows, so the null row 0 is counted.
		assertArrayEquals(new double[] { 2, 3 }, ((IVector) partial.read(0)).toDoubleArray(), 0d);
		// The first contributed vector is unchanged, so the sum was not written into it.
		assertArrayEquals(new double[] { 1, 2 }, first.toDoubleArray(), 0d);
		binding.copy(1, 1);
		binding.disaggregate(1, 1);
		assertNull(partial.read(1));

		final IChunk<?> total = avg.createAggregateChunk(Types.TYPE_DOUBLE_ARRAY, 1, true, null);
		final IAggregationBinding merge = aggregation.bindAggregates(partial, total);
		// Partial row 1 is empty, so total row 0 starts empty, and partial row 0 is then merged
		// into it.
		merge.copy(1, 0);
		merge.aggregate(0, 0);
		aggregation.bindSource(source, total).aggregate(1, 0);
		// Adding a source vector to the total leaves partial row 0 at {2, 3}, so the merged
		// partial vector was not written into.
		assertArrayEquals(new double[] { 2, 3 }, ((IVector) partial.read(0)).toDoubleArray(), 0d);
	}

	/** COUNT counts source rows, but adds partial counts together; nullable COUNT skips null rows. */
	@Test
	public void testCount() {
		final IAggregation count = new CountFunction().createAggregation("c", Types.TYPE_DOUBLE);
		final ArrayChunkLong partial = new ArrayChunkLong(2);
		final IAggregationBinding binding = count.bindSource(new ArrayChunkDouble(1d, 2d, 3d), partial);
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.copy(2, 1);

		final ArrayChunkLong total = new ArrayChunkLong(1);
		final IAggregationBinding merge = count.bindAggregates(partial, total);
		merge.copy(0, 0);
		merge.aggregate(1, 0);
		// Partial counts 2 and 1 are added to give 3. Counting the two partial rows would give 2.
		assertEquals(3L, total.readLong(0));

		// Nullable COUNT skips null rows in bulk too
		final ArrayChunkLongNullable source = new ArrayChunkLongNullable(3);
		source.write(0, null);
		source.writeLong(1, 4L);
		source.write(2, null);
		final ArrayChunkLong counts = new ArrayChunkLong(1);
		final IAggregation nullableCount = new CountFunction().createAggregation("n", Types.TYPE_LONG_NULLABLE);
		final IAggregationBinding nullable = nullableCount.bindSource(source, counts);
		// The copy comes from null row 0, so the count starts at 0.
		nullable.copy(new int[] { 0, 0 }, 1);
		nullable.aggregate(new int[] { 1, 0, 2, 0 }, 2);
		// Only row 1 is counted; null row 2 is skipped.
		assertEquals(1L, counts.readLong(0));
	}

	/** TIMESTAMP keeps the greatest value, and disaggregation leaves it stale. */
	@Test
	public void testTimestampLong() {
		final IAggregation timestamp = new TimestampFunction().createAggregation("t", Types.TYPE_LONG);
		final ArrayChunkLong destination = new ArrayChunkLong(1);
		final IAggregationBinding binding = timestamp.bindSource(new ArrayChunkLong(20L, 30L, 10L), destination);
		binding.copy(0, 0);
		binding.aggregate(1, 0);
		binding.aggregate(2, 0);
		binding.disaggregate(1, 0);
		// The greatest of 20, 30 and 10 is 30, and it stays 30 after its own row is removed.
		assertEquals(30L, destination.readLong(0));
	}

	/** Unsupported types and operations fail. */
	@Test
	public void testUnsupported() {
		try {
			new SumFunction().createAggregation("s", Types.TYPE_DIC_NULLABLE);
			fail();
		} catch (IllegalArgumentException e) {
			// The message names the function key.
			assertTrue(e.getMessage(), e.getMessage().contains(SumFunction.KEY));
		}
		// The COPY function is found in the plugin registry under its key
		final IAggregationBinding copy = CopyFunction.createAggregation(Types.TYPE_LONG)
				.bindSource(new ArrayChunkLong(1L), new ArrayChunkLong(1));
		try {
			// A COPY binding refuses to combine rows.
			copy.aggregate(0, 0);
			fail();
		} catch (UnsupportedOperationException e) {
			// expected: a copy never combines rows
		}
	}

}
