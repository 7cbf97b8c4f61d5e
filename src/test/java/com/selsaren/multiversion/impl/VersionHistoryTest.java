package com.selsaren.multiversion.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The version history of a multi-version, created by the epoch manager: epochs, branches, and the
 * release and discarding of old versions under the epoch policy.
 */
public class VersionHistoryTest {

	protected final EpochManager manager = new EpochManager(new KeepLastBranchEpochPolicy().setDiscardTriggeredByGc(false));

	protected final MultiVersionIntegerArray array = new MultiVersionIntegerArray(16, false);

	protected final IVersionHistory<ISquashableIntegerArrayVersion> history = manager.createVersionHistory(array, null, null);

	{
		history.record(array.getMostRecentVersion());
	}

	/** Commits a value at a new epoch of the branch and records the new version. */
	protected ISquashableIntegerArrayVersion commit(String branch, int value) {
		final IEpoch epoch = manager.createNewEpoch(branch, false, System.currentTimeMillis());
		array.getOrCreateTransaction().set(0, value);
		final ISquashableIntegerArrayVersion v = array.commit(epoch);
		history.record(v);
		history.onCommit(epoch);
		return v;
	}

	/** The policy releases the older epochs at each commit, and the forced discard drops them. */
	@Test
	public void testOldVersionsReleasedThenDiscarded() {
		commit(IEpoch.MASTER_BRANCH_NAME, 10);
		final ISquashableIntegerArrayVersion v2 = commit(IEpoch.MASTER_BRANCH_NAME, 20);
		assertSame(v2, history.getVersion(IEpoch.MASTER_BRANCH_NAME, 5L));
		assertEquals(1, history.getNotReleasedEpochs().size());
		assertTrue(history.getNotReleasedEpochs().contains(2L));

		manager.forceDiscardEpochs(node -> true);
		assertTrue(history.getDiscardedRanges().contains(1L));
		try {
			history.getVersion(IEpoch.MASTER_BRANCH_NAME, 1L);
			fail("Epoch 1 was discarded");
		} catch (AbandonedEpochException expected) {
			// expected
		}
		assertSame(v2, history.getHead(IEpoch.MASTER_BRANCH_NAME));
		assertEquals(20, v2.getValue(0));
		assertSame(v2, history.getOldestVersion());
	}

	/** A branch forks from the version before its first one, and reads its parent up to the fork. */
	@Test
	public void testBranchAndItsParent() {
		final ISquashableIntegerArrayVersion m1 = commit(IEpoch.MASTER_BRANCH_NAME, 1);
		final ISquashableIntegerArrayVersion b2 = commit("b", 2);
		final ISquashableIntegerArrayVersion m3 = commit(IEpoch.MASTER_BRANCH_NAME, 3);

		assertEquals(IEpoch.MASTER_BRANCH_NAME, history.getParentBranch("b"));
		IBranchInfo info = null;
		for (IBranchInfo i : history.getBranches()) {
			if ("b".equals(i.getName())) {
				info = i;
			}
		}
		assertEquals(1L, info.getForkPoint());
		assertSame(b2, history.getHead("b"));
		assertSame(m3, history.getHead(IEpoch.MASTER_BRANCH_NAME));
		assertSame(b2, history.getVersion("b", 3L));
		assertSame(m1, history.getVersion("b", 1L));
		assertEquals(2, history.getHeads().size());
		// The policy keeps the fork point of b on master
		assertTrue(history.getNotReleasedEpochs().contains(1L));

		manager.releaseBranch("b");
		assertFalse(manager.getBranches().contains("b"));
		try {
			history.getHead("b");
			fail("b was released");
		} catch (UnknownBranchException expected) {
			// expected
		}
	}

	/** Discarding an epoch of master leaves the versions of a branch forked before it readable. */
	@Test
	public void testDiscardOnAnotherBranch() {
		commit(IEpoch.MASTER_BRANCH_NAME, 1);
		commit(IEpoch.MASTER_BRANCH_NAME, 2);
		final ISquashableIntegerArrayVersion c3 = commit("c", 3);
		// Back to master: the shadow revert epoch, then a commit
		final IEpoch shadow = manager.createNewEpoch(IEpoch.MASTER_BRANCH_NAME, true, System.currentTimeMillis());
		history.record(array.commit(shadow));
		history.onCommit(shadow);
		commit(IEpoch.MASTER_BRANCH_NAME, 5);

		manager.forceDiscardEpochs(node -> true);
		assertTrue(history.getDiscardedRanges().contains(4L));
		assertSame(c3, history.getVersion("c", 4L));
		assertSame(c3, history.getVersion("c", 5L));
		try {
			history.getVersion(IEpoch.MASTER_BRANCH_NAME, 4L);
			fail("Epoch 4 of master was discarded");
		} catch (AbandonedEpochException expected) {
			// expected
		}
	}

	/** Master cannot be released, and refusing it releases none of its children. */
	@Test
	public void testReleaseMasterRefused() {
		commit(IEpoch.MASTER_BRANCH_NAME, 1);
		commit("c", 2);
		try {
			manager.releaseBranch(IEpoch.MASTER_BRANCH_NAME);
			fail();
		} catch (IllegalArgumentException expected) {
			// expected
		}
		assertEquals(2, manager.getBranches().size());
	}

	/** Unknown branches, epochs that do not grow and versions recorded out of order are refused. */
	@Test
	public void testErrors() {
		final ISquashableIntegerArrayVersion v1 = commit(IEpoch.MASTER_BRANCH_NAME, 1);
		try {
			history.getHead("unknown");
			fail();
		} catch (UnknownBranchException expected) {
			// expected
		}
		try {
			history.getVersion("unknown", 1L);
			fail();
		} catch (UnknownBranchException expected) {
			// expected
		}
		try {
			manager.createNewEpoch(1L, IEpoch.MASTER_BRANCH_NAME, false, 0L);
			fail();
		} catch (IllegalArgumentException expected) {
			// expected
		}
		try {
			history.record(v1);
			fail();
		} catch (IllegalArgumentException expected) {
			// expected
		}
		assertEquals(1L, manager.getCurrentEpochId());
		assertSame(v1, history.getHead(IEpoch.MASTER_BRANCH_NAME));
	}

	/** A release pass that fails while a newer commit chains a continuation still hands the release on to it. */
	@Test
	public void testReleaseGoesOnAfterAFailedPass() throws Exception {
		final CountDownLatch firstPass = new CountDownLatch(1), secondCommit = new CountDownLatch(1), secondPass = new CountDownLatch(1);
		final IEpochHistory failingOnce = (IEpochHistory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEpochHistory.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "releaseEpochs":
						if (firstPass.getCount() > 0) {
							firstPass.countDown();
							secondCommit.await();
							throw new IllegalStateException("the first pass fails");
						}
						secondPass.countDown();
						return null;
					default:
						return null;
					}
				});
		final KeepLastEpochPolicy policy = new KeepLastEpochPolicy();
		policy.onCommit(new Epoch(1L), failingOnce);
		firstPass.await();
		policy.onCommit(new Epoch(2L), failingOnce);
		secondCommit.countDown();
		assertTrue(secondPass.await(10, TimeUnit.SECONDS));
	}

}
