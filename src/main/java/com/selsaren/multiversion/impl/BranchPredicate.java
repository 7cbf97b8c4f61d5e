package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IHistoryNode;

import java.util.function.Predicate;

/**
 * Accepts the history nodes whose epoch belongs to a branch (every node when the branch is
 * <code>null</code>).
 */
public class BranchPredicate implements Predicate<IHistoryNode> {

	/** The branch of the accepted nodes */
	protected final String branch;

	/**
	 * Constructor
	 *
	 * @param branch the branch of the accepted nodes, <code>null</code> for all
	 */
	public BranchPredicate(String branch) {
		this.branch = branch;
	}

	@Override
	public boolean test(IHistoryNode node) {
		// The branch, null included, is handed to EpochUtil.belongsTo, which decides the match
		// from the node's epoch.
		return EpochUtil.belongsTo(node.getEpoch(), branch);
	}

}
