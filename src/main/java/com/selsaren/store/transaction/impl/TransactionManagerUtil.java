package com.selsaren.store.transaction.impl;

import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Map;
import java.util.Properties;

/**
 * Utility class for transaction managers
 *
 */
public class TransactionManagerUtil {

	/**
	 * Key for the branch property in a Properties object that can be passed to {@link ITransactionManager#startTransaction(Properties, String...)}.
	 * This property is optional. If it is not set, {@link #getBranch(Properties)} returns the master branch name.
	 */
	public static final String BRANCH = "BRANCH";

	/**
	 * Key for the parent branch property in a Properties object that can be passed to {@link ITransactionManager#startTransaction(Properties, String...)}.
	 * This property is optional.
	 */
	public static final String PARENT_BRANCH = "PARENT_BRANCH";

	/**
	 * @param p null if default branch name should be returned, else properties used to retrieve branch name
	 * @return the branch name as defined in given properties object, or a default name is properties object is null
	 */
	public static String getBranch(Properties p) {
		// The master branch is used when p is null or has no BRANCH entry.
		return TransactionManagerUtil.getP(p, BRANCH, IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * @param p properties object to use to retrieve parent branch
	 * @return the parent's branch name for the branch defined by given properties, if any defined, else null
	 */
	public static String getParentBranch(Properties p) {
		return TransactionManagerUtil.getP(p, PARENT_BRANCH, null);
	}

	/**
	 * Convenience function to provide default values when the properties object or the entry is missing.
	 * @param p properties object to use
	 * @param key entry to retrieve in properties object
	 * @param defaultV value to return if the properties object is null or has no such entry
	 * @return the property entry defined by given key in given properties object, or default value
	 */
	private static String getP(Properties p, String key, String defaultV) {
		// A null properties object is allowed and counts as "all defaults".
		if (null == p) { return defaultV; }
		return p.getProperty(key, defaultV);
	}

	/**
	 * Start transaction in given branch. Alias for {@link TransactionManagerUtil#startTransactionFrom(ITransactionManager, String, String, String...)} where parent is set to null.
	 * @param tm transaction manager on which to start transaction
	 * @param branch name of the branch in which to start the transaction
	 * @param storesToLock varargs for stores to lock (forwarded to {@link ITransactionManager#startTransaction(Properties, String...)})
	 * @return the result of {@link ITransactionManager#startTransaction(Properties, String...)}
	 * @throws IllegalArgumentException if branch is the empty string
	 * @throws DatastoreTransactionException
	 */
	public static long startTransaction(ITransactionManager tm, String branch, String... storesToLock) throws IllegalArgumentException, DatastoreTransactionException {
		return TransactionManagerUtil.startTransactionFrom(tm, branch, null, storesToLock);
	}

	/**
	 * Start transaction in given branch created from given parent (or current one, in necessary)
	 * @param tm transaction manager on which to start transaction
	 * @param branch name of the branch in which to start the transaction (must be explicitly specified in case of parent branch)
	 * @param parent null to create branch at head of current branch (not empty), else parent's name
	 * @param storesToLock varargs for stores to lock (forwarded to underlying transaction system)
	 * @return the result of {@link ITransactionManager#startTransaction(Properties, String...)}
	 * @throws IllegalArgumentException if branch is empty string, or parent is not null and branch is null
	 * @throws DatastoreTransactionException
	 */
	public static long startTransactionFrom(ITransactionManager tm, String branch, String parent, String... storesToLock) throws IllegalArgumentException, DatastoreTransactionException {
		long result;
		Properties p = null;

		// A null branch leaves p null, so the manager uses its default branch. This is why a
		// parent without a branch is rejected below.
		if (null != branch) {
			// The empty name is rejected explicitly. An empty property value would otherwise be
			// read back as a real branch name instead of the default.
			if ("".equals(branch)) { throw new IllegalArgumentException("The empty string is not a valid branch name"); }
			p = new Properties();
			p.setProperty(BRANCH, branch);
			if (null != parent) {
				p.setProperty(PARENT_BRANCH, parent);
			}
		} else {
			if (null != parent) { throw new IllegalArgumentException("branch cannot be null when parent is specified"); }
		}

		result = tm.startTransaction(p, storesToLock);

		return result;
	}

	/**
	 * Dumb reset of a branch, this only synchronizes the head of <code>branch</code> to the head of <code>target</code>.
	 * Parameter {@code safe} (see below) checks for inconsistencies between the 2 branches, and aborts (and rolls the transaction back) if one is detected.
	 * Inconsistency means the <em>fork point</em> of the oldest branch between the 2 branches is NOT an ancestor of the second branch.
	 *
	 * @param tm The transaction manager on which to work.
	 * @param branch Name of the branch to reset.
	 * @param target Name of the branch toward which the first branch will be reset.
	 * @param safe true if checks should be made before resetting the branch (forbid inconsistent data by aborting if one is detected), or false to force reset
	 * @return true if the operation was correctly carried out, false if an inconsistency was detected considering the {@code safe} parameter.
	 * @throws DatastoreTransactionException if the start of the reset transaction failed.
	 * @throws IllegalArgumentException if branch name is null or empty string
	 * @throws IllegalArgumentException if target name is null
	 * @throws IllegalArgumentException if both branch names are equal
	 * @throws UnknownBranchException if one of the 2 branches is not known of the datastore
	 */
	public static boolean resetBranch(final ITransactionManager tm, final String branch, final String target, boolean safe) throws DatastoreTransactionException, IllegalArgumentException, UnknownBranchException {
		if (null == branch) { throw new IllegalArgumentException("branch is null"); }
		if ("".equals(branch)) { throw new IllegalArgumentException("The empty string is not a valid branch name"); }
		if (null == target) { throw new IllegalArgumentException("target is null"); }
		if (branch.equals(target)) { throw new IllegalArgumentException("The 2 parameters are equal: " + branch); }

		// This assumes the concrete TransactionManager. Any other ITransactionManager fails with
		// ClassCastException before a transaction starts.
		final TransactionManager ttm = (TransactionManager) tm;
		final IVersionHistory<? extends ISquashableDatastoreSchemaVersion> vh = ttm.schema.getVersionHistory();
		// STEP #0: start the shadow revert transaction on the branch to reset
		final Properties p = new Properties();
		p.setProperty(TransactionManagerUtil.BRANCH, branch);
		// The transaction is started before the checks. Every exit path from here on must roll it
		// back or complete it, and the steps below do one or the other.
		ttm.startTransactionForShadowRevert(p);

		ISquashableDatastoreSchemaVersion targetVersion = null;

		try {
			// STEP #1: (optional) check for fork point inconsistency
			if (safe) {
				// N.B.: gather Branch Info
				final Map<String, IBranchInfo> m = BranchInfo.asMap(vh.getBranches());
				final IBranchInfo b = m.get(branch);
				final IBranchInfo t = m.get(target);

				// => if a branch is not known, ABORT
				if (null == b) { throw new UnknownBranchException(branch); }
				if (null == t) { throw new UnknownBranchException(target); }

				// STEP #1.1: get younger and older (respectively descendant and ancestor) among two branches
				IBranchInfo ancestor = null;
				IBranchInfo descendant = null;
				// The branch whose start is earlier counts as the ancestor. On equal starts the
				// target is taken as the ancestor.
				if (b.getStart() < t.getStart()) {
					ancestor = b;
					descendant = t;
				} else {
					ancestor = t;
					descendant = b;
				}

				// STEP #1.2: fork point is the important element
				// N.B.: Ensure D was forked from A
				if (descendant.getParentBranch() != null && !descendant.getParentBranch().equals(ancestor.getName())) {
					// This walks up the parents of the descendant until it finds the branch forked
					// directly from the ancestor. If the chain ends first, that is an
					// inconsistency and the transaction is rolled back.
					do {
						// get one step further
						descendant = m.get(descendant.getParentBranch());
						if (null == descendant || null == descendant.getParentBranch()) {
							// => if D has no parent, ABORT, it can't be reset using given ancestor
							tm.rollbackTransaction();
							return false;
						}
					} while (!descendant.getParentBranch().equals(ancestor.getName()));
				}

				// STEP #1.3: is the fork point equal to the head of A
				// => If different, ABORT
				if (descendant.getForkPoint() != ancestor.getHead()) {
					tm.rollbackTransaction();
					return false;
				}
			}
			// With safe set to false, an unknown target is only noticed here, and it is rolled
			// back by the catch below.
			targetVersion = vh.getHead(target);

			// STEP #2: reset to target's head
		} catch (final RuntimeException e) {
			// Only unchecked exceptions roll back. Checked ones such as UnknownBranchException go
			// past this catch, leaving the transaction open.
			tm.rollbackTransaction();
			throw (e);
		}

		// This runs outside the try, so a failure during the revert itself is not rolled back
		// here.
		ttm.revertToVersion(targetVersion, false, true);
		return true;
	}
}
