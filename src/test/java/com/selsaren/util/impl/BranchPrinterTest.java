/*
 * Checks the text that BranchPrinter draws for a list of branches: each fork hangs under the epoch
 * it starts from, and a list with more than one root is refused. The main entry point is only run,
 * to show that it completes without throwing.
 */
package com.selsaren.util.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.BranchInfo;

import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The branch tree that BranchPrinter's main prints.
 */
public class BranchPrinterTest {

	/**
	 * Builds a branch from its name, fork point, parent, and first and last epochs; the last epoch
	 * is passed twice to the constructor.
	 */
	protected static IBranchInfo branch(String name, long forkPoint, String parent, long start, long end) {
		return new BranchInfo(name, forkPoint, parent, start, end, end);
	}

	@Test
	public void testMainPrints() throws Exception {
		BranchPrinter.main(new String[0]);
	}

	@Test
	public void testForksAreDrawnUnderTheirEpoch() {
		final List<IBranchInfo> infos = Arrays.asList(
				branch(IEpoch.MASTER_BRANCH_NAME, -1, null, 0, 7),
				branch("b1", 2, IEpoch.MASTER_BRANCH_NAME, 3, 3),
				branch("b2", 5, IEpoch.MASTER_BRANCH_NAME, 6, 11),
				branch("b3", 5, IEpoch.MASTER_BRANCH_NAME, 8, 9));
		final String n = System.lineSeparator();
		// Released epochs (not in the set) are in parentheses; the head of a branch never is
		assertEquals("(0) -- 2 -- (5) -- 7   [master]" + n
				+ "       |     +- (6) -- 11   [b2]" + n
				+ "       |     +- (8) -- 9   [b3]" + n
				+ "       +- 3   [b1]",
				BranchPrinter.print(infos, new TLongHashSet(new long[] { 2, 7, 3 })));
	}

	@Test(expected = IllegalArgumentException.class)
	public void testTwoRootsAreRefused() {
		// Both branches have no parent and a fork point of -1, so each one is a root.
		BranchPrinter.print(Arrays.asList(branch("a", -1, null, 0, 1), branch("b", -1, null, 0, 2)), new TLongHashSet());
	}

}
