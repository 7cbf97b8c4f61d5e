/*
 * Checks that TransactionPlan.applyImpact runs the operations of a plan one after another, waiting
 * for all the asynchronous work each one started, and that a failing operation ends the plan with
 * an exception. Each stub operation adds one to its completer's pending count and then finishes on
 * the common pool after a short sleep. Before finishing, it appends its name to a shared
 * synchronized list, so the list's order shows the order in which the operations ended.
 */
package com.selsaren.plan.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.plan.impl.operations.ParallelTransactionOperations;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;

import org.junit.Test;

/**
 * The operations of a plan run one after the other, each one with all the tasks it forked.
 */
public class TransactionPlanTest {

	/** An operation completing asynchronously, after a delay, and recording its end */
	protected static ITransactionOperation operation(final String name, final List<String> ends, final boolean fail) {
		return new ITransactionOperation() {
			@Override
			public void performAsync(final CountedCompleter<?> completer, TIntSet partitionIds) {
				// The extra pending count stops the completer from completing until the pool task
				// calls tryComplete or completeExceptionally.
				completer.addToPendingCount(1);
				ForkJoinPool.commonPool().execute(() -> {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that catching the exception cleared.
						Thread.currentThread().interrupt();
					}
					ends.add(name);
					if (fail) {
						completer.completeExceptionally(new IllegalStateException(name));
					} else {
						completer.tryComplete();
					}
				});
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

	@Test
	public void testOperationsRunInTurnAndAFailureStopsThePlan() {
		final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
		// a and b run side by side, so they may end in either order, then c, then d, which fails;
		// e comes after the failure.
		final List<ITransactionOperation> plan = Arrays.asList(
				new ParallelTransactionOperations("both", Arrays.asList(operation("a", ends, false), operation("b", ends, false))),
				operation("c", ends, false),
				operation("d", ends, true),
				operation("e", ends, false));
		try {
			TransactionPlan.applyImpact(plan, new TIntHashSet(new int[] { 0 }));
			fail();
		} catch (RuntimeException e) {
			// The failure of d
		}
		// Four ends (a, b, c and d) with e absent show that the failure of d stopped the plan; c
		// and d in the last two places show that c waited for both a and b.
		assertEquals(4, ends.size());
		assertEquals(Arrays.asList("c", "d"), ends.subList(2, 4));
	}

}
