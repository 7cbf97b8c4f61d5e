/*
 * Checks that a DoubleFastForwardListener, when it hands its second result to a new acceptor,
 * makes the wrapped listener clear its selections before the second transaction commits. Both
 * passes report to one recording listener, so the shared events list shows the order of callbacks
 * across the two transactions.
 */
package com.selsaren.store.selection.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.impl.DatastoreTransactionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A clearable listener added inside a transaction is fast forwarded twice: the second fast forward replaces
 * the content of the first one.
 */
public class DoubleFastForwardListenerTest {

	@Test
	public void testSecondFastForwardClearsEverySelectionFirst() {
		final List<String> events = new ArrayList<>();
		final SplittingCompositeSelectionListener listener = new SplittingCompositeSelectionListener() {
			@Override
			public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
				events.add("started " + info.getBranch());
			}

			@Override
			public void transactionCommitted(IDatastoreVersion version) {
				events.add("committed");
			}

			@Override
			public void cleared(int selectionId) {
				events.add("cleared " + selectionId);
			}
		};
		final DoubleFastForwardListener first = new DoubleFastForwardListener(listener);
		first.transactionStarted(null, new DatastoreTransactionInformation("master", false));
		first.transactionCommitted(null);

		// The acceptor reports to the same recording listener through a delegate. The expected
		// events show that it clears selection ids 0 and 1, one for each of the 2 passed here,
		// after its start and before its commit.
		final IClearableCompositeSelectionListener second = first.getSecondResultAcceptor(new DelegateCompositeSelectionListener(listener), 2);
		second.transactionStarted(null, new DatastoreTransactionInformation("master", false));
		second.transactionCommitted(null);

		assertEquals(Arrays.asList("started master", "committed", "started master", "cleared 0", "cleared 1", "committed"), events);
	}

}
