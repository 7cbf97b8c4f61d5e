package com.selsaren.multiversion.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.selsaren.index.IIndexTransaction;
import com.selsaren.index.impl.IntegerArrayVersion;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.index.impl.MultiVersionLazyDeleteLinkedIndex;
import com.selsaren.multiversion.squash.ISquashableIndexVersion;

import org.junit.Test;

/**
 * Commits and rollbacks of the transactional multi-versions, through the integer arrays and the
 * indexes that the stores use.
 */
public class TransactionalMultiVersionTest {

	/** A commit publishes a new version at its epoch, the older versions keep their values. */
	@Test
	public void testCommitPublishesNewVersion() {
		// Slots never set read Integer.MAX_VALUE, as v0 shows for slot 3.
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(16, false);
		final IntegerArrayVersion v0 = array.getMostRecentVersion();

		array.getOrCreateTransaction().set(3, 30);
		final IntegerArrayVersion v1 = array.commit(new Epoch(1L));
		assertSame(v1, array.getMostRecentVersion());
		// The commit consumes the transaction, so the next getOrCreateTransaction starts a fresh
		// one from v1.
		assertNull(array.getTransaction());
		assertEquals(1L, v1.getEpochId());

		array.getOrCreateTransaction().set(3, 31);
		final IntegerArrayVersion v2 = array.commit(new Epoch(2L));

		// v0 was taken before any transaction and still reads the initial value, so a commit never
		// writes into an older version.
		assertEquals(Integer.MAX_VALUE, v0.getValue(3));
		assertEquals(30, v1.getValue(3));
		assertEquals(31, v2.getValue(3));

		// Without a transaction, a commit publishes a version with the same data
		final IntegerArrayVersion v3 = array.commit(new Epoch(3L));
		// Even with no change, each commit yields a distinct version object at its own epoch.
		assertNotSame(v2, v3);
		assertEquals(31, v3.getValue(3));
		assertEquals(31, v2.getValue(3));
	}

	/** A rollback discards the transaction and leaves the last version as it was. */
	@Test
	public void testRollbackKeepsLastVersion() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(16, false);
		array.getOrCreateTransaction().set(0, 5);
		final IntegerArrayVersion v1 = array.commit(new Epoch(1L));

		array.getOrCreateTransaction().set(0, 6);
		array.getOrCreateTransaction().set(8, 7);
		array.rollback();

		assertNull(array.getTransaction());
		assertSame(v1, array.getMostRecentVersion());
		assertEquals(5, v1.getValue(0));
		assertEquals(Integer.MAX_VALUE, v1.getValue(8));
		// A new transaction starts from the last committed version: slot 0 reads 5, not the rolled
		// back 6.
		assertEquals(5, array.getOrCreateTransaction().getValue(0));
	}

	/** A commit at an epoch that is not after the last one is refused: another commit came first. */
	@Test
	public void testCommitAtPastEpochRefused() {
		final MultiVersionIntegerArray array = new MultiVersionIntegerArray(16, false);
		// Committed at epoch 2 with no transaction, so the next commit at epoch 2 is not after the
		// last one.
		final IntegerArrayVersion v2 = array.commit(new Epoch(2L));
		array.getOrCreateTransaction().set(1, 1);
		try {
			array.commit(new Epoch(2L));
			fail("A second commit at the same epoch must be refused");
		} catch (IllegalStateException expected) {
			// expected
		}
		// The refused commit leaves the last version in place and the pending transaction with its
		// write to slot 1.
		assertSame(v2, array.getMostRecentVersion());
		assertEquals(1, array.getTransaction().getValue(1));
	}

	/** An index over a delegate array commits, reads and rolls back through the delegate. */
	@Test
	public void testDelegateIndexCommitAndRollback() {
		final MultiVersionLazyDeleteLinkedIndex index = new MultiVersionLazyDeleteLinkedIndex(false);
		final ISquashableIndexVersion before = index.getMostRecentVersion();

		final IIndexTransaction transaction = index.getOrCreateTransaction();
		transaction.index(7, 0);
		transaction.index(7, 2);
		final ISquashableIndexVersion after = index.commit(new Epoch(1L));

		assertSame(after, index.getMostRecentVersion());
		assertEquals(1L, after.getEpochId());
		assertArrayEquals(new int[] {0, 2}, after.getValuesSorted(7).toArray());
		// A key never indexed reads null, not an empty result, in the version taken before the
		// commit.
		assertNull(before.getValuesSorted(7));

		((IIndexTransaction) index.getOrCreateTransaction()).remove(7, 0);
		index.rollback();
		assertSame(after, index.getMostRecentVersion());
		assertNull(index.getTransaction());
		// The rolled back removal of row 0 never reaches the committed version.
		assertArrayEquals(new int[] {0, 2}, after.getValuesSorted(7).toArray());
	}

}
