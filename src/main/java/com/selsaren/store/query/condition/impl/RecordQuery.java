package com.selsaren.store.query.condition.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryVisitor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.plan.condition.impl.ConditionParser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link IRecordQuery}.
 * 
 *
 */
public class RecordQuery implements IRecordQuery, Serializable {

	private static final long serialVersionUID = 7371857307597877128L;

	protected final String storeName;

	protected final int limit;

	protected final ICondition condition;

	protected final List<String> selectedFields;

	protected final IQuery.IOuterReferencePolicy outerReferencePolicy;


	public RecordQuery(final String storeName, final ICondition condition, final String... selectedFields) {
		this(storeName, condition, Arrays.asList(selectedFields));
	}

	/**
	 * Constructor
	 * 
	 * @param storeName the store
	 * @param condition filter condition
	 * @param selectedFields selected fields
	 * @param limit Maximum number of record to search, or 0 (no limit)
	 */
	public RecordQuery(final String storeName, final ICondition condition, final List<String> selectedFields, final int limit) {
		this.storeName = storeName;
		this.limit = limit;
		this.condition = condition;
		this.selectedFields = selectedFields;
		// This constructor never uses outer references; use the constructor taking a policy to
		// enable them.
		this.outerReferencePolicy = new WithoutOuterReference();

		// Checked after the fields are set, so a negative limit fails construction; 0 is accepted
		// and means no limit.
		if (this.limit < 0) {
			throw new IllegalArgumentException("Query result size limit should be positive, use 0 to not limit result size.");
		}
	}

	/**
	 * Constructor
	 * 
	 * @param storeName the store
	 * @param condition filter condition
	 * @param selectedFields selected fields
	 * @param outerReferencePolicy how to use or detect outer references
	 * @param limit Maximum number of record to search, or 0 (no limit)
	 */
	public RecordQuery(final String storeName, final ICondition condition, final List<String> selectedFields, final IQuery.IOuterReferencePolicy outerReferencePolicy, final int limit) {
		this.storeName = storeName;
		this.limit = limit;
		this.condition = condition;
		this.selectedFields = selectedFields;
		this.outerReferencePolicy = outerReferencePolicy;

		if (this.limit < 0) {
			throw new IllegalArgumentException("Query result size limit should be positive, use 0 to not limit result size.");
		}
	}

	public RecordQuery(final String storeName, final ICondition condition, final List<String> selectedFields) {
		this(storeName, condition, selectedFields, 0);
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public int getPartitionId() {
		// -1 marks the query as not bound to a single partition.
		return -1;
	}

	@Override
	public ICondition getCondition() {
		return condition;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public <RT> RT accept(final IQueryVisitor<RT> visitor) {
		return visitor.visit(this);
	}

	@Override
	public List<String> getSelectedFields() {
		return selectedFields;
	}

	@Override
	public String toString() {
		return "RecordQuery on store " + storeName + " with condition: " + this.condition + " and fields: " + selectedFields;
	}

	@Override
	public IQuery.IOuterReferencePolicy getOuterReferencePolicy() {
		return outerReferencePolicy;
	}

	/**
	 * Policy with detection off and no forced references, the default for queries built without a
	 * policy.
	 */
	public static class WithoutOuterReference extends OuterReferencePolicy {

		private static final long serialVersionUID = 1L;

		public WithoutOuterReference() {
			super(false, null);
		}
	}

	/**
	 * Policy with detection on and no forced references.
	 */
	public static class AutoDetectOuterReference extends OuterReferencePolicy {

		private static final long serialVersionUID = 1L;

		public AutoDetectOuterReference() {
			super(true, null);
		}

	}

	/**
	 * The policy for an inner query to use the restrictive-condition on its parent store.
	 *
	 */
	public static class OuterReferencePolicy implements IQuery.IOuterReferencePolicy, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Whether to enable detection of inner reference into outer store in the inner condition.
		 */
		protected final boolean autoDetecting;
		/** Outer references forced to use the parent store side of the join, keyed by store name */
		protected final Map<String, Set<String>> outerReferences;

		/**
		 * Constructor.
		 * 
		 * @param autoDetecting whether to enable auto-detection of condition on outer store
		 * @param outerReferences the forced outer references, in the form "storeName/referenceName", can be null.
		 */
		public OuterReferencePolicy(boolean autoDetecting, final Collection<String> outerReferences) {
			this.autoDetecting = autoDetecting;
			if (outerReferences != null) {
				final Map<String, Set<String>> map = new HashMap<>();
				for (final String ref : outerReferences) {
					// Only the last two segments are kept, so "a/b/c" registers reference "c"
					// under store "b"; a string with fewer than two segments is rejected.
					final String[] paths = ref.split("/");
					if (paths.length < 2) {
						throw new IllegalArgumentException("Invalid reference :" + ref + ". The reference must be given in the form \"storeName\"/\"referenceName\".");
					}
					// Several references on the same store are grouped into one set under that
					// store name; duplicates collapse in the set.
					ConditionParser.putToMapSet(map, paths[paths.length - 2], paths[paths.length - 1]);
				}

				this.outerReferences = map;
			} else {
				// A null collection leaves the map null rather than empty, so
				// getForcedOuterReferences may return null.
				this.outerReferences = null;
			}
		}

		@Override
		public boolean autoDetectSimple() {
			return autoDetecting;
		}

		@Override
		public Map<String, Set<String>> getForcedOuterReferences() {
			return outerReferences;
		}
	}
}
