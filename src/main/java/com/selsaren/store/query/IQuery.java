package com.selsaren.store.query;

import com.selsaren.condition.ICondition;

import java.util.Map;
import java.util.Set;

/**
 * A query to a store and all stores that it may reference.
 * 
 * 
 */
public interface IQuery {
	/**
	 * Separates the steps of a path through references, as in "store/ref/field";
	 * InvalidQueryException splits invalid paths on it.
	 */
	public static final String PATH_SEPARATOR = "/";
	/**
	 * Same value as the -1 that getPartitionId() returns when every partition is targeted.
	 */
	public static final int WHOLE_STORE = -1;

	/**
	 * Returns the store that this query is going to be run on.
	 */
	public String getStoreName();

	/**
	 * Returns the id of the partitions where this query should be run on</br>
	 * If this value is <code>-1</code> then all the partitions are targeted
	 *
	 * @return the partition id or <code>-1</code> if all the partitions are valid.
	 */
	public int getPartitionId();

	/**
	 * Returns the filter used to select the data in the selected store.
	 */
	public ICondition getCondition();

	/**
	 * Returns the policy that this query must use to determine whether to consider restrictions to references
	 * as a valid restriction (i.e. restrictions to avoid an expensive outer join). If <code>forcedOuterReferences</code>
	 * is not null then the simple heuristic <code>true</code> or <code>false</code> is ignored.
	 *
	 * @return an outer reference policy
	 */
	public IOuterReferencePolicy getOuterReferencePolicy();

	/**
	 * Accepts a query visitor.
	 */
	public <RT> RT accept(IQueryVisitor<RT> visitor);

	/**
	 * When getForcedOuterReferences() returns a non-null map, the autoDetectSimple() heuristic is
	 * ignored.
	 */
	public static interface IOuterReferencePolicy {

		/**
		 * Simple heuristic to determine whether restrictions to references should be considered as a valid restriction
		 * (i.e. restrictions to avoid an expensive outer join)
		 * 
		 * @return <code>true</code> if the reference store must be restrained given this query
		 */
		public boolean autoDetectSimple();

		/**
		 * Tells explicitly which reference store must be restrained given this query.
		 *
		 * @return <code>null</code> if no information is provided or a map of reference field to store names
		 */
		public Map<String, Set<String>> getForcedOuterReferences();
	}
}
